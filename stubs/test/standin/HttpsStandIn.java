// Stand-in for the six HTTPS hosts the library calls (api.carlink.example, prod001.telematics.example, api.telematics.example, api.example, prod001.carlink.example, images.example), used by tests and the example.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * One HttpsServer on 127.0.0.1:443 that routes by Host header and path and answers from a small
 * store that tests (or the example) fill. It answers in the formats the library's requesters
 * parse (GAPS.md 7b, E1-E12):
 * <ul>
 * <li>E1 {@code api.carlink.example/terms.php?terms_id=} : binary, byte 0 = current terms id, then the text</li>
 * <li>E2/E3 {@code recall.php} on api.carlink.example, prod001.telematics.example (E4a) and
 *     api.example (Java twins): type=1 lists {@code {"success":1,"recalls":[[code,0|1],..]}},
 *     type=2 sets campaign's state to complete==1 and answers {@code {"success":1}}</li>
 * <li>E4b {@code prod001.telematics.example/getRecallNotices.php?vin=}</li>
 * <li>E5 {@code prod001.telematics.example/getData.php}</li>
 * <li>E6 {@code api.telematics.example/getDTCs.php}: the current scan object with "success":1 at its root</li>
 * <li>E7 {@code prod001.telematics.example/getHistoricalDTCs.php}: scans with scan time &gt; time</li>
 * <li>E8 {@code deleteScan.php} on api.telematics.example and prod001.telematics.example</li>
 * <li>E9 {@code api.example/getAutoCodesURL.php}</li>
 * <li>E10 {@code getSupportedFeatures.php} on api.example and prod001.carlink.example</li>
 * <li>E11/E12 {@code images.example/Images/Vehicle/{id}} GET and POST</li>
 * </ul>
 * A serial is known once any setter named it. Unknown serials and failed token checks get
 * {@code "success":0}; unknown images get 404; unknown host or path 404.
 */
public final class HttpsStandIn implements AutoCloseable {

    public static final int PORT = 443;
    private static final String MESSAGE_OK = "Results returned successfully";
    private static final int UPLOAD_HEADER_LENGTH = 5;
    private static final Pattern SCAN_TIME_KEY = Pattern.compile("\"scan_time\"\\s*:");
    private static final Pattern SUCCESS_KEY = Pattern.compile("\"success\"\\s*:");

    private final HttpsServer server;
    private final ExecutorService executor;

    // ---- the store (guarded by this) ----
    private final Set<Integer> knownSerials = new java.util.HashSet<>();
    private final Map<Integer, String> tokens = new HashMap<>();
    private int termsId;
    private String termsText;
    private final Map<Integer, LinkedHashMap<String, Boolean>> recalls = new HashMap<>();
    private final Map<String, List<Map<String, String>>> nhtsa = new HashMap<>();
    private final Map<Integer, Map<String, Object>> obdData = new HashMap<>();
    private final Map<Integer, TreeMap<Long, String>> scans = new HashMap<>();
    private final Map<Integer, String> currentScans = new HashMap<>();
    private final Map<List<String>, String[]> autoCodes = new HashMap<>();
    private final Map<Integer, Map<String, Integer>> features = new HashMap<>();
    private final Map<Integer, byte[]> images = new HashMap<>();
    private final Map<Integer, byte[]> imageHeaders = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private HttpsStandIn(HttpsServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /** Binds 127.0.0.1:443 with the key store at {@code standin.keystore} and starts serving. */
    public static HttpsStandIn start() {
        try {
            String path = System.getProperty("standin.keystore", "stubs/standin.p12");
            char[] password = "standin".toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(path)) {
                store.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);

            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(context) {
                @Override
                public void configure(HttpsParameters params) {
                    SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                    List<String> wanted = new ArrayList<>();
                    for (String p : ssl.getProtocols()) {
                        if (p.equals("TLSv1.2") || p.equals("TLSv1.3")) wanted.add(p);
                    }
                    ssl.setProtocols(wanted.toArray(new String[0]));
                    ssl.setNeedClientAuth(false);
                    params.setSSLParameters(ssl);
                }
            });
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "https-stand-in");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(executor);
            HttpsStandIn standIn = new HttpsStandIn(server, executor);
            server.createContext("/", standIn::handle);
            server.start();
            return standIn;
        } catch (Exception e) {
            throw new IllegalStateException("HTTPS stand-in could not start on 127.0.0.1:" + PORT, e);
        }
    }

    /** Stops at once and frees the port, so a later {@link #start()} can bind it again. */
    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    // =============================== store: setters and reads ===============================

    /** The token the server expects for this serial (lowercase hex as the client sends it); null accepts any. */
    public synchronized void setAuthToken(int serial, String token) {
        knownSerials.add(serial);
        if (token == null) tokens.remove(serial); else tokens.put(serial, token);
    }

    /** E1: the current terms; id 1-255 (the reply carries it in one byte). */
    public synchronized void setTerms(int id, String text) {
        if (id < 1 || id > 255) throw new IllegalArgumentException("terms id must be 1..255: " + id);
        termsId = id;
        termsText = text;
    }

    /** E2: adds or replaces a recall campaign for the serial; active = completed/checked (sent as 1). */
    public synchronized void addRecall(int serial, String code, boolean active) {
        knownSerials.add(serial);
        recalls.computeIfAbsent(serial, k -> new LinkedHashMap<>()).put(code, active);
    }

    /** The recall's state now (E3 changes it), or null when the serial has no such campaign. */
    public synchronized Boolean recall(int serial, String code) {
        Map<String, Boolean> m = recalls.get(serial);
        return m == null ? null : m.get(code);
    }

    /** E4b: appends one result for the VIN; keys as NHTSA names them (Manufacturer, NHTSACampaignNumber, ...). */
    public synchronized void addNhtsaRecall(String vin, Map<String, String> fields) {
        nhtsa.computeIfAbsent(vin, k -> new ArrayList<>()).add(new LinkedHashMap<>(fields));
    }

    /** E5: the values of the getData reply (String, Number, Boolean or null); "success":1 is added unless given. */
    public synchronized void setObdData(int serial, Map<String, Object> values) {
        knownSerials.add(serial);
        obdData.put(serial, new LinkedHashMap<>(values));
    }

    /** E7/E8: a stored scan (GAPS 7b scan object); "scan_time" is added from scanTime if the text lacks it. */
    public synchronized void addScan(int serial, long scanTime, String scanJson) {
        knownSerials.add(serial);
        scans.computeIfAbsent(serial, k -> new TreeMap<>()).put(scanTime, scanJson);
    }

    public synchronized boolean hasScan(int serial, long scanTime) {
        TreeMap<Long, String> m = scans.get(serial);
        return m != null && m.containsKey(scanTime);
    }

    /** E6: the scan getDTCs answers for the serial (root object = scan, "success":1 added); null clears it. */
    public synchronized void setCurrentScan(int serial, String scanJson) {
        knownSerials.add(serial);
        if (scanJson == null) currentScans.remove(serial); else currentScans.put(serial, scanJson);
    }

    /** E9: the answer for this make/dtc pair; null make and/or dtc stands for the request without that parameter. */
    public synchronized void setAutoCode(String make, String dtc, String url, String errorUrl, String secondaryUrl) {
        autoCodes.put(Arrays.asList(make, dtc), new String[] {url, errorUrl, secondaryUrl});
    }

    /** E10: feature flags (tires, doors, ..., iselectric) answered with "success":1. */
    public synchronized void setFeatures(int serial, Map<String, Integer> flags) {
        knownSerials.add(serial);
        features.put(serial, new LinkedHashMap<>(flags));
    }

    /** E11: the bytes (JPEG/PNG) served for the image id. */
    public synchronized void putImage(int imageId, byte[] bytes) {
        images.put(imageId, bytes.clone());
    }

    /** The stored image bytes (after an upload: the JPEG without the client's header), or null. */
    public synchronized byte[] image(int imageId) {
        byte[] b = images.get(imageId);
        return b == null ? null : b.clone();
    }

    /** The 5-byte header {@code [type][id 4B]} of the last upload for the image id, or null. */
    public synchronized byte[] imageHeader(int imageId) {
        byte[] b = imageHeaders.get(imageId);
        return b == null ? null : b.clone();
    }

    /** Every request so far as "HOST PATH?QUERY" (raw query as sent; no "?" when there is none). */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    // =============================== routing ===============================

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.toLowerCase(java.util.Locale.ROOT);
            int colon = host.indexOf(':');
            if (colon >= 0) host = host.substring(0, colon);
            String path = ex.getRequestURI().getRawPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            requests.add(host + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
            Map<String, String> q = parseQuery(rawQuery);
            String method = ex.getRequestMethod();

            if (host.equals("images.example") && path.startsWith("/Images/Vehicle/")) {
                Integer id = parseInt(path.substring("/Images/Vehicle/".length()));
                if (id == null) { send(ex, 404, "text/plain", new byte[0]); return; }
                if (method.equals("GET")) { getImage(ex, id); return; }
                if (method.equals("POST")) { postImage(ex, id); return; }
                send(ex, 405, "text/plain", new byte[0]);
                return;
            }
            if (!method.equals("GET")) { send(ex, 405, "text/plain", new byte[0]); return; }

            String json = null;
            switch (host + path) {
                case "api.carlink.example/terms.php":
                    send(ex, 200, "application/octet-stream", terms());
                    return;
                case "api.carlink.example/recall.php":
                case "prod001.telematics.example/recall.php":
                case "api.example/recall.php":
                    json = recallPhp(q);
                    break;
                case "prod001.telematics.example/getRecallNotices.php":
                    json = recallNotices(q);
                    break;
                case "prod001.telematics.example/getData.php":
                    json = getData(q);
                    break;
                case "api.telematics.example/getDTCs.php":
                    json = getDtcs(q);
                    break;
                case "prod001.telematics.example/getHistoricalDTCs.php":
                    json = historicalDtcs(q);
                    break;
                case "api.telematics.example/deleteScan.php":
                case "prod001.telematics.example/deleteScan.php":
                    json = deleteScan(q);
                    break;
                case "api.example/getAutoCodesURL.php":
                    json = autoCodes(q);
                    break;
                case "api.example/getSupportedFeatures.php":
                case "prod001.carlink.example/getSupportedFeatures.php":
                    json = supportedFeatures(q);
                    break;
                default:
                    send(ex, 404, "text/plain", new byte[0]);
                    return;
            }
            send(ex, 200, "application/json", json.getBytes(StandardCharsets.US_ASCII));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", new byte[0]);
        } finally {
            ex.close();
        }
    }

    // =============================== endpoints ===============================

    /** E1: byte 0 = current terms id, then the text in the default charset (the client decodes with it). */
    private synchronized byte[] terms() {
        if (termsId == 0) return new byte[0];
        byte[] text = termsText == null ? new byte[0] : termsText.getBytes(Charset.defaultCharset());
        byte[] out = new byte[text.length + 1];
        out[0] = (byte) termsId;
        System.arraycopy(text, 0, out, 1, text.length);
        return out;
    }

    /** E2/E3/E4a. */
    private synchronized String recallPhp(Map<String, String> q) {
        Integer serial = parseInt(q.get("obd_serial"));
        if (!authorized(serial, q.get("auth_token"))) return FAILURE;
        String type = q.get("type");
        if ("1".equals(type)) {
            StringBuilder sb = new StringBuilder("{\"success\":1,\"recalls\":[");
            Map<String, Boolean> m = recalls.get(serial);
            if (m != null) {
                boolean first = true;
                for (Map.Entry<String, Boolean> e : m.entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    sb.append('[').append(str(e.getKey())).append(',').append(e.getValue() ? 1 : 0).append(']');
                }
            }
            return sb.append("]}").toString();
        }
        if ("2".equals(type)) {
            String campaign = q.get("campaign");
            String complete = q.get("complete");
            if (campaign == null || !("0".equals(complete) || "1".equals(complete))) return FAILURE;
            recalls.computeIfAbsent(serial, k -> new LinkedHashMap<>()).put(campaign, "1".equals(complete));
            return "{\"success\":1}";
        }
        return FAILURE;
    }

    /** E4b: success 1 with the VIN's results (Count 0 for a VIN without recalls). */
    private synchronized String recallNotices(Map<String, String> q) {
        String token = q.get("auth_token");
        if (!tokens.isEmpty() && (token == null || !tokens.containsValue(token))) return FAILURE;
        String vin = q.get("vin");
        List<Map<String, String>> list = vin == null ? null : nhtsa.get(vin);
        if (list == null) list = Collections.emptyList();
        StringBuilder sb = new StringBuilder("{\"success\":1,\"recalls\":{\"Count\":").append(list.size())
                .append(",\"Message\":").append(str(MESSAGE_OK)).append(",\"Results\":[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append('{');
            boolean first = true;
            for (Map.Entry<String, String> e : list.get(i).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                sb.append(str(e.getKey())).append(':').append(str(e.getValue()));
            }
            sb.append('}');
        }
        return sb.append("]}}").toString();
    }

    /** E5. */
    private synchronized String getData(Map<String, String> q) {
        Integer serial = parseInt(q.get("obd_serial"));
        if (!authorized(serial, q.get("auth_token"))) return FAILURE;
        Map<String, Object> values = obdData.get(serial);
        if (values == null) return FAILURE;
        StringBuilder sb = new StringBuilder("{");
        if (!values.containsKey("success")) sb.append("\"success\":1");
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(str(e.getKey())).append(':').append(value(e.getValue()));
        }
        return sb.append('}').toString();
    }

    /** E6: the root object is the scan. */
    private synchronized String getDtcs(Map<String, String> q) {
        Integer serial = parseInt(q.get("obd_serial"));
        if (!authorized(serial, q.get("auth_token"))) return "{\"success\":0,\"error\":\"not authorized\"}";
        String scan = currentScans.get(serial);
        if (scan == null) return "{\"success\":0,\"error\":\"no scan\"}";
        return SUCCESS_KEY.matcher(scan).find() ? scan : withKey(scan, "\"success\":1");
    }

    /** E7: the serial's scans whose time is after {@code time}, oldest first. */
    private synchronized String historicalDtcs(Map<String, String> q) {
        Integer serial = parseInt(q.get("obd_serial"));
        Long after = parseLong(q.get("time"));
        if (after == null || !authorized(serial, q.get("auth_token"))) return FAILURE;
        StringBuilder sb = new StringBuilder("{\"success\":1,\"scans\":[");
        TreeMap<Long, String> m = scans.get(serial);
        if (m != null) {
            boolean first = true;
            for (Map.Entry<Long, String> e : m.tailMap(after, false).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                sb.append(scanWithTime(e.getValue(), e.getKey()));
            }
        }
        return sb.append("]}").toString();
    }

    /** E8: removes the scan; success 0 when there is none at that time. */
    private synchronized String deleteScan(Map<String, String> q) {
        Integer serial = parseInt(q.get("obd_serial"));
        Long time = parseLong(q.get("time"));
        if (time == null || !authorized(serial, q.get("auth_token"))) return FAILURE;
        TreeMap<Long, String> m = scans.get(serial);
        if (m == null || m.remove(time) == null) return FAILURE;
        return "{\"success\":1}";
    }

    /** E9: enable 1 with the URLs set for this make/dtc form, else enable 0. */
    private synchronized String autoCodes(Map<String, String> q) {
        String[] urls = autoCodes.get(Arrays.asList(q.get("make"), q.get("dtc_name")));
        if (urls == null) return "{\"enable\":0,\"url\":null,\"error_url\":null,\"secondary_url\":null}";
        return "{\"enable\":1,\"url\":" + str(urls[0]) + ",\"error_url\":" + str(urls[1])
                + ",\"secondary_url\":" + str(urls[2]) + "}";
    }

    /** E10. */
    private synchronized String supportedFeatures(Map<String, String> q) {
        Integer serial = parseInt(q.get("obd_serial"));
        if (!authorized(serial, q.get("auth_token"))) return FAILURE;
        Map<String, Integer> flags = features.get(serial);
        if (flags == null) return FAILURE;
        StringBuilder sb = new StringBuilder("{\"success\":1");
        for (Map.Entry<String, Integer> e : flags.entrySet()) {
            sb.append(',').append(str(e.getKey())).append(':').append(value(e.getValue()));
        }
        return sb.append('}').toString();
    }

    /** E11. */
    private void getImage(HttpExchange ex, int id) throws IOException {
        byte[] bytes = image(id);
        if (bytes == null) { send(ex, 404, "text/plain", new byte[0]); return; }
        boolean png = bytes.length > 3 && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        send(ex, 200, png ? "image/png" : "image/jpeg", bytes);
    }

    /** E12: body = [type][id 4B] + JPEG; stores the JPEG, answers byte 0 (success) or 1. */
    private void postImage(HttpExchange ex, int id) throws IOException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = readAll(in);
        }
        if (body.length <= UPLOAD_HEADER_LENGTH) {
            send(ex, 200, "application/octet-stream", new byte[] {1});
            return;
        }
        synchronized (this) {
            imageHeaders.put(id, Arrays.copyOfRange(body, 0, UPLOAD_HEADER_LENGTH));
            images.put(id, Arrays.copyOfRange(body, UPLOAD_HEADER_LENGTH, body.length));
        }
        send(ex, 200, "application/octet-stream", new byte[] {0});
    }

    // =============================== helpers ===============================

    private static final String FAILURE = "{\"success\":0}";

    /** The serial must be known; when a token was set for it, the request's token must equal it. */
    private boolean authorized(Integer serial, String token) {
        if (serial == null || !knownSerials.contains(serial)) return false;
        String expected = tokens.get(serial);
        return expected == null || expected.equals(token);
    }

    private static String scanWithTime(String scanJson, long time) {
        return SCAN_TIME_KEY.matcher(scanJson).find() ? scanJson : withKey(scanJson, "\"scan_time\":" + time);
    }

    /** Inserts {@code member} ("key":value) as the first member of the JSON object text. */
    private static String withKey(String objectJson, String member) {
        int brace = objectJson.indexOf('{');
        if (brace < 0) throw new IllegalArgumentException("not a JSON object: " + objectJson);
        int next = brace + 1;
        while (next < objectJson.length() && Character.isWhitespace(objectJson.charAt(next))) next++;
        boolean empty = next < objectJson.length() && objectJson.charAt(next) == '}';
        return objectJson.substring(0, brace + 1) + member + (empty ? "" : ",") + objectJson.substring(brace + 1);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** key=value pairs of the raw query; %XX decoded as UTF-8, '+' kept; the first of a repeated key wins. */
    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) return result;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = percentDecode(eq < 0 ? pair : pair.substring(0, eq));
            String val = eq < 0 ? "" : percentDecode(pair.substring(eq + 1));
            result.putIfAbsent(key, val);
        }
        return result;
    }

    private static String percentDecode(String s) {
        if (s.indexOf('%') < 0) return s;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    private static Integer parseInt(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Long parseLong(String s) {
        try {
            return s == null ? null : Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A JSON value: null, true/false, a finite number, else a string. */
    private static String value(Object v) {
        if (v == null) return "null";
        if (v instanceof Boolean) return v.toString();
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            return Double.isNaN(d) || Double.isInfinite(d) ? "null" : v.toString();
        }
        if (v instanceof Number) return v.toString();
        return str(v.toString());
    }

    /** A JSON string literal (or null), ASCII only: everything outside printable ASCII as \\uXXXX. */
    private static String str(String s) {
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c > 0x7E) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
