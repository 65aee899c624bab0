// Stand-in for the back-end server gateway.example:10009 (TLS 1.2 on 127.0.0.1), used by the tests and the example.
package standin;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Plays the TLS server the library dials ({@code ServerConnect}, "gateway.example", 10009).
 *
 * <p>Wire format, as the client writes and reads it (GAPS.md 7a):
 * client to server {@code 5B BUS LEN_HI LEN_LO ID_HI ID_LO PAYLOAD 5D}, except bus 0x80
 * ({@code 5B 80 LEN ID PAYLOAD 5D}) and bus 0x8F ({@code 5B 8F LEN ID 5D}); server to client
 * {@code 5B 91 LEN_HI LEN_LO ID_HI ID_LO PAYLOAD 5D} with LEN = payload size. Any 5B/5C/5D byte
 * between the brackets gets a 5C in front. Integers are big-endian, strings one byte per char,
 * 8-byte times are epoch seconds. Requests come on bus 0x90; the only acknowledgement is 0x91/1
 * {@code [TYPE_HI][TYPE_LO][ERR]}.
 *
 * <p>Every reply is computed from the request and the in-memory store, which a test or the example
 * fills through the public methods. All store access holds this object's lock; replies are written
 * while it is held (store lock, then the connection's write lock; never the other way round).
 */
public final class ServerStandIn implements Closeable {
    public static final int PORT = 10009;
    static final int BUS_GPS = 0x80, BUS_PING = 0x8F, BUS_REQUEST = 0x90, BUS_REPLY = 0x91;
    static final byte[] PONG = {0x5B, (byte) 0x8F, 0x00, 0x02, 0x5D};
    static final java.nio.charset.Charset CHARS = StandardCharsets.ISO_8859_1;

    // Bit of each boolean user setting (UserSetting id) in the 145/13 record: byte * 10 + bit,
    // bytes 4-6 of the record as UserSettings(ArrayList) reads them; -1 = not a record flag.
    static final int[] FLAG = {-1, 46, 45, 44, 43, 42, 41, 40, 57, 56, 55, 54, 53, 52, 51, -1, 50, 60,
            -1, -1, -1, -1, -1, -1, -1, 47};

    /** One frame received from a client: connection number, bus, id and the unescaped payload. */
    public static final class Frame {
        public final int conn, bus, id;
        public final byte[] payload;

        Frame(int conn, int bus, int id, byte[] payload) {
            this.conn = conn; this.bus = bus; this.id = id; this.payload = payload;
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder("Frame{conn=" + conn + ", bus=0x" + Integer.toHexString(bus) + ", id=" + id + ", payload=");
            for (byte b : payload) s.append(String.format("%02X", b));
            return s.append('}').toString();
        }
    }

    /** A user account as the store holds it. Read it under no guarantee while the server runs. */
    public static final class User {
        public final int id;
        public final long memberSince;
        public String username, password, first, last, email, phone;
        public int imageId, termsId;
        /** The 17-byte 145/13 record ([userId 4][flagsA][flagsB][flagsC][overspeed 2][lastUpdated 8]), null until set. */
        public byte[] settings;
        /** Linked devices: serial to permission (1 admin, 2 user, 3 requesting) | 0x10 when OBD. */
        public final Map<Integer, Integer> devices = new LinkedHashMap<>();
        public final List<Contact> contacts = new ArrayList<>();
        /** History table id to its last change (epoch seconds), answered to request 30. */
        public final Map<Integer, Long> tableTimes = new TreeMap<>();
        /** ClientPermission codes and the 32-byte parameter bitfield granted to the client; null = none. */
        public int[] grants;
        public byte[] grantBits;
        /** Verification code issued by forgot-password step two (request 46), null when none. */
        public String resetCode;

        User(int id, long memberSince) {
            this.id = id; this.memberSince = memberSince;
        }
    }

    public static final class Contact {
        public final int id;
        public String first, last, email, phone;

        Contact(int id, String first, String last, String email, String phone) {
            this.id = id; this.first = first; this.last = last; this.email = email; this.phone = phone;
        }
    }

    /** A device known to the server: its 16-byte link key and what 145/9 carries besides. */
    public static final class Device {
        public final int serial;
        public byte[] key;
        public String registrationKey, name = "", firmware = "", hardware = "";
        public int imageId;
        /** Device settings as 145/14 carries them (DeviceSettings.parse): flag byte, permission byte, auto-stop time. */
        public int settingFlags, settingPerm, autoStopTime;

        Device(int serial) {
            this.serial = serial;
        }
    }

    /** A pending user request: type 0 = access asked by requester, 1 = grant offered by requester. */
    record Request(int id, int type, int recipient, int requester, int serial, int permission) {
    }

    /** A catalogue message (145/5, 6 or 10) and when it was added (epoch seconds). */
    record Entry(long addedAt, int msgId, byte[] payload) {
    }

    // ---- store (guarded by this) ----
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();        // hex of the 16 token bytes -> user id
    final Map<String, Integer> socialTokens = new HashMap<>();  // social login token -> user id
    final Map<Integer, Device> devices = new HashMap<>();
    final List<Request> requests = new ArrayList<>();
    final List<Entry> catalogue = new ArrayList<>();
    final Map<String, byte[]> vehicles = new HashMap<>();       // VIN -> 145/7 payload
    long catalogueTime;
    int nextId = 1000;

    // ---- connections and the record of what came in ----
    final SSLServerSocket server;
    final List<Conn> conns = new CopyOnWriteArrayList<>();
    final List<Frame> frames = new ArrayList<>();
    final SecureRandom random = new SecureRandom();
    volatile boolean closed;
    int connCount;

    private ServerStandIn(SSLServerSocket server) {
        this.server = server;
    }

    /**
     * Listens on 127.0.0.1:10009 with the key pair "standin" from the PKCS12 file named by the
     * system property standin.keystore (default stubs/standin.p12, password "standin").
     */
    public static ServerStandIn start() throws IOException {
        String path = System.getProperty("standin.keystore", "stubs/standin.p12");
        char[] pass = "standin".toCharArray();
        try (InputStream in = new FileInputStream(path)) {
            KeyStore file = KeyStore.getInstance("PKCS12");
            file.load(in, pass);
            KeyStore one = KeyStore.getInstance("PKCS12");
            one.load(null, null);
            one.setKeyEntry("standin", file.getKey("standin", pass), pass, file.getCertificateChain("standin"));
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(one, pass);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            SSLServerSocket socket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
            socket.setReuseAddress(true);
            socket.setEnabledProtocols(new String[]{"TLSv1.2"});
            socket.bind(new InetSocketAddress("127.0.0.1", PORT), 50);
            ServerStandIn standIn = new ServerStandIn(socket);
            Thread accept = new Thread(standIn::acceptLoop, "ServerStandIn-accept");
            accept.setDaemon(true);
            accept.start();
            return standIn;
        } catch (GeneralSecurityException e) {
            throw new IOException("ServerStandIn: cannot use key store " + path, e);
        }
    }

    /** Stops listening and closes every link. */
    @Override
    public void close() {
        closed = true;
        try { server.close(); } catch (IOException ignored) { }
        for (Conn c : conns) c.close();
        conns.clear();
    }

    void acceptLoop() {
        while (!closed) {
            try {
                Conn c = new Conn(++connCount, server.accept());   // only this thread counts
                conns.add(c);
                Thread t = new Thread(c, "ServerStandIn-conn-" + c.no);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (closed) return;
            }
        }
    }

    // ================================================================ test API

    /** Every frame received so far and not taken, in order of arrival. */
    public List<Frame> received() {
        synchronized (frames) {
            return new ArrayList<>(frames);
        }
    }

    /** Takes the first frame received with this bus and id that no earlier call took, waiting up to timeoutMs for it; null on timeout. */
    public Frame awaitReceived(int bus, int id, long timeoutMs) {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        synchronized (frames) {
            while (true) {
                for (Frame f : frames) if (f.bus == bus && f.id == id) { frames.remove(f); return f; }
                long left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime());
                if (left <= 0) return null;
                try {
                    frames.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    /** Sends a 0x91 frame with this id and payload to every link logged in as userId. */
    public synchronized void push(int userId, int id, byte[] payload) {
        toUser(userId, id, payload);
    }

    /** Adds an account; returns its id. */
    public synchronized int addUser(String username, String password, String first, String last, String email, String phone) {
        return newUser(username, password, first, last, email, phone).id;
    }

    /** The account with this user name (case ignored), or null. */
    public synchronized User user(String username) {
        for (User u : users.values()) if (u.username.equalsIgnoreCase(username)) return u;
        return null;
    }

    /** Sets what the user granted this client (ClientPermission codes, 32-byte bitfield); sent as 145/259 at login and now if online. */
    public synchronized void setGrants(int userId, int[] permissions, byte[] paramBits) {
        User u = users.get(userId);
        u.grants = permissions.clone();
        u.grantBits = Arrays.copyOf(paramBits, 32);
        toUser(userId, 259, grants(u));
    }

    /** Makes a device known with its 16-byte link key and registration key (null accepts any key on request 4). */
    public synchronized Device setDeviceKey(int serial, byte[] key, String registrationKey) {
        Device d = devices.computeIfAbsent(serial, Device::new);
        d.key = Arrays.copyOf(key, 16);
        d.registrationKey = registrationKey;
        return d;
    }

    /** Links a device to a user with a permission (1 admin, 2 user); sends 145/32 if the user is online. */
    public synchronized void linkDevice(int userId, int serial, int permission, boolean obd) {
        User u = users.get(userId);
        u.devices.put(serial, (permission & 0x0F) | (obd ? 0x10 : 0));
        toUser(userId, 32, links(u));
    }

    /** Removes a user's link to a device; sends 145/32 if the user is online. */
    public synchronized void unlinkDevice(int userId, int serial) {
        User u = users.get(userId);
        u.devices.remove(serial);
        toUser(userId, 32, links(u));
    }

    /** Changes one device setting (DeviceSetting id, value) as another phone would; sends 145/14 to the device's users. */
    public synchronized void setDeviceSetting(int serial, int setting, int value) {
        Device d = devices.get(serial);
        applyDeviceSetting(d, setting, value, null);
        pushDeviceSettings(d);
    }

    /** Sets a history table's last change time for a user (answered to request 30). */
    public synchronized void setTableTime(int userId, int tableId, long epochSeconds) {
        users.get(userId).tableTimes.put(tableId, epochSeconds);
    }

    /** Catalogue: a make (145/5). */
    public synchronized void addMake(int makeId, String name) {
        addCatalogue(5, new Wr().u8(4).u16(makeId).len(name).str(name).get());
    }

    /** Catalogue: a model of a make (145/6). */
    public synchronized void addModel(int makeId, int modelId, String name) {
        addCatalogue(6, new Wr().u8(8).u16(makeId).u32(modelId).len(name).str(name).get());
    }

    /**
     * Catalogue: a vehicle's year range (145/10). imageIds, up to 8, in the order obd port, fuse
     * box, pre/post immobilizer, pre/post sap, pre/post ss; missing ones are 0.
     */
    public synchronized void addYears(int vehicleId, int modelId, int minYear, int maxYear, int... imageIds) {
        Wr w = new Wr().u32(modelId).u16(minYear).u16(maxYear).u32(vehicleId);
        for (int i = 0; i < 8; i++) w.u32(i < imageIds.length ? imageIds[i] : 0);
        addCatalogue(10, w.get());
    }

    /** Vehicle info answered to request 11 for this VIN (145/7); imageIds as in addYears. */
    public synchronized void addVehicleInfo(String vin, int makeId, int modelId, int year, int vehicleId, String name, int... imageIds) {
        Wr w = new Wr().u8(63).str(String.format("%-17.17s", vin)).u16(makeId).u32(modelId).u16(year);
        for (int i = 0; i < 8; i++) w.u32(i < imageIds.length ? imageIds[i] : 0);
        vehicles.put(vin, w.u32(vehicleId).len(name).str(name).get());
    }

    void addCatalogue(int msgId, byte[] payload) {
        catalogueTime = now();
        catalogue.add(new Entry(catalogueTime, msgId, payload));
    }

    // ================================================================ one link

    final class Conn implements Runnable {
        final int no;
        final Socket socket;
        OutputStream out;
        int userId;        // 0 until a login succeeds on this link
        String token;      // hex of the token issued on this link
        User forgot;       // user named by forgot-password step one

        Conn(int no, Socket socket) {
            this.no = no; this.socket = socket;
        }

        @Override
        public void run() {
            try {
                synchronized (this) {
                    out = socket.getOutputStream();
                }
                InputStream in = new BufferedInputStream(socket.getInputStream());
                ByteArrayOutputStream frame = null;
                boolean escaped = false;
                int b;
                while ((b = in.read()) >= 0) {
                    if (escaped) {
                        escaped = false;
                        if (frame != null) frame.write(b);
                    } else if (b == 0x5C) {
                        escaped = true;
                    } else if (b == 0x5B) {
                        frame = new ByteArrayOutputStream();
                    } else if (b == 0x5D) {
                        if (frame != null) onFrame(frame.toByteArray());
                        frame = null;
                    } else if (frame != null) {
                        frame.write(b);
                    }
                }
            } catch (IOException ignored) {
                // link closed or handshake failed
            } finally {
                close();
                conns.remove(this);
            }
        }

        void onFrame(byte[] f) {
            if (f.length == 0) return;
            int bus = f[0] & 0xFF, id, head;
            if (bus == BUS_GPS || bus == BUS_PING) {        // one-byte length and id
                id = f.length > 2 ? f[2] & 0xFF : 0;
                head = 3;
            } else {                                        // two-byte length and id
                id = f.length > 4 ? ((f[3] & 0xFF) << 8) | (f[4] & 0xFF) : 0;
                head = 5;
            }
            byte[] payload = f.length > head ? Arrays.copyOfRange(f, head, f.length) : new byte[0];
            synchronized (frames) {
                frames.add(new Frame(no, bus, id, payload));
                frames.notifyAll();
            }
            if (bus == BUS_PING && id == 1) {
                write(PONG);
            } else if (bus == BUS_REQUEST) {
                synchronized (ServerStandIn.this) {
                    try {
                        handle(this, id, new Rd(payload));
                    } catch (RuntimeException malformed) {
                        ack(this, id, 255);
                    }
                }
            }
            // bus 0x80 (phone GPS) and raw vehicle-link packets are only recorded
        }

        /** Sends a 0x91 frame: header and payload escaped, LEN = payload size. */
        void send(int id, byte[] payload) {
            ByteArrayOutputStream b = new ByteArrayOutputStream(payload.length + 16);
            b.write(0x5B);
            escape(b, new byte[]{(byte) BUS_REPLY, (byte) (payload.length >> 8), (byte) payload.length, (byte) (id >> 8), (byte) id});
            escape(b, payload);
            b.write(0x5D);
            write(b.toByteArray());
        }

        synchronized void write(byte[] bytes) {
            if (out == null) return;
            try {
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    static void escape(ByteArrayOutputStream b, byte[] bytes) {
        for (byte x : bytes) {
            int v = x & 0xFF;
            if (v >= 0x5B && v <= 0x5D) b.write(0x5C);
            b.write(v);
        }
    }

    void ack(Conn c, int type, int err) {
        c.send(1, new byte[]{(byte) (type >> 8), (byte) type, (byte) err});
    }

    void toUser(int userId, int id, byte[] payload) {
        for (Conn c : conns) if (c.userId == userId && userId != 0) c.send(id, payload);
    }

    // ================================================================ requests (bus 0x90)

    static final Set<Integer> NEEDS_LOGIN = Set.of(4, 7, 14, 15, 16, 17, 18, 19, 20, 23, 24, 25, 26, 27, 29, 30, 31, 41, 42, 48, 49, 50, 53);

    void handle(Conn c, int id, Rd r) {
        User me = users.get(c.userId);
        if (me == null && NEEDS_LOGIN.contains(id)) {
            ack(c, id, 47);
            return;
        }
        switch (id) {
            case 1, 35 -> createAccount(c, r, id == 35);
            case 2 -> loginPassword(c, r);
            case 258 -> loginToken(c, r);
            case 36 -> loginSocial(c, r);
            case 38 -> {        // [3][tokL 2B] token
                int tl = r.at(1).u16();
                ack(c, 38, socialTokens.containsKey(r.str(tl)) ? 0 : 43);
            }
            case 3 -> {         // logout: the link's token is revoked
                if (c.token != null) tokens.remove(c.token);
                c.token = null;
                c.userId = 0;
                ack(c, 3, 0);
            }
            case 4 -> registerDevice(c, me, r);
            case 7 -> {         // [3][oldL][newL] old new
                int off = r.u8(), ol = r.u8(), nl = r.u8();
                String old = r.at(off).str(ol), pw = r.str(nl);
                boolean ok = old.equals(me.password);
                if (ok) me.password = pw;
                ack(c, 7, ok ? 0 : 8);
            }
            case 9 -> catalogueSince(c, r.u64());
            case 10 -> nearbyDevices(c, r);
            case 11 -> {        // VIN chars -> 145/7
                byte[] info = vehicles.get(r.str(r.left()));
                if (info != null) c.send(7, info);
                else ack(c, 11, r.b.length != 17 ? 9 : 10);
            }
            case 12 -> usernameCheck(c, r);
            case 14 -> search(c, me, r);
            case 15 -> userSetting(c, me, r);
            case 23 -> joinOrInvite(c, me, r);
            case 24 -> answerRequest(c, me, r);
            case 25, 26, 27 -> contacts(c, me, id, r);
            case 29 -> permission(c, me, r);
            case 30 -> history(c, me, r);
            case 31 -> avatar(c, me, r);
            case 44, 45, 46, 47 -> forgot(c, id, r);
            case 49 -> {        // [serial 4B] -> 145/9 device info with its key
                Device d = devices.get(r.u32());
                int p = d == null ? 0 : perm(me, d.serial);
                if (d == null || d.key == null) ack(c, 49, 3);
                else if (p != 1 && p != 2) ack(c, 49, 25);
                else c.send(9, deviceInfo(d));
            }
            case 16 -> deviceSetting(c, me, r);
            case 53 -> {        // [serial 4B][command]
                int p = perm(me, r.u32());
                r.u8();
                ack(c, 53, p == 1 || p == 2 ? 0 : 25);
            }
            case 17, 18, 19, 20 -> delete(c, me, id, r);
            case 41 -> pointBundles(c, r);
            case 42, 50 -> ofAggregates(c, id, r);
            case 48 -> aggregate(c, me, r);
            case 40, 51, 52 -> { }   // version, BLE status, odometer: recorded, no reply
            default -> ack(c, id, 0);
        }
    }

    // ---------------------------------------------------------------- accounts and login

    /** 1: [7][uL][fL][lL][eL][pwL][phL] user first last email pw phone; 35: [9][uL][fL][lL][eL][tokL 2B][phL][0] ... token phone. */
    void createAccount(Conn c, Rd r, boolean social) {
        int type = social ? 35 : 1;
        int off = r.u8(), ul = r.u8(), fl = r.u8(), ll = r.u8(), el = r.u8();
        int sl = social ? r.u16() : r.u8();
        int pl = r.u8();
        String username = r.at(off).str(ul), first = r.str(fl), last = r.str(ll), email = r.str(el);
        String secret = r.str(sl), phone = r.str(pl);
        if (user(username) != null) {
            ack(c, type, 1);
        } else if (social && socialTokens.containsKey(secret)) {
            ack(c, type, 34);
        } else {
            User u = newUser(username, social ? null : secret, first, last, email, phone);
            if (social) socialTokens.put(secret, u.id);
            login(c, type, u, false);
        }
    }

    /** 2: [11][uL][pwL][ts 8B] user pw SECRET16 ENC16. */
    void loginPassword(Conn c, Rd r) {
        int off = r.u8(), ul = r.u8(), pl = r.u8();
        User u = user(r.at(off).str(ul));
        String pw = r.str(pl);
        if (u == null || !pw.equals(u.password)) ack(c, 2, 2);
        else login(c, 2, u, true);
    }

    /** 258: [ts 8B] TOKEN16 SECRET16 ENC16. */
    void loginToken(Conn c, Rd r) {
        r.pos = 8;
        Integer id = tokens.get(hex(r.bytes(16)));
        User u = id == null ? null : users.get(id);
        if (u == null) ack(c, 258, 47);
        else login(c, 258, u, true);
    }

    /** 36: [11][tokL 2B][ts 8B] token SECRET16 ENC16. */
    void loginSocial(Conn c, Rd r) {
        int off = r.u8(), tl = r.u16();
        Integer id = socialTokens.get(r.at(off).str(tl));
        User u = id == null ? null : users.get(id);
        if (u == null) ack(c, 36, 47);
        else login(c, 36, u, true);
    }

    /** 145/258 (new token) before the ack, then the account info; the logins 2/36/258 then get what the account holds. */
    void login(Conn c, int type, User u, boolean full) {
        byte[] token = new byte[16];
        random.nextBytes(token);
        c.token = hex(token);
        c.userId = u.id;
        tokens.put(c.token, u.id);
        c.send(258, new Wr().u32(u.id).bytes(token).get());
        ack(c, type, 0);
        c.send(2, accountInfo(u));
        if (!full) return;
        if (u.settings != null) c.send(13, u.settings);
        c.send(32, links(u));
        for (Contact k : u.contacts) c.send(25, contact(k));
        if (!u.contacts.isEmpty()) c.send(34, contactLinks(u));
        if (hasRequests(u)) c.send(24, requestList(u));
        if (u.grants != null) c.send(259, grants(u));
    }

    /** 12: [2][len] name; taken -> 145/11 free alternatives, ack(12,1); free -> ack(12,0). */
    void usernameCheck(Conn c, Rd r) {
        int off = r.u8(), len = r.u8();
        String name = r.at(off).str(len);
        if (user(name) == null) {
            ack(c, 12, 0);
            return;
        }
        List<String> free = new ArrayList<>();
        for (int i = 1; free.size() < 3; i++) if (user(name + i) == null) free.add(name + i);
        Wr w = new Wr().u8(2).u8(free.size());
        for (String s : free) w.len(s).str(s);
        c.send(11, w.get());
        ack(c, 12, 1);
    }

    /** 44 forgot user, 45/46/47 forgot password steps one to three. */
    void forgot(Conn c, int id, Rd r) {
        if (id == 45) {          // [len] username
            User u = c.forgot = user(r.str(r.u8()));
            if (u != null) c.send(42, new Wr().len(u.username).len(u.first).len(u.last).str(u.username).str(u.first).str(u.last).get());
            ack(c, 45, u == null ? 43 : 0);
        } else if (id == 47) {   // [pwL][userL] code newPw username
            int pl = r.u8(), ul = r.u8();
            String code = r.str(r.left() - pl - ul), pw = r.str(pl);
            User u = user(r.str(ul));
            if (u == null) ack(c, 47, 43);
            else if (!code.equals(u.resetCode)) ack(c, 47, 45);
            else {
                u.password = pw;
                u.resetCode = null;
                ack(c, 47, 0);
            }
        } else {                 // 44, 46: [isPhone][len] contact
            boolean phone = r.u8() != 0;
            String contact = r.str(r.u8());
            User u = id == 46 && c.forgot != null ? c.forgot : null;
            if (u == null) for (User x : users.values()) if (contact.equalsIgnoreCase(phone ? x.phone : x.email)) u = x;
            boolean found = u != null && contact.equalsIgnoreCase(phone ? u.phone : u.email);
            if (found && id == 46) u.resetCode = String.format("%06d", random.nextInt(1_000_000));
            ack(c, id, found ? 0 : phone ? 42 : 41);
        }
    }

    /** 14: [2][len] prefix -> 145/12 [2][n] n x [perm][imageId 4B][len] name. */
    void search(Conn c, User me, Rd r) {
        int off = r.u8(), len = r.u8();
        String prefix = r.at(off).str(len).toLowerCase();
        Wr entries = new Wr();
        int n = 0;
        for (User u : users.values()) {
            if (u == me || !u.username.toLowerCase().startsWith(prefix) || n == 255) continue;
            int best = 4;   // DENIED: no device shared with the searcher
            for (int serial : me.devices.keySet()) {
                int p = perm(u, serial);
                if (p >= 1 && p < best) best = p;
            }
            entries.u8(best).u32(u.imageId).len(u.username).str(u.username);
            n++;
        }
        c.send(12, new Wr().u8(2).u8(n).bytes(entries.get()).get());
    }

    /** 15: [ts 8B][settingId] value; record flags per UserSettings, ids 19-23 change the account. */
    void userSetting(Conn c, User me, Rd r) {
        long ts = r.u64();
        int setting = r.u8();
        switch (setting) {
            case 19 -> me.first = r.str(r.u8());
            case 20 -> me.last = r.str(r.u8());
            case 21 -> me.email = r.str(r.u8());
            case 22 -> me.phone = r.str(r.u8());
            case 23 -> me.termsId = r.u32();
            case 24 -> r.u8();     // ROADSIDE_ENABLED: not part of the 145/13 record
            default -> {
                byte[] s = me.settings != null ? me.settings.clone() : defaultSettings(me.id);
                if (setting == 15) {
                    int v = r.u16();
                    s[7] = (byte) (v >> 8);
                    s[8] = (byte) v;
                } else if (setting == 18) {
                    int v = r.u8();
                    if (v != 0 && v != 1 && v != 3 && v != 7) {
                        ack(c, 15, 17);
                        return;
                    }
                    s[6] = (byte) ((s[6] & 0x1F) | (v << 5));
                } else if (setting < FLAG.length && FLAG[setting] >= 0) {
                    int at = FLAG[setting] / 10, bit = 1 << (FLAG[setting] % 10);
                    s[at] = (byte) (r.u8() != 0 ? s[at] | bit : s[at] & ~bit);
                } else {
                    ack(c, 15, 18);
                    return;
                }
                System.arraycopy(new Wr().u64(Math.max(new Rd(s).at(9).u64(), ts)).get(), 0, s, 9, 8);
                me.settings = s;
            }
        }
        ack(c, 15, 0);
    }

    /** The client's own defaults (UserSettings.resetDefaults), as a 145/13 record with time 0. */
    static byte[] defaultSettings(int userId) {
        // A: notifications, traffic, threshold, vehicle safety; B: app, text, email; C: privacy 7 (normal).
        return new Wr().u32(userId).u8(0xB1).u8(0xE0).u8(7 << 5).u16(80).u64(0).get();
    }

    // ---------------------------------------------------------------- devices and requests

    /** 4: [serial 4B] registration key. */
    void registerDevice(Conn c, User me, Rd r) {
        int serial = r.u32();
        String key = r.str(r.left());
        Device d = devices.get(serial);
        int p = perm(me, serial);
        if (d == null) ack(c, 4, 3);
        else if (d.registrationKey != null && !d.registrationKey.equalsIgnoreCase(key)) ack(c, 4, 4);
        else if (p == 1 || p == 2) ack(c, 4, 6);
        else if (hasAdmin(serial)) ack(c, 4, 5);
        else {
            me.devices.put(serial, 1 | 0x10);
            ack(c, 4, 0);
            toUser(me.id, 32, links(me));
        }
    }

    /** 16: [serial 4B][ts 8B][settingId] value (1 B; DEVICE_NAME [len] chars) -> ack, then 145/14 to the device's users. */
    void deviceSetting(Conn c, User me, Rd r) {
        Device d = devices.get(r.u32());
        r.u64();
        int setting = r.u8();
        int p = d == null ? 0 : perm(me, d.serial);
        if (d == null) ack(c, 16, 3);
        else if (p != 1 && p != 2) ack(c, 16, 25);
        else {
            if (setting == 11) applyDeviceSetting(d, setting, 0, r.str(r.u8()));
            else applyDeviceSetting(d, setting, r.u8(), null);
            ack(c, 16, 0);
            pushDeviceSettings(d);
        }
    }

    /** Bit of the flag byte for setting ids 0-8 (-1: 5 START_STOP_TIMES has none). */
    static final int[] SETTING_BIT = {7, 6, 5, 4, 3, -1, 2, 1, 0};

    void applyDeviceSetting(Device d, int setting, int value, String name) {
        if (setting < SETTING_BIT.length && SETTING_BIT[setting] >= 0) d.settingFlags = withBit(d.settingFlags, SETTING_BIT[setting], value != 0);
        else if (setting == 9) d.autoStopTime = value;
        else if (setting == 10) d.settingPerm = withBit(withBit(d.settingPerm, 6, (value & 2) != 0), 7, (value & 4) != 0);
        else if (setting == 11) d.name = name;
        else if (setting == 12) d.settingPerm = withBit(d.settingPerm, 0, value != 0);
    }

    /** 145/14: [9][serial 4B][flags][permission byte][auto-stop time][0 records]. */
    void pushDeviceSettings(Device d) {
        byte[] msg = new Wr().u8(9).u32(d.serial).u8(d.settingFlags).u8(d.settingPerm).u8(d.autoStopTime).u8(0).get();
        for (User u : users.values()) if (perm(u, d.serial) == 1 || perm(u, d.serial) == 2) toUser(u.id, 14, msg);
    }

    static int withBit(int v, int bit, boolean on) {
        return on ? v | (1 << bit) : v & ~(1 << bit);
    }

    /** 10: n x [serial 4B] -> 145/64 [n] n x [serial 4B]: known devices without an admin. */
    void nearbyDevices(Conn c, Rd r) {
        Wr serials = new Wr();
        int n = 0;
        boolean known = false;
        while (r.left() >= 4) {
            int serial = r.u32();
            known |= devices.containsKey(serial);
            if (devices.containsKey(serial) && !hasAdmin(serial)) {
                serials.u32(serial);
                n++;
            }
        }
        if (n == 0) ack(c, 10, known ? 5 : 3);
        else c.send(64, new Wr().u8(n).bytes(serials.get()).get());
    }

    /** 23: join [0x80][nameL] name; invite [0xA1 admin / 0xC1 user][nameL] name [serial 4B]. */
    void joinOrInvite(Conn c, User me, Rd r) {
        int flags = r.u8();
        User target = user(r.str(r.u8()));
        boolean invite = flags != 0x80;
        int serial = invite ? r.u32() : 0;
        int permission = (flags & 0x20) != 0 ? 1 : 2;
        int tp = target == null ? 0 : perm(target, serial);
        if (target == null) ack(c, 23, 43);
        else if (target == me) ack(c, 23, 21);
        else if (invite && perm(me, serial) != 1) ack(c, 23, 26);
        else if (invite && (tp == 1 || tp == 2)) ack(c, 23, 6);
        else if (findRequest(invite ? 1 : 0, target.id, me.id, serial) != null) ack(c, 23, 23);
        else {
            requests.add(new Request(nextId++, invite ? 1 : 0, target.id, me.id, serial, invite ? permission : 0));
            ack(c, 23, 0);
            toUser(target.id, 24, requestList(target));
        }
    }

    /** 24: accept [reqId 4B][1], decline [reqId 4B][0], grant [reqId 4B][1][7][n] n x [serial 4B][1 admin/2 user]. */
    void answerRequest(Conn c, User me, Rd r) {
        int reqId = r.u32();
        boolean yes = r.u8() == 1;
        Request q = null;
        for (Request x : requests) if (x.id() == reqId && x.recipient() == me.id) q = x;
        if (!requests.remove(q)) {
            ack(c, 24, 20);
            return;
        }
        User other = users.get(q.requester());
        User changed = null;
        if (yes && q.type() == 1 && perm(other, q.serial()) == 1) {        // invitation accepted
            me.devices.put(q.serial(), q.permission() | obdFlag(q.serial()));
            changed = me;
        } else if (yes && q.type() == 0 && r.left() >= 2 && r.u8() == 7) {  // access granted
            for (int n = r.u8(); n > 0; n--) {
                int serial = r.u32(), p = r.u8() == 1 ? 1 : 2;
                if (perm(me, serial) == 1) {
                    other.devices.put(serial, p | obdFlag(serial));
                    changed = other;
                }
            }
        }
        ack(c, 24, 0);
        if (changed != null) {
            toUser(me.id, 32, links(changed));
            toUser(other.id, 32, links(changed));
        }
    }

    /** 29: [serial 4B][userId 4B][perm 1 ADMIN/2 USER/3 REQUESTING/4 DENIED]. */
    void permission(Conn c, User me, Rd r) {
        int serial = r.u32();
        User target = users.get(r.u32());
        int p = r.u8();
        int admins = 0;
        for (User u : users.values()) if (perm(u, serial) == 1) admins++;
        if (perm(me, serial) != 1) ack(c, 29, 26);
        else if (target == null || !target.devices.containsKey(serial)) ack(c, 29, 28);
        else if (target == me && p != 1 && admins < 2) ack(c, 29, 27);
        else {
            if (p == 4) target.devices.remove(serial);
            else target.devices.put(serial, p | (target.devices.get(serial) & 0x10));
            ack(c, 29, 0);
            toUser(target.id, 32, links(target));
            if (target != me) toUser(me.id, 32, links(target));
        }
    }

    int perm(User u, int serial) {
        Integer p = u == null ? null : u.devices.get(serial);
        return p == null ? 0 : p & 0x0F;
    }

    boolean hasAdmin(int serial) {
        for (User u : users.values()) if (perm(u, serial) == 1) return true;
        return false;
    }

    int obdFlag(int serial) {
        for (User u : users.values()) {
            Integer p = u.devices.get(serial);
            if (p != null && (p & 0x10) != 0) return 0x10;
        }
        return 0;
    }

    Request findRequest(int type, int recipient, int requester, int serial) {
        for (Request q : requests) {
            if (q.type() == type && q.recipient() == recipient && q.requester() == requester && q.serial() == serial) return q;
        }
        return null;
    }

    boolean hasRequests(User u) {
        for (Request q : requests) if (q.recipient() == u.id) return true;
        return false;
    }

    // ---------------------------------------------------------------- contacts, history, avatar

    /** 25 add [5][fL][lL][eL][pL] first last email phone; 26 delete [id 4B]; 27 update [7][id 4B][eL][pL] email phone. */
    void contacts(Conn c, User me, int id, Rd r) {
        if (id == 25) {
            int off = r.u8(), fl = r.u8(), ll = r.u8(), el = r.u8(), pl = r.u8();
            r.pos = off;
            Contact k = new Contact(nextId++, r.str(fl), r.str(ll), r.str(el), r.str(pl));
            me.contacts.add(k);
            ack(c, 25, 0);
            toUser(me.id, 25, contact(k));
            toUser(me.id, 34, contactLinks(me));
            return;
        }
        int off = id == 27 ? r.u8() : 0;
        int contactId = r.u32();
        Contact k = null;
        for (Contact x : me.contacts) if (x.id == contactId) k = x;
        if (k == null) {
            ack(c, id, 24);
        } else if (id == 26) {
            me.contacts.remove(k);
            ack(c, 26, 0);
            toUser(me.id, 34, contactLinks(me));
        } else {
            int el = r.u8(), pl = r.u8();
            r.pos = off;
            k.email = r.str(el);
            k.phone = r.str(pl);
            ack(c, 27, 0);
            toUser(me.id, 25, contact(k));
            toUser(me.id, 34, contactLinks(me));
        }
    }

    /** 30: [2][n] n x [tableId][time 4B] -> 145/33 with the tables newer on the server, else ack(30,39). */
    void history(Conn c, User me, Rd r) {
        int off = r.u8(), n = r.u8();
        r.pos = off;
        Map<Integer, Long> theirs = new HashMap<>();
        for (int i = 0; i < n; i++) theirs.put(r.u8(), r.u32() & 0xFFFFFFFFL);
        Wr entries = new Wr();
        int count = 0;
        for (Map.Entry<Integer, Long> e : me.tableTimes.entrySet()) {
            if (e.getValue() > theirs.getOrDefault(e.getKey(), 0L)) {
                entries.u8(e.getKey()).u32(e.getValue());
                count++;
            }
        }
        if (count == 0) ack(c, 30, 39);
        else c.send(33, new Wr().u8(6).u32(me.id).u8(count).bytes(entries.get()).get());
    }

    /** 31: [0 user / 1 device][id 4B] -> ack, then 145/35 [type][id 4B][new image id 4B]. */
    void avatar(Conn c, User me, Rd r) {
        int type = r.u8(), owner = r.u32();
        if (type == 0 && owner != me.id) ack(c, 31, 29);
        else if (type != 0 && perm(me, owner) != 1) ack(c, 31, 26);
        else {
            int image = nextId++;
            if (type == 0) me.imageId = image;
            else devices.computeIfAbsent(owner, Device::new).imageId = image;
            ack(c, 31, 0);
            c.send(35, new Wr().u8(type).u32(owner).u32(image).get());
        }
    }

    /** 9: [lastUpdated 8B] -> entries added since (145/5, 6, 10), then 145/4 [catalogue time 8B]. */
    void catalogueSince(Conn c, long since) {
        for (Entry e : catalogue) if (e.addedAt() >= since) c.send(e.msgId(), e.payload());
        c.send(4, new Wr().u64(catalogueTime).get());
    }

    // ================================================================ payloads (0x91)

    /** 145/2: [26][lastL][firstL][emailL][phoneL][userL][memberSince 8B][id 4B][imageId 4B][termsId 4B] last first email phone username. */
    byte[] accountInfo(User u) {
        return new Wr().u8(26).len(u.last).len(u.first).len(u.email).len(u.phone).len(u.username)
                .u64(u.memberSince).u32(u.id).u32(u.imageId).u32(u.termsId)
                .str(u.last).str(u.first).str(u.email).str(u.phone).str(u.username).get();
    }

    /** 145/32: [6][userId 4B][n] n x [serial 4B][permission | 0x10 OBD]. */
    byte[] links(User u) {
        Wr w = new Wr().u8(6).u32(u.id).u8(u.devices.size());
        for (Map.Entry<Integer, Integer> e : u.devices.entrySet()) w.u32(e.getKey()).u8(e.getValue());
        return w.get();
    }

    /** 145/25: [9][contactId 4B][fL][lL][eL][pL] first last email phone. */
    static byte[] contact(Contact k) {
        return new Wr().u8(9).u32(k.id).len(k.first).len(k.last).len(k.email).len(k.phone)
                .str(k.first).str(k.last).str(k.email).str(k.phone).get();
    }

    /** 145/34: [6][userId 4B][n] n x [contactId 4B]. */
    static byte[] contactLinks(User u) {
        Wr w = new Wr().u8(6).u32(u.id).u8(u.contacts.size());
        for (Contact k : u.contacts) w.u32(k.id);
        return w.get();
    }

    /**
     * 145/24: [7][recipientId 4B][nAccess][nGrant], nAccess x [requestId 4B][requesterId 4B],
     * nGrant x [requestId 4B][ownerId 4B][serial 4B][permission]. The client keeps the first
     * field of an entry as the request id it answers with (request 24).
     */
    byte[] requestList(User u) {
        Wr access = new Wr(), grant = new Wr();
        int na = 0, ng = 0;
        for (Request q : requests) {
            if (q.recipient() != u.id) continue;
            if (q.type() == 0) {
                access.u32(q.id()).u32(q.requester());
                na++;
            } else {
                grant.u32(q.id()).u32(q.requester()).u32(q.serial()).u8(q.permission());
                ng++;
            }
        }
        return new Wr().u8(7).u32(u.id).u8(na).u8(ng).bytes(access.get()).bytes(grant.get()).get();
    }

    /** 145/259: [count][count x ClientPermission code][32-byte bitfield]. */
    static byte[] grants(User u) {
        Wr w = new Wr().u8(u.grants.length);
        for (int g : u.grants) w.u8(g);
        return w.bytes(u.grantBits).get();
    }

    /**
     * 145/9 (VoyoDevice.parseDeviceInfo): [28][serial 4B][key 16B][userCount][nameL][imageId 4B][fwL]
     * name, userCount x [permission][userId 4B], firmware, registration key (8 chars), [hwL] hardware.
     */
    byte[] deviceInfo(Device d) {
        Wr linked = new Wr();
        int n = 0;
        for (User u : users.values()) {
            if (perm(u, d.serial) != 0) {
                linked.u8(perm(u, d.serial)).u32(u.id);
                n++;
            }
        }
        return new Wr().u8(28).u32(d.serial).bytes(d.key).u8(n).len(d.name).u32(d.imageId).len(d.firmware)
                .str(d.name).bytes(linked.get()).str(d.firmware)
                .str(String.format("%-8.8s", d.registrationKey == null ? "" : d.registrationKey))
                .len(d.hardware).str(d.hardware).get();
    }

    // ================================================================ driving records

    /** A trip or an alert: its id, its users (user id to the per-user byte) and the aggregates it counts in. */
    public abstract static class Record {
        public final int id;
        public final Map<Integer, Integer> users = new LinkedHashMap<>();
        final List<Aggregate> aggregates = new ArrayList<>();

        Record(int id) { this.id = id; }
    }

    /** A trip; users hold permission (1 admin, 2 user) | 0x10 when present; points are {lat, lon}, one a second from start. */
    public static final class Trip extends Record {
        public final int serial;
        public final long start;
        public long end;
        public int time, stopped, idle, numAlerts, heading;
        public double km, fuel, fuelSaved, co2;
        public boolean startStop, gpsInvalid;
        public final List<double[]> points = new ArrayList<>();

        public Trip(int id, int serial, long start) { super(id); this.serial = serial; this.start = start; }
        public Trip user(int userId, int permission, boolean present) { users.put(userId, permission | (present ? 0x10 : 0)); return this; }
        public Trip point(double lat, double lon) { points.add(new double[]{lat, lon}); return this; }
    }

    /** An alert; users hold permission | 0x08 can view | 0x10 present | 0x80 displayed; type is the AlertType code (0, 8, … 48). */
    public static final class Alert extends Record {
        public final int serial;
        public final long tripId;
        public int sequence, type, severity, icon;
        public long start, end;
        public double lat, lon;
        public boolean drivingRecord;
        public String name = "", message = "", detail = "";

        public Alert(int id, int serial, long tripId) { super(id); this.serial = serial; this.tripId = tripId; }
        public Alert user(int userId, int bits) { users.put(userId, bits); return this; }
    }

    /** An aggregate of a user: type 0-4 (daily … lifetime) for a user creator, + 0x40 for a device; trip and alert counts are its links. */
    public static final class Aggregate {
        public final int type, id, creator, userId;
        public final long start;
        public long end;
        public int time, stopped, idle;
        public double km, fuel, fuelSaved, co2;
        final List<Trip> trips = new ArrayList<>();
        final List<Alert> alerts = new ArrayList<>();

        public Aggregate(int type, int id, int creator, int userId, long bottomTime) {
            this.type = type; this.id = id; this.creator = creator; this.userId = userId; this.start = bottomTime;
        }
    }

    final Map<Integer, Trip> trips = new LinkedHashMap<>();
    final Map<Integer, Alert> alerts = new LinkedHashMap<>();
    final List<Aggregate> aggregates = new ArrayList<>();

    /** Stores a trip, answered to requests 41, 50 and 17/18. */
    public synchronized void add(Trip t) { trips.put(t.id, t); }

    /** Stores an alert, answered to requests 42 and 19/20. */
    public synchronized void add(Alert a) { alerts.put(a.id, a); }

    /** Stores an aggregate, answered to request 48. */
    public synchronized void add(Aggregate g) { aggregates.add(g); }

    /** Counts a trip or an alert in an aggregate. */
    public synchronized void link(Aggregate g, Record r) {
        r.aggregates.add(g);
        if (r instanceof Trip t) g.trips.add(t);
        else g.alerts.add((Alert) r);
    }

    /** Sends a vehicle-link frame {@code 83 LL LL ID payload} (one-byte id) to the link numbered conn. */
    public synchronized void pushVehicle(int conn, int id, byte[] payload) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0x5B);
        escape(b, new byte[]{(byte) 0x83, (byte) (payload.length >> 8), (byte) payload.length, (byte) id});
        escape(b, payload);
        b.write(0x5D);
        for (Conn c : conns) if (c.no == conn) c.write(b.toByteArray());
    }

    /** 17 / 19: [id 4B] one trip / alert; 18 / 20: [len] password, all the user's. Ack, then 145/20 / 145/22 to each record's users. */
    void delete(Conn c, User me, int id, Rd r) {
        boolean trip = id == 17 || id == 18;
        Map<Integer, ? extends Record> store = trip ? trips : alerts;
        List<Record> gone = new ArrayList<>();
        if (id == 17 || id == 19) {
            Record x = store.get(r.u32());
            int err = x == null ? (trip ? 13 : 16) : x.users.containsKey(me.id) ? 0 : 14;
            ack(c, id, err);
            if (err == 0) gone.add(x);
        } else {
            boolean ok = r.str(r.u8()).equals(me.password);
            ack(c, id, ok ? 0 : 8);
            if (ok) for (Record x : store.values()) if (x.users.containsKey(me.id)) gone.add(x);
        }
        for (Record x : gone) {
            store.remove(x.id);
            for (Aggregate g : x.aggregates) { g.trips.remove(x); g.alerts.remove(x); }
            for (int u : x.users.keySet()) toUser(u, trip ? 20 : 22, new Wr().u32(x.id).get());
        }
    }

    /** 41: [n] n x [tripId 4B] -> 145/48 for each known trip with points, then ack. */
    void pointBundles(Conn c, Rd r) {
        for (int n = r.u8(); n > 0; n--) {
            Trip t = trips.get(r.u32());
            if (t != null && !t.points.isEmpty()) c.send(48, Records.pointBundle(t));
        }
        ack(c, 41, 0);
    }

    /** 42 / 50: [n] n x [typeId][aggId 4B] -> 145/66 alerts / 145/65 trips counted in those aggregates, then ack. */
    void ofAggregates(Conn c, int id, Rd r) {
        Set<Record> found = new java.util.LinkedHashSet<>();
        for (int n = r.u8(); n > 0; n--) {
            int type = r.u8(), aggId = r.u32();
            for (Aggregate g : aggregates) if (g.type == type && g.id == aggId) found.addAll(id == 50 ? g.trips : g.alerts);
        }
        if (id == 50) c.send(65, Records.tripBundle(found.stream().map(Trip.class::cast).toList()));
        else c.send(66, Records.alertBundle(found.stream().map(Alert.class::cast).toList()));
        ack(c, id, 0);
    }

    /** 48: [type][creator 4B][bottomTime 8B] -> 145/23 this user's aggregate, else ack(48, 37). */
    void aggregate(Conn c, User me, Rd r) {
        int type = r.u8(), creator = r.u32();
        long start = r.u64();
        for (Aggregate g : aggregates) {
            if (g.type == type && g.creator == creator && g.start == start && g.userId == me.id) {
                c.send(23, Records.aggregate(g));
                return;
            }
        }
        ack(c, 48, 37);
    }

    /** Payloads of the 0x91 driving-record messages, as TripInformation, AlertInfo, AlertCollection, TripBundle, PointBundle, DrivingAggregate, TripAggregateLink, IntersectionInfo and VoyoPopUp read them. */
    public static final class Records {
        static int fixed(double v, double scale) { return (int) Math.round(v * scale); }

        /** 145/16: [19][tripId 4B][start 8B][serial 4B][nUsers][flags 1 start-stop, 2 completed], at 19 the user ids, then one byte each. */
        public static byte[] tripInfo(Trip t) {
            Wr w = new Wr().u8(19).u32(t.id).u64(t.start).u32(t.serial).u8(t.users.size()).u8((t.startStop ? 1 : 0) | (t.end > 0 ? 2 : 0));
            for (int u : t.users.keySet()) w.u32(u);
            for (int b : t.users.values()) w.u8(b);
            return w.get();
        }

        /** 145/17: [tripId][time][km×1000][fuel×10⁴][stopped][idle][fuelSaved×10⁴][co2×10⁴] (4B each) [numPoints 2B]. */
        public static byte[] tripUpdate(Trip t) {
            return new Wr().u32(t.id).u32(t.time).u32(fixed(t.km, 1000)).u32(fixed(t.fuel, 1e4)).u32(t.stopped).u32(t.idle)
                    .u32(fixed(t.fuelSaved, 1e4)).u32(fixed(t.co2, 1e4)).u16(t.points.size()).get();
        }

        /** 145/18: [tripId 4B][end 8B][1 = GPS invalid][numAlerts 2B]. */
        public static byte[] tripCompleted(Trip t) {
            return new Wr().u32(t.id).u64(t.end).u8(t.gpsInvalid ? 1 : 0).u16(t.numAlerts).get();
        }

        /** 145/19: point i of the trip: [tripId 4B][time 8B][lat×10⁷ 4B][lon×10⁷ 4B][index 4B][heading/3]. */
        public static byte[] tripPoint(Trip t, int i) {
            double[] p = t.points.get(i);
            return new Wr().u32(t.id).u64(t.start + i).u32(fixed(p[0], 1e7)).u32(fixed(p[1], 1e7)).u32(i).u8(t.heading / 3).get();
        }

        /** 145/48: all the trip's points: [tripId 4B][heading/3][last point's time 8B][first index 4B][n 2B] n x [lat×10⁷ 4B][lon×10⁷ 4B]. */
        public static byte[] pointBundle(Trip t) {
            Wr w = new Wr().u32(t.id).u8(t.heading / 3).u64(t.start + t.points.size() - 1).u32(0).u16(t.points.size());
            for (double[] p : t.points) w.u32(fixed(p[0], 1e7)).u32(fixed(p[1], 1e7));
            return w.get();
        }

        /** 145/20, 145/22: [id 4B] of the deleted trip / alert. */
        public static byte[] deleted(int id) { return new Wr().u32(id).get(); }

        /** 145/21: [49][serial][alertId][sequence] (4B each) [type|severity][icon][start 8B][end 8B][lat×10⁷][lon×10⁷][drivingRecord][nameL][msgL][detailL 2B][nUsers][tripId 4B], at 49 name message detail, n x [bits][userId 4B]. */
        public static byte[] alert(Alert a) {
            Wr w = alertHead(new Wr().u8(49), a).str(a.name).str(a.message).str(a.detail);
            a.users.forEach((u, bits) -> w.u8(bits).u32(u));
            return w.get();
        }

        static Wr alertHead(Wr w, Alert a) {
            return w.u32(a.serial).u32(a.id).u32(a.sequence).u8(a.type | a.severity).u8(a.icon).u64(a.start).u64(a.end)
                    .u32(fixed(a.lat, 1e7)).u32(fixed(a.lon, 1e7)).u8(a.drivingRecord ? 1 : 0).len(a.name).len(a.message)
                    .u16(a.detail.length()).u8(a.users.size()).u32(a.tripId);
        }

        /** 145/23: [type][id 4B][start 8B][end 8B][creator][time][km×1000][fuel×10⁴][stopped][idle][fuelSaved×10⁴][co2×10⁴][trips][alerts][userId] (4B each). */
        public static byte[] aggregate(Aggregate g) {
            return new Wr().u8(g.type).u32(g.id).u64(g.start).u64(g.end).u32(g.creator).u32(g.time).u32(fixed(g.km, 1000))
                    .u32(fixed(g.fuel, 1e4)).u32(g.stopped).u32(g.idle).u32(fixed(g.fuelSaved, 1e4)).u32(fixed(g.co2, 1e4))
                    .u32(g.trips.size()).u32(g.alerts.size()).u32(g.userId).get();
        }

        /** 145/27 / 145/28: [trip or alert id 4B][aggregate type][aggregate id 4B][value 4B]. */
        public static byte[] link(Record r, Aggregate g, int value) {
            return new Wr().u32(r.id).u8(g.type).u32(g.id).u32(value).get();
        }

        /** 145/29: [16][serial 4B][average stop 2B][lat×10⁷ 4B][lon×10⁷ 4B][nameL] name. */
        public static byte[] intersection(int serial, int averageStop, double lat, double lon, String name) {
            return new Wr().u8(16).u32(serial).u16(averageStop).u32(fixed(lat, 1e7)).u32(fixed(lon, 1e7)).len(name).str(name).get();
        }

        /** 145/49: [textL] text [titleL] title. */
        public static byte[] popUp(String text, String title) {
            return new Wr().len(text).str(text).len(title).str(title).get();
        }

        /** The record's 5 links to aggregates of type base..base+4 created by creator (none: id 0, or -1 with skip), [aggId 4B][value 4B] each. */
        static Wr links(Wr w, Record r, int base, int creator, boolean skip) {
            for (int k = 0; k < 5; k++) {
                Aggregate found = null;
                for (Aggregate g : r.aggregates) if (g.type == base + k && (base != 0 || g.creator == creator)) found = g;
                w.u32(found != null ? found.id : skip ? -1 : 0).u32(found != null || !skip ? 0 : -1);
            }
            return w;
        }

        /** 145/65: [n] per trip [id][start 8B][serial][time][km×1000][fuel×10⁴][stopped][idle][fuelSaved×10⁴][co2×10⁴][points 2B][end 8B][1 = GPS invalid][alerts 2B][start-stop], 5 device links (types 0x40-0x44), [nUsers], per user [userId][perm|present] 5 user links (types 0-4). */
        public static byte[] tripBundle(List<Trip> ts) {
            Wr w = new Wr().u8(ts.size());
            for (Trip t : ts) {
                w.u32(t.id).u64(t.start).u32(t.serial).u32(t.time).u32(fixed(t.km, 1000)).u32(fixed(t.fuel, 1e4)).u32(t.stopped).u32(t.idle)
                        .u32(fixed(t.fuelSaved, 1e4)).u32(fixed(t.co2, 1e4)).u16(t.points.size()).u64(t.end).u8(t.gpsInvalid ? 1 : 0)
                        .u16(t.numAlerts).u8(t.startStop ? 1 : 0);
                links(w, t, 0x40, t.serial, false).u8(t.users.size());
                t.users.forEach((u, bits) -> links(w.u32(u).u8(bits), t, 0, u, true));
            }
            return w.get();
        }

        /** 145/66: [n] per alert the 145/21 head without its offset, 5 device links, name message detail, per user [bits][userId] 5 user links. */
        public static byte[] alertBundle(List<Alert> as) {
            Wr w = new Wr().u8(as.size());
            for (Alert a : as) {
                links(alertHead(w, a), a, 0x40, a.serial, false).str(a.name).str(a.message).str(a.detail);
                a.users.forEach((u, bits) -> links(w.u8(bits).u32(u), a, 0, u, true));
            }
            return w.get();
        }
    }

    // ================================================================ helpers

    User newUser(String username, String password, String first, String last, String email, String phone) {
        User u = new User(nextId++, now());
        u.username = username;
        u.password = password;
        u.first = first;
        u.last = last;
        u.email = email;
        u.phone = phone;
        users.put(u.id, u);
        return u;
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02X", b));
        return s.toString();
    }

    /** Reads a payload: big-endian integers, one-byte chars; running short throws. */
    static final class Rd {
        final byte[] b;
        int pos;

        Rd(byte[] b) { this.b = b; }
        Rd at(int p) { pos = p; return this; }
        int left() { return b.length - pos; }
        int u8() { return bytes(1)[0] & 0xFF; }
        int u16() { return (u8() << 8) | u8(); }
        int u32() { return (u16() << 16) | u16(); }
        long u64() { return ((long) u32() << 32) | (u32() & 0xFFFFFFFFL); }
        String str(int n) { return new String(bytes(n), CHARS); }

        byte[] bytes(int n) {
            if (n < 0 || pos + n > b.length) throw new IndexOutOfBoundsException("payload too short");
            pos += n;
            return Arrays.copyOfRange(b, pos - n, pos);
        }
    }

    /** Builds a payload: big-endian integers, one-byte chars, null strings as empty. */
    static final class Wr {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();

        Wr u8(int v) { o.write(v); return this; }
        Wr u16(int v) { return u8(v >> 8).u8(v); }
        Wr u32(long v) { return u16((int) (v >> 16)).u16((int) v); }
        Wr u64(long v) { return u32(v >> 32).u32(v); }
        Wr bytes(byte[] b) { o.writeBytes(b); return this; }
        Wr str(String s) { return bytes(s == null ? new byte[0] : s.getBytes(CHARS)); }
        Wr len(String s) { return u8(s == null ? 0 : s.getBytes(CHARS).length); }
        byte[] get() { return o.toByteArray(); }
    }
}
