// A plain stand-in for the vehicle's OBD device (the BLE dongle), played through Robolectric's Bluetooth shadows.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import galsavan.voyolibrary.Bluetooth.OBDDevice;

/**
 * The dongle side of the link described in GAPS.md 7c. The phone finds it with {@link #advertise()}, calls
 * connectGatt (caught by the connection interceptor), and {@link #connect()} reports the link up; the client
 * then reads SERIAL and VIN, enables both indications, writes its central seed, and the stand-in answers with
 * a periph seed (automatic unless {@link #setAutoPeriphSeed(boolean)} turns it off). Every callback into the
 * client is re-posted to the main looper (GAPS 7c pitfall c); link changes use simulateGattConnectionChange
 * (pitfall d).
 */
public class DongleStandIn {
    public static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] key;
    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BluetoothGatt gatt;
    private Relay relay;
    private final Set<UUID> subscribed = new HashSet<>();
    private KeyStream toPhone;      // central-seed keystream: dongle -> phone
    private KeyStream fromPhone;    // periph-seed keystream: phone -> dongle
    private byte[] centralSeed;
    private byte[] periphSeed;
    private int centralSeedWrites;
    private int badChunks;
    private boolean autoPeriphSeed = true;

    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean inFrame;
    private boolean escaped;
    private final List<byte[]> written = new ArrayList<>();
    private final Set<Integer> taken = new HashSet<>();
    private Consumer<byte[]> frameListener;

    public DongleStandIn(int serial, String vin, byte[] key16) {
        if (key16 == null || key16.length != 16) throw new IllegalArgumentException("key must be 16 bytes");
        key = key16.clone();
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        service = new BluetoothGattService(OBDDevice.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int read = BluetoothGattCharacteristic.PROPERTY_READ, indicate = BluetoothGattCharacteristic.PROPERTY_INDICATE;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        add(OBDDevice.SERIAL_UUID, read, false).setValue(ByteBuffer.allocate(4).putInt(serial).array());
        add(OBDDevice.VIN_UUID, read, false).setValue(vin.getBytes(StandardCharsets.US_ASCII));
        add(OBDDevice.PERIPH_SEED_UUID, indicate, true);
        add(OBDDevice.PERIPH_STREAM_UUID, indicate, true);
        add(OBDDevice.CENTRAL_SEED_UUID, write, false);
        add(OBDDevice.CENTRAL_STREAM_UUID, write, false);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    private BluetoothGattCharacteristic add(UUID uuid, int properties, boolean cccd) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (cccd) {
            ch.addDescriptor(new BluetoothGattDescriptor(OBDDevice.CLIENT_CONFIG_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(ch);
        return ch;
    }

    // ---- advertising -------------------------------------------------------------------------------------

    /** Flags (LE general discoverable) + complete list of 128-bit service UUIDs holding SERVICE_UUID. */
    public ScanResult scanResult() {
        ByteBuffer uuid = ByteBuffer.allocate(16)
                .putLong(OBDDevice.SERVICE_UUID.getMostSignificantBits())
                .putLong(OBDDevice.SERVICE_UUID.getLeastSignificantBits());
        byte[] adv = new byte[21];
        adv[0] = 0x02; adv[1] = 0x01; adv[2] = 0x06; adv[3] = 0x11; adv[4] = 0x07;
        for (int i = 0; i < 16; i++) adv[5 + i] = uuid.get(15 - i);
        return new ScanResult(device, ScanRecord.parseFromBytes(adv), -60, SystemClock.elapsedRealtimeNanos());
    }

    /** Puts the scan result in the shadow LE scanner (delivered by every later startScan) and hands it to the scans running now. */
    public void advertise() {
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        ScanResult result = scanResult();
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams p : new ArrayList<>(scanner.getActiveScans())) {
            if (p.scanCallback() == null) continue;
            boolean match = p.scanFilters().isEmpty();
            for (ScanFilter f : p.scanFilters()) match |= f.matches(result);
            if (match) p.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        idle();
    }

    // ---- the link ------------------------------------------------------------------------------------------

    private void onNewGatt(BluetoothGatt g) {
        gatt = g;
        resetLink();
        shadowOf(g).addDiscoverableService(service);
        shadowOf(g).allowCharacteristicNotification(characteristic(OBDDevice.PERIPH_SEED_UUID));
        shadowOf(g).allowCharacteristicNotification(characteristic(OBDDevice.PERIPH_STREAM_UUID));
        shadowOf(g).setRequestConnectionPriorityResult(true);
        relay = new Relay(g, shadowOf(g).getGattCallback());
        shadowOf(g).setGattCallback(relay);
    }

    private void resetLink() {
        subscribed.clear();
        toPhone = fromPhone = null;
        centralSeed = periphSeed = null;
        inFrame = escaped = false;
        frame.reset();
    }

    /** True once the phone has called connectGatt on this device and not closed that gatt. */
    public boolean connectRequested() {
        return gatt != null && !shadowOf(gatt).isClosed();
    }

    /** Reports the link up (STATE_CONNECTED) and runs the handshake the client starts from it. */
    public void connect() {
        if (gatt == null) throw new IllegalStateException("the phone has not called connectGatt yet");
        long now = SystemClock.elapsedRealtime();
        if (now < 1000) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000 - now)); // pitfall b
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
    }

    /** Drops the link: status 0 = orderly, anything else = link loss (the client then restarts scanning). */
    public void disconnect(int status) {
        shadowOf(device).simulateGattConnectionChange(status, BluetoothProfile.STATE_DISCONNECTED);
        resetLink();
        idle();
    }

    public void disconnect() { disconnect(BluetoothGatt.GATT_SUCCESS); }

    /** Indicates a fresh random 16-byte seed on PERIPH_SEED; the phone encrypts what it writes with it. */
    public boolean sendPeriphSeed() { return sendPeriphSeed(freshSeed()); }

    private static byte[] freshSeed() {
        byte[] seed = new byte[16];
        RANDOM.nextBytes(seed);
        return seed;
    }

    public boolean sendPeriphSeed(byte[] seed) {
        boolean sent = indicatePeriphSeed(seed);
        idle();
        return sent;
    }

    private boolean indicatePeriphSeed(byte[] seed) {
        if (!subscribed.contains(OBDDevice.PERIPH_SEED_UUID) || relay == null) return false;
        periphSeed = seed.clone();
        fromPhone = new KeyStream(key, seed);
        relay.indicate(characteristic(OBDDevice.PERIPH_SEED_UUID), seed);
        return true;
    }

    public void setAutoPeriphSeed(boolean on) { autoPeriphSeed = on; }

    // ---- dongle -> phone ---------------------------------------------------------------------------------

    /** Escapes and brackets a raw payload and indicates it, ≤ 19 bytes + checksum per packet. */
    public boolean sendFrame(byte[] rawPayload) { return sendStream(frame(rawPayload)); }

    public boolean sendGroup(int gid, byte[] payload) { return sendFrame(group(gid, payload)); }

    public boolean sendLocal(int id, byte[] value) { return sendFrame(local(id, value)); }

    /** Sends already-framed bytes as they are, cut into ≤ 19-byte packets. */
    public boolean sendStream(byte[] bytes) {
        boolean ok = true;
        for (int i = 0; i < bytes.length && ok; i += 19) {
            ok = sendChunk(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 19)), true);
        }
        idle();
        return ok;
    }

    /** One PERIPH_STREAM packet: data + XOR checksum (wrong on purpose if !goodChecksum), central-seed keystream. */
    public boolean sendChunk(byte[] data, boolean goodChecksum) {
        if (toPhone == null || relay == null || !subscribed.contains(OBDDevice.PERIPH_STREAM_UUID)) return false;
        if (data.length > 19) throw new IllegalArgumentException("at most 19 data bytes per packet");
        byte[] plain = Arrays.copyOf(data, data.length + 1);
        byte sum = 0;
        for (byte b : data) sum ^= b;
        plain[data.length] = (byte) (goodChecksum ? sum : sum ^ 0x55);
        byte[] cipher = new byte[plain.length];
        for (int i = 0; i < plain.length; i++) cipher[i] = (byte) (plain[i] ^ toPhone.next());
        relay.indicate(characteristic(OBDDevice.PERIPH_STREAM_UUID), cipher);
        return true;
    }

    public static byte[] frame(byte[] raw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length + 4);
        out.write(0x5B);
        for (byte b : raw) {
            if (b == 0x5B || b == 0x5C || b == 0x5D) out.write(0x5C);
            out.write(b);
        }
        out.write(0x5D);
        return out.toByteArray();
    }

    /** Bus 0x80 group: {@code 80 LEN GID payload}, LEN = payload length (ParamGroupParser.validateHeader). */
    public static byte[] group(int gid, byte[] payload) {
        if (payload.length > 124) throw new IllegalArgumentException("group payload over 124 bytes");
        byte[] out = new byte[payload.length + 3];
        out[0] = (byte) 0x80; out[1] = (byte) payload.length; out[2] = (byte) gid;
        System.arraycopy(payload, 0, out, 3, payload.length);
        return out;
    }

    /** Bus 0x85 local parameter: {@code 85 ID value}. */
    public static byte[] local(int id, byte[] value) {
        byte[] out = new byte[value.length + 2];
        out[0] = (byte) 0x85; out[1] = (byte) id;
        System.arraycopy(value, 0, out, 2, value.length);
        return out;
    }

    // ---- phone -> dongle ---------------------------------------------------------------------------------

    private void onPhoneWrite(UUID uuid, byte[] value) {
        if (OBDDevice.CENTRAL_SEED_UUID.equals(uuid)) {
            centralSeed = value.clone();
            centralSeedWrites++;
            toPhone = new KeyStream(key, value);
        } else if (OBDDevice.CENTRAL_STREAM_UUID.equals(uuid)) {
            if (fromPhone == null) { badChunks++; return; }
            byte[] plain = new byte[value.length];
            byte sum = 0;
            for (int i = 0; i < value.length; i++) { plain[i] = (byte) (value[i] ^ fromPhone.next()); sum ^= plain[i]; }
            if (plain.length == 0 || sum != 0) { badChunks++; return; }
            for (int i = 0; i < plain.length - 1; i++) receive(plain[i]);
        }
    }

    // Same rules as OBDParser: 5B starts, 5D ends, 5C takes the next byte as data.
    private void receive(byte b) {
        if (escaped) { escaped = false; if (inFrame) frame.write(b); }
        else if (b == 0x5C) escaped = true;
        else if (b == 0x5B) { inFrame = true; frame.reset(); }
        else if (b == 0x5D) {
            if (inFrame) {
                byte[] f = frame.toByteArray();
                written.add(f);
                if (frameListener != null) main.post(() -> dispatch(() -> frameListener.accept(f.clone())));
            }
            inFrame = false;
            frame.reset();
        } else if (inFrame) frame.write(b);
    }

    /** Every frame the phone wrote, unescaped and without brackets, in order. */
    public List<byte[]> written() {
        List<byte[]> out = new ArrayList<>();
        for (byte[] f : written) out.add(f.clone());
        return out;
    }

    public void clearWritten() { written.clear(); taken.clear(); }

    /** Called (posted to the main looper) with each frame the phone writes; may answer with sendFrame. */
    public void setFrameListener(Consumer<byte[]> listener) { frameListener = listener; }

    /** Idles the main looper (10 ms steps) until a frame not returned before matches; null after timeoutMs. */
    public byte[] awaitWritten(Predicate<byte[]> match, long timeoutMs) {
        if (depth > 0) throw new IllegalStateException("awaitWritten cannot wait inside a looper task");
        long end = SystemClock.uptimeMillis() + timeoutMs;
        while (true) {
            idle();
            for (int i = 0; i < written.size(); i++) {
                if (!taken.contains(i) && match.test(written.get(i))) { taken.add(i); return written.get(i).clone(); }
            }
            if (SystemClock.uptimeMillis() >= end) return null;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** The next frame starting with these bytes (e.g. 0x83, 0x00, 0x05, 0x06), waiting up to 2 s of looper time. */
    public byte[] awaitWritten(int... prefix) {
        return awaitWritten(f -> {
            if (f.length < prefix.length) return false;
            for (int i = 0; i < prefix.length; i++) if (f[i] != (byte) prefix[i]) return false;
            return true;
        }, 2000);
    }

    /** A phone command {@code 83 LL LL ID body}: its ID, or -1 for anything else. */
    public static int commandId(byte[] frame) {
        return frame.length >= 4 && frame[0] == (byte) 0x83 ? frame[3] & 0xFF : -1;
    }

    /** The body after the ID of a {@code 83 LL LL ID} command (LL LL bytes, cut to what is there). */
    public static byte[] commandBody(byte[] frame) {
        if (commandId(frame) < 0) return null;
        int len = ((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF);
        return Arrays.copyOfRange(frame, 4, Math.min(frame.length, 4 + len));
    }

    // ---- state for tests ---------------------------------------------------------------------------------

    public BluetoothDevice device() { return device; }
    public BluetoothGatt gatt() { return gatt; }
    public BluetoothGattService service() { return service; }
    public BluetoothGattCharacteristic characteristic(UUID uuid) { return service.getCharacteristic(uuid); }
    public boolean subscribed(UUID characteristic) { return subscribed.contains(characteristic); }
    public byte[] centralSeed() { return centralSeed == null ? null : centralSeed.clone(); }
    public byte[] periphSeed() { return periphSeed == null ? null : periphSeed.clone(); }
    public int centralSeedWrites() { return centralSeedWrites; }
    /** Phone packets dropped: bad checksum, or written before any periph seed. */
    public int badChunks() { return badChunks; }

    // Runnables posted by the stand-in run with depth > 0; idle() is then left to the looper already running them.
    private static int depth;

    private static void dispatch(Runnable r) {
        depth++;
        try { r.run(); } finally { depth--; }
    }

    public static void idle() { if (depth == 0) shadowOf(Looper.getMainLooper()).idle(); }

    // ---- the wrapped gatt callback -------------------------------------------------------------------------

    /** Sees each shadow callback as it happens (the dongle's view), and hands it to the client later on the main looper. */
    private final class Relay extends BluetoothGattCallback {
        private final BluetoothGatt g;
        private final BluetoothGattCallback to;

        Relay(BluetoothGatt g, BluetoothGattCallback to) { this.g = g; this.to = to; }

        private void post(Runnable r) {
            main.post(() -> { if (relay == this && !shadowOf(g).isClosed()) dispatch(r); });
        }

        void indicate(BluetoothGattCharacteristic ch, byte[] value) {
            byte[] v = value.clone();
            post(() -> { ch.setValue(v); to.onCharacteristicChanged(g, ch); });
        }

        @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            post(() -> to.onConnectionStateChange(g, status, newState));
        }

        @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            post(() -> to.onServicesDiscovered(g, status));
        }

        @Override public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value, int status) {
            byte[] v = value.clone();
            post(() -> { ch.setValue(v); to.onCharacteristicRead(g, ch, v, status); });
        }

        @Override public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            byte[] v = ch.getValue() == null ? new byte[0] : ch.getValue().clone();
            post(() -> { ch.setValue(v); to.onCharacteristicRead(g, ch, status); });
        }

        @Override public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && ch.getValue() != null) onPhoneWrite(ch.getUuid(), ch.getValue().clone());
            boolean seed = status == BluetoothGatt.GATT_SUCCESS && OBDDevice.CENTRAL_SEED_UUID.equals(ch.getUuid());
            post(() -> {
                to.onCharacteristicWrite(g, ch, status);
                // The dongle answers a central seed with a periph seed, after the client has taken the write's result.
                if (seed && autoPeriphSeed) indicatePeriphSeed(freshSeed());
            });
        }

        @Override public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && OBDDevice.CLIENT_CONFIG_UUID.equals(d.getUuid())) {
                UUID ch = d.getCharacteristic().getUuid();
                byte[] v = d.getValue();
                if (v != null && v.length > 0 && (v[0] & 0x03) != 0) subscribed.add(ch); else subscribed.remove(ch);
            }
            post(() -> to.onDescriptorWrite(g, d, status));
        }

        @Override public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            post(() -> to.onReadRemoteRssi(g, rssi, status));
        }
    }

    /** OFB keystream: K0 = AES(key, seed), K(n+1) = AES(key, Kn), used byte by byte across packets. */
    private static final class KeyStream {
        private final Cipher aes;
        private byte[] block;
        private int pos;

        KeyStream(byte[] key, byte[] seed) {
            try {
                aes = Cipher.getInstance("AES/ECB/NoPadding");
                aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
                block = aes.doFinal(Arrays.copyOf(seed, 16));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        byte next() {
            if (pos == 16) {
                try { block = aes.doFinal(block); } catch (Exception e) { throw new IllegalStateException(e); }
                pos = 0;
            }
            return block[pos++];
        }
    }
}
