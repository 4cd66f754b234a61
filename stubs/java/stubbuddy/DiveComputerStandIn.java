// Stand-in for the serial dive computers behind a DCbuddy bridge (none is reachable here). On top
// of DcBuddyStandIn (the bridge, its memory reads and its paged reads of the memory image) it
// answers each family's own messages, built from the state a run gives it: the memory image, the
// model byte and identification, and for the older Suunto family its logs, newest first.
package stubbuddy;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DiveComputerStandIn extends DcBuddyStandIn {
    public enum Family { SuuntoNew, SuuntoOld, Oceanic, Veo250, MaresPuck, MaresPuck2, AltMaresPuck }

    public final Family family;
    /** The model byte a Suunto reports in its identification. */
    public int model;
    /** The 16 identification bytes an Oceanic-family or Veo 250 computer answers (the alternate Puck its first 8). */
    public byte[] ident = new byte[16];
    /** The logs an older Suunto hands out one by one, newest first. */
    public final List<byte[]> logs = new ArrayList<byte[]>();
    private int nextLog;

    public DiveComputerStandIn(String address, Family family) {
        super(address);
        this.family = family;
    }

    @Override
    protected byte[] diveComputer(byte[] m) {
        byte[] answer = answer(m);
        return answer != null ? answer : super.diveComputer(m);
    }

    /** The computer's answer to one message, or null for a message the bridge itself answers. */
    private byte[] answer(byte[] m) {
        switch (family) {
            case SuuntoNew:
                if (m.length == 4 && m[0] == 0x0f && xor(m, 3) == m[3]) {
                    // Only the model byte can be set here; the three bytes after it are always 1,
                    // 2 and 3, and the last byte is the checksum. A real computer of this family
                    // reports its own values in those three bytes.
                    byte[] id = {0x0f, 0, 0, (byte) model, 1, 2, 3, 0};
                    return withXor(id);
                }
                if (m.length == 7 && m[0] == 0x05 && m[2] == 0x03 && xor(m, 6) == m[6]) {
                    int address = (m[3] & 0xff) << 8 | (m[4] & 0xff), length = m[5] & 0xff;
                    byte[] r = new byte[7 + length];
                    System.arraycopy(m, 0, r, 0, 6);
                    System.arraycopy(read(address, length), 0, r, 6, length);
                    return withXor(r);
                }
                return null;
            case SuuntoOld:
                if (m.length == 3 && (m[0] == 0x08 || m[0] == 0x09) && m[1] == (byte) 0xa5) {
                    nextLog = m[0] == 0x08 ? 0 : nextLog;
                    if (nextLog >= logs.size()) {
                        return withXor(new byte[] {m[0], (byte) 0xa5, 0});
                    }
                    // the log goes out in checksummed blocks of at most 32 bytes
                    byte[] log = logs.get(nextLog++);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    for (int i = 0; i < log.length; i += 32) {
                        int n = Math.min(32, log.length - i);
                        byte[] block = new byte[n + 3];
                        block[0] = m[0];
                        block[1] = (byte) n;
                        System.arraycopy(log, i, block, 2, n);
                        withXor(block);
                        out.write(block, 0, block.length);
                    }
                    return out.toByteArray();
                }
                return null;
            case Oceanic:
                if (m.length == 2 && (m[0] & 0xff) == 0x84 && m[1] == 0) {
                    return acked(ident, 18);
                }
                return null;
            case Veo250:
                if (m.length == 2 && (m[0] & 0xff) == 0x90 && m[1] == 0) {
                    return acked(ident, 19);
                }
                if (m.length == 5 && m[0] == 0x20) {
                    // pages first to last, each 16 bytes and their sum
                    int first = u16(m, 1), last = u16(m, 3);
                    byte[] r = new byte[1 + 17 * (last - first + 1)];
                    r[0] = 0x5a;
                    for (int page = first; page <= last; page++) {
                        int at = 1 + 17 * (page - first);
                        System.arraycopy(read(page * 16, 16), 0, r, at, 16);
                        for (int i = 0; i < 16; i++) r[at + 16] += r[at + i];
                    }
                    return r;
                }
                return null;
            case MaresPuck: {
                // "<51" address (hex, low byte first) "20" sum ">", answered "<" 32 bytes in hex, sum ">"
                String text = new String(m, ASCII);
                if (m.length == 12 && text.startsWith("<51") && text.endsWith(">")
                        && sum(m, 1, 9) == Integer.parseInt(text.substring(9, 11), 16)) {
                    int address = Integer.parseInt(text.substring(5, 7) + text.substring(3, 5), 16);
                    StringBuilder hex = new StringBuilder();
                    for (byte b : read(address, 32)) hex.append(String.format("%02X", b & 0xff));
                    byte[] digits = hex.toString().getBytes(ASCII);
                    return ("<" + hex + String.format("%02X", sum(digits, 0, digits.length)) + ">").getBytes(ASCII);
                }
                return null;
            }
            case MaresPuck2:
                if (m.length == 2 && (m[0] & 0xff) == 0xc2 && m[1] == 0x67) {
                    // In this stub the identification is all zeros between its framing bytes,
                    // whereas a real computer of this family fills it with its own identification
                    // data.
                    byte[] r = new byte[143];
                    r[0] = (byte) 0xea; r[1] = (byte) 0xaa; r[142] = (byte) 0xea;
                    return r;
                }
                if (m.length == 10 && (m[0] & 0xff) == 0xe7 && m[1] == 0x42) {
                    int address = (int) (u16(m, 2) | (long) u16(m, 4) << 16), length = u16(m, 6);
                    byte[] r = new byte[length + 3];
                    r[0] = (byte) 0xea; r[1] = (byte) 0xaa; r[r.length - 1] = (byte) 0xea;
                    System.arraycopy(read(address, length), 0, r, 2, length);
                    return r;
                }
                return null;
            case AltMaresPuck:
                if (m.length == 2 && (m[0] & 0xff) == 0x88 && m[1] == 0) {
                    return acked(Arrays.copyOf(ident, 8), 10);
                }
                if (m.length == 3 && m[0] == 0x34) {
                    // one 16-byte page, its number high byte first
                    return acked(read(((m[1] & 0xff) << 8 | (m[2] & 0xff)) * 16, 16), 18);
                }
                return null;
            default:
                return null;
        }
    }

    /** "5A", the data and their sum, then zeros up to the length. */
    private static byte[] acked(byte[] data, int length) {
        byte[] r = new byte[length];
        r[0] = 0x5a;
        System.arraycopy(data, 0, r, 1, data.length);
        r[1 + data.length] = (byte) sum(data, 0, data.length);
        return r;
    }

    private static int sum(byte[] b, int from, int to) {
        int s = 0;
        for (int i = from; i < to; i++) s += b[i];
        return s & 0xff;
    }

    private static byte[] withXor(byte[] b) {
        b[b.length - 1] = xor(b, b.length - 1);
        return b;
    }
}
