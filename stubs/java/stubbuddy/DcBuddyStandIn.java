// Stand-in for a DCbuddy bridge with a dive computer on its cable (neither is reachable here).
// Besides the core commands of BlueBuddyStandIn it serves the bridge's port (FF28) and buffer
// notifications (FF25). The dive computer behind it holds the memory image a run gives it and
// answers a memory read message "05 hi lo len xor" with "05 hi lo len data xor".
package stubbuddy;

import java.util.Arrays;

public class DcBuddyStandIn extends BlueBuddyStandIn {
    public byte[] memory = new byte[0];
    public final byte[] config = new byte[12];
    private byte[] pending;

    public DcBuddyStandIn(String address) {
        super(address, "GalreLin-DCbuddy", "ff1f");
    }

    /** Link mode is the config's last byte; 0 leaves the link off. */
    public boolean linkActive() {
        return config[11] != 0;
    }

    @Override
    protected void received(java.util.UUID uuid, byte[] c) {
        if (!uuid.equals(LOGS) || c == null || c.length == 0) {
            super.received(uuid, c);
            return;
        }
        switch (c[0]) {
            case 0x30:
                System.arraycopy(c, 0, config, 0, Math.min(12, c.length));
                byte[] state = new byte[12];
                state[0] = 0x31;
                state[1] = (byte) (linkActive() ? 1 : 0);
                System.arraycopy(config, 2, state, 2, 10);
                respond(LOGS, state);
                break;
            case 0x32: {
                byte[] answer = diveComputer(Arrays.copyOfRange(c, 1, c.length));
                if (linkActive()) {
                    announce(answer, true);
                } else {
                    // Read back by the central: the count, and the answer itself when it fits.
                    byte[] r = new byte[3 + (answer.length <= 17 ? answer.length : 0)];
                    r[0] = 0x33;
                    put16(r, 1, answer.length);
                    System.arraycopy(answer, 0, r, 3, r.length - 3);
                    respond(LOGS, r);
                    pending = answer;
                }
                break;
            }
            case 0x34:
                if (pending != null) {
                    sendBuffer(pending);
                }
                break;
            case 0x36: {
                int pageSize = c[1] & 0xff;
                announce(read(u16(c, 2) * pageSize, pageSize * u16(c, 4)), linkActive());
                break;
            }
            default:
                break;
        }
    }

    byte[] read(int address, int length) {
        byte[] data = new byte[length];
        Arrays.fill(data, (byte) 0xff);
        if (address < memory.length) {
            System.arraycopy(memory, address, data, 0, Math.min(length, memory.length - address));
        }
        return data;
    }

    protected byte[] diveComputer(byte[] message) {
        if (message.length == 5 && message[0] == 0x05 && xor(message, 4) == message[4]) {
            int length = message[3] & 0xff;
            byte[] r = new byte[5 + length];
            System.arraycopy(message, 0, r, 0, 4);
            System.arraycopy(read((message[1] & 0xff) << 8 | (message[2] & 0xff), length), 0, r, 4, length);
            r[r.length - 1] = xor(r, r.length - 1);
            return r;
        }
        return new byte[0];
    }

    static byte xor(byte[] b, int length) {
        byte x = 0;
        for (int i = 0; i < length; i++) x ^= b[i];
        return x;
    }

    /** "09 error size", then the data at once on an active link, or on request (34) otherwise. */
    private void announce(byte[] data, boolean send) {
        pending = data;
        byte[] size = {0x09, 0, 0, 0};
        put16(size, 2, data.length);
        notifyStream(size);
        if (send) {
            sendBuffer(data);
        }
    }

    /** Data goes out 18 bytes to a notification, "08 seq chunk". */
    private void sendBuffer(byte[] data) {
        pending = null;
        for (int i = 0; i * 18 < data.length; i++) {
            final byte[] chunk = new byte[2 + Math.min(18, data.length - i * 18)];
            chunk[0] = 0x08;
            chunk[1] = (byte) i;
            System.arraycopy(data, i * 18, chunk, 2, chunk.length - 2);
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    notifyStream(chunk);
                }
            }, 20 * (i + 1));
        }
    }
}
