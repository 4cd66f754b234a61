// Stand-in for a BlueBuddy-class Bluetooth LE device (no such device is reachable here). It is
// reached over the Android BLE stack as Robolectric models it (see BuddyRadio in src/test/java):
// it advertises, offers its GATT services and answers the command bytes written to it. It holds
// what a run gives it (owner fields, settings, password, clock, logs with samples, battery) and
// every reply is built from that state.
package stubbuddy;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Emulates the device side of a Bluetooth LE session. connect() wraps the central's callback, so
 * that each write is first passed through received() to core() or logs(), and the reply is stored
 * per characteristic in responses. That reply is then put back into the characteristic before the
 * central's onCharacteristicWrite runs. Every event and notification is posted 10 ms later on the
 * main looper and dropped if the Link is closed by then; streamed data also needs the stream CCCD
 * to have been enabled. services() builds the GATT table once, so later changes to
 * batteryHundredths or deviceInfo do not show in it. Counts and samples are little-endian, while
 * clock values and dates are big-endian (int32/put32).
 */
public class BlueBuddyStandIn {
    /** Tells whether the central still holds the GATT connection. */
    public interface Link {
        boolean isOpen();
    }

    /** One log in the device's memory: its date and samples of {depth, value}. */
    public static class Log {
        public final long date;
        public final int[][] samples;
        public boolean enabled = true;

        public Log(long secondsSince2000, int[][] samples) {
            this.date = secondsSince2000;
            this.samples = samples;
        }
    }

    static final UUID BATTERY = uuid("3010"), STREAM = uuid("ff25"), CORE = uuid("ff26"),
            LOGS = uuid("ff28"), CCCD = uuid("2902"), DEVICE_INFO = uuid("180a");
    static final Charset ASCII = Charset.forName("US-ASCII");

    public final String address;
    public final String name;
    public int batteryHundredths = 280;
    public int rssi = -60;
    public final Map<Integer, String> deviceInfo = new HashMap<Integer, String>();
    public final byte[][] fields = new byte[30][];
    public final Map<Integer, Integer> settings = new HashMap<Integer, Integer>();
    public final List<Log> logs = new ArrayList<Log>();
    /** {depth, value} pairs the sensors report, one a second while the monitor runs. */
    public final List<int[]> waterSamples = new ArrayList<int[]>();
    public byte[] password;
    public long activationSeconds;
    public int memoryFlashes;

    private long clockSeconds;
    private long clockSetAt = System.currentTimeMillis();
    private final UUID serviceUuid;
    private final Set<UUID> notifying = new HashSet<UUID>();
    private final Map<UUID, byte[]> responses = new HashMap<UUID, byte[]>();
    private final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
    protected final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback central;
    private Link link;
    private boolean sampling;

    public BlueBuddyStandIn(String address, String name) {
        this(address, name, "ff18");
    }

    protected BlueBuddyStandIn(String address, String name, String service) {
        this.address = address;
        this.name = name;
        this.serviceUuid = uuid(service);
        setClock(0);
        deviceInfo.put(0x2a29, "Stand-in Devices");
        deviceInfo.put(0x2a24, name);
        deviceInfo.put(0x2a25, "SN0001");
        deviceInfo.put(0x2a26, "FW 20140101");
        deviceInfo.put(0x2a27, "HW 2");
        deviceInfo.put(0x2a28, "SW 3");
        deviceInfo.put(0xff29, "012345678905");
    }

    static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    public void setField(int id, String text) {
        fields[id] = text.getBytes(ASCII);
    }

    public String field(int id) {
        return fields[id] == null ? "" : new String(fields[id], ASCII);
    }

    public void setPassword(String text) {
        password = text == null ? null : Arrays.copyOf(text.getBytes(ASCII), 6);
    }

    /** Sets the device clock, kept as the device keeps it: seconds since 2000. */
    public void setClock(long secondsSince2000) {
        clockSeconds = secondsSince2000;
        clockSetAt = System.currentTimeMillis();
    }

    public long clock() {
        return clockSeconds + (System.currentTimeMillis() - clockSetAt) / 1000;
    }

    /** Advertising data: the complete local name and the manufacturer data block, if any. */
    public byte[] advertisement(byte[] manufacturerData) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] n = name.getBytes(ASCII);
        out.write(n.length + 1);
        out.write(0x09);
        out.write(n, 0, n.length);
        if (manufacturerData != null) {
            out.write(manufacturerData.length + 3);
            out.write(0xff);
            out.write(0x13);
            out.write(0x03);
            out.write(manufacturerData, 0, manufacturerData.length);
        }
        return out.toByteArray();
    }

    /** The GATT table: the device's own service and the Device Information service. */
    public synchronized List<BluetoothGattService> services() {
        if (services.isEmpty()) {
            BluetoothGattService main = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            int rw = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
            main.addCharacteristic(characteristic(BATTERY, BluetoothGattCharacteristic.PROPERTY_READ,
                    new byte[] {(byte) batteryHundredths, (byte) (batteryHundredths >> 8)}));
            BluetoothGattCharacteristic stream = characteristic(STREAM,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[0]);
            stream.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            main.addCharacteristic(stream);
            main.addCharacteristic(characteristic(CORE, rw, new byte[0]));
            main.addCharacteristic(characteristic(LOGS, rw, new byte[0]));
            BluetoothGattService info = new BluetoothGattService(DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (Map.Entry<Integer, String> e : deviceInfo.entrySet()) {
                info.addCharacteristic(characteristic(uuid(String.format("%04x", e.getKey())),
                        BluetoothGattCharacteristic.PROPERTY_READ, e.getValue().getBytes(ASCII)));
            }
            services.add(main);
            services.add(info);
        }
        return services;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.setValue(value);
        return c;
    }

    /**
     * Joins the central's callback: the returned callback sees each GATT event before the central
     * does, so written commands are answered before the central reads the reply.
     */
    public BluetoothGattCallback connect(final BluetoothGattCallback central, final Link link) {
        this.central = central;
        this.link = link;
        notifying.clear();
        return new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(final BluetoothGatt g, final int status, final int state) {
                gatt = g;
                deliver(link, () -> central.onConnectionStateChange(g, status, state));
            }
            @Override public void onServicesDiscovered(final BluetoothGatt g, final int status) {
                deliver(link, () -> central.onServicesDiscovered(g, status));
            }
            @Override public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
                deliver(link, () -> central.onCharacteristicRead(g, c, status));
            }
            @Override public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic c, final byte[] v, final int status) {
                deliver(link, () -> central.onCharacteristicRead(g, c, v, status));
            }
            @Override public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
                received(c.getUuid(), c.getValue());
                // The characteristic reads back the device's last response, not the command.
                c.setValue(response(c.getUuid()));
                deliver(link, () -> central.onCharacteristicWrite(g, c, status));
            }
            @Override public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
                if (d.getUuid().equals(CCCD)) {
                    if (d.getValue() != null && d.getValue().length > 0 && d.getValue()[0] != 0) {
                        notifying.add(d.getCharacteristic().getUuid());
                    } else {
                        notifying.remove(d.getCharacteristic().getUuid());
                    }
                }
                deliver(link, () -> central.onDescriptorWrite(g, d, status));
            }
            @Override public void onDescriptorRead(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
                deliver(link, () -> central.onDescriptorRead(g, d, status));
            }
            @Override public void onDescriptorRead(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status, final byte[] v) {
                deliver(link, () -> central.onDescriptorRead(g, d, status, v));
            }
            @Override public void onReadRemoteRssi(final BluetoothGatt g, final int value, final int status) {
                deliver(link, () -> central.onReadRemoteRssi(g, value, status));
            }
            @Override public void onReliableWriteCompleted(final BluetoothGatt g, final int status) {
                deliver(link, () -> central.onReliableWriteCompleted(g, status));
            }
        };
    }

    /** Events reach the central a moment later, as over the air, and only while it holds the link. */
    private void deliver(final Link link, final Runnable event) {
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (link.isOpen()) {
                    event.run();
                }
            }
        }, 10);
    }

    private byte[] response(UUID uuid) {
        byte[] r = responses.get(uuid);
        return r != null ? r : new byte[0];
    }

    protected void respond(UUID uuid, byte[] value) {
        responses.put(uuid, value);
    }

    /** Sends a notification on the stream characteristic, if the central enabled them. */
    protected void notifyStream(byte[] value) {
        if (gatt == null || link == null || !link.isOpen() || !notifying.contains(STREAM)) {
            return;
        }
        final BluetoothGattCharacteristic c = gatt.getService(serviceUuid).getCharacteristic(STREAM);
        final byte[] sent = value;
        deliver(link, () -> {
            c.setValue(sent);
            central.onCharacteristicChanged(gatt, c, sent);
        });
    }

    protected void received(UUID uuid, byte[] command) {
        if (command == null || command.length == 0) {
            return;
        }
        if (uuid.equals(CORE)) {
            core(command);
        } else if (uuid.equals(LOGS)) {
            logs(command);
        }
    }

    private void core(byte[] c) {
        int type = c[0] & 0xff;
        switch (type) {
            case 0x04: case 0x05: case 0x0e:
                if (c[1] == 0) {
                    respond(CORE, new byte[] {c[0], (byte) setting(type)});
                } else {
                    settings.put(type, type == 0x0e ? 1 : c[2] & 0xff);
                }
                break;
            case 0x07: case 0x08:
                if (c[1] == 0) {
                    int v = setting(type);
                    respond(CORE, new byte[] {c[0], (byte) v, (byte) (v >> 8)});
                } else {
                    settings.put(type, (c[2] & 0xff) | (c[3] & 0xff) << 8);
                }
                break;
            case 0x0a:
                respond(CORE, withSeconds(0x0a, clock()));
                break;
            case 0x0b:
                setClock(int32(c, 3));
                break;
            case 0x21:
                respond(CORE, withSeconds(0x21, activationSeconds));
                break;
            case 0x0c: {
                byte[] r = new byte[20];
                Arrays.fill(r, (byte) 0xff);
                r[0] = 0x0c;
                r[1] = c[1];
                byte[] text = fields[c[1]];
                if (text != null) {
                    System.arraycopy(text, 0, r, 2, Math.min(18, text.length));
                }
                respond(CORE, r);
                break;
            }
            case 0x0d: {
                int end = 2;
                while (end < c.length && c[end] != (byte) 0xff) {
                    end++;
                }
                fields[c[1]] = Arrays.copyOfRange(c, 2, end);
                break;
            }
            case 0x22:
                passwordCommand(c[1], Arrays.copyOfRange(c, 2, 8));
                break;
            case 0x20:
                sampling = c[1] == 2;
                if (sampling) {
                    handler.postDelayed(sampleTask, 1000);
                }
                break;
            case 0x18:
                if (c.length == 4 && c[1] == 0x47 && c[2] == 0x10 && c[3] == 0x05) {
                    flashMemory();
                }
                break;
            default:
                break;
        }
    }

    private int setting(int type) {
        Integer v = settings.get(type);
        return v != null ? v : 0;
    }

    private void passwordCommand(int mode, byte[] given) {
        boolean matches = password != null && Arrays.equals(password, given);
        switch (mode) {
            case 0: // set
                password = given;
                break;
            case 1: // clear
                if (matches) password = null;
                break;
            case 2: // verify
                respond(CORE, new byte[] {0x22, (byte) (matches ? 1 : 0)});
                break;
            case 3: // lock with a new password: always allowed, so it answers 0 (no error)
                password = given;
                respond(CORE, new byte[] {0x22, 0});
                break;
            default:
                break;
        }
    }

    /** Erases the log memory and the owner fields; the serial number (last field) stays. */
    private void flashMemory() {
        memoryFlashes++;
        logs.clear();
        Arrays.fill(fields, 0, fields.length - 1, null);
    }

    private final Runnable sampleTask = new Runnable() {
        @Override public void run() {
            if (sampling && !waterSamples.isEmpty()) {
                int[] s = waterSamples.remove(0);
                notifyStream(new byte[] {2, (byte) s[0], (byte) (s[0] >> 8), (byte) s[1], (byte) (s[1] >> 8)});
                handler.postDelayed(this, 1000);
            }
        }
    };

    private void logs(byte[] c) {
        switch (c[0]) {
            case 0x01: { // logs newer than a date: total, first new index (1-based), last index
                long since = int32(c, 1);
                int first = logs.size() + 1;
                for (int i = logs.size(); i > 0 && logs.get(i - 1).date > since; i--) {
                    first = i;
                }
                respond(LOGS, new byte[] {1, lo(logs.size()), hi(logs.size()), lo(first), hi(first),
                        lo(logs.size()), hi(logs.size())});
                break;
            }
            case 0x02: { // header of log id (1-based): flags, log number, date, dive time, sample count
                int id = u16(c, 1);
                byte[] r = new byte[12];
                r[0] = 2;
                if (id >= 1 && id <= logs.size()) {
                    Log log = logs.get(id - 1);
                    r[1] = (byte) (log.enabled ? 1 : 0);
                    put16(r, 2, id);
                    put32(r, 4, log.date);
                    put16(r, 8, log.samples.length); // one sequence step a sample
                    put16(r, 10, log.samples.length);
                }
                respond(LOGS, r);
                break;
            }
            case 0x15: { // raw header block of memory slot id (0-based); erased slots read 0xFF
                int slot = u16(c, 1);
                byte[] r = new byte[10];
                Arrays.fill(r, (byte) 0xff);
                r[0] = 0x15;
                if (slot < logs.size()) {
                    Log log = logs.get(slot);
                    r[1] = (byte) (log.enabled ? 1 : 0);
                    put16(r, 2, start(slot));
                    put32(r, 4, log.date);
                    put16(r, 8, log.samples.length);
                }
                respond(LOGS, r);
                break;
            }
            case 0x0f: { // download the log of this number (1-based)
                int id = u16(c, 2);
                if (c[1] == 1 && id >= 1 && id <= logs.size()) {
                    sendRecords(logs.get(id - 1).samples);
                }
                break;
            }
            default:
                break;
        }
    }

    private int start(int index) {
        int address = 0;
        for (int i = 0; i < index; i++) {
            address += logs.get(i).samples.length;
        }
        return address;
    }

    /** Records go out three to a notification: sequence, depth, value. */
    private void sendRecords(int[][] samples) {
        for (int i = 0; i < samples.length; i += 3) {
            int n = Math.min(3, samples.length - i);
            final byte[] r = new byte[1 + 6 * n];
            r[0] = 7;
            for (int k = 0; k < n; k++) {
                put16(r, 1 + 6 * k, i + k);
                put16(r, 3 + 6 * k, samples[i + k][0]);
                put16(r, 5 + 6 * k, samples[i + k][1]);
            }
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    notifyStream(r);
                }
            }, 50 * (i / 3 + 1));
        }
    }

    static byte lo(int v) { return (byte) v; }
    static byte hi(int v) { return (byte) (v >> 8); }
    static int u16(byte[] b, int i) { return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8; }
    public static void put16(byte[] b, int i, int v) { b[i] = lo(v); b[i + 1] = hi(v); }
    static long int32(byte[] b, int i) {
        return (long) (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
    }
    static void put32(byte[] b, int i, long v) {
        b[i] = (byte) (v >> 24); b[i + 1] = (byte) (v >> 16); b[i + 2] = (byte) (v >> 8); b[i + 3] = (byte) v;
    }
    private static byte[] withSeconds(int type, long seconds) {
        byte[] r = new byte[5];
        r[0] = (byte) type;
        put32(r, 1, seconds);
        return r;
    }
}
