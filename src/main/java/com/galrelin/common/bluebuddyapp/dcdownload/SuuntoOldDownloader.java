/*
 * Downloads logs with a simpler protocol. It first reads a 0x71-byte device header in chunks, then
 * asks for the first log and afterwards for each next log. It stops when the device answers with a
 * 3-byte end marker, a log that is too short, or a log whose timestamp matches the latest stored
 * fingerprint. processLog sends the profile and the first read; onFullPacketRead checks XOR
 * checksums, collects data and switches state; hasMorePackets builds the next request from that
 * state. Every outgoing command gets its checksum in the last byte and is sent 200 ms later
 * through handler2.
 */
package com.galrelin.common.bluebuddyapp.dcdownload;

import android.os.Handler;
import android.util.Log;

import com.galrelin.common.bluebuddy.communication.dcbuddy.DcBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.communication.dcbuddy.DeviceProfile;
import com.galrelin.common.bluebuddyapp.decoder.TrailerLogParser;
import com.galrelin.common.bluebuddyapp.log.FingerprintManager;
import com.galrelin.common.bluebuddyapp.log.FingerprintRecord;
import com.galrelin.common.util.DateTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class SuuntoOldDownloader extends DcBuddyDownloader {
    private enum OldDownloadState {
        DeviceHeader,
        FirstLog,
        NextLog
    }

    /**
     * Bytes of the device header received so far; its low byte is also the address of the next
     * header read.
     */
    private int headerOffset;
    /**
     * Starts as the value at header offset 0x22, drops by one for each log passed on, and is
     * reported as LogRecord.size.
     */
    private int logsRemaining;
    private int logAddress;

    private FingerprintManager diveLogIndex;

    private byte[] deviceHeader;
    private byte[] logData;
    private byte[] logHeaderBytes;

    private String fingerprint;
    private FingerprintRecord logEntry;

    private OldDownloadState state;

    // Optional override for the device profile sent before the download starts
    private DeviceProfile deviceType;

    /**
     * Timestamp of the log most recently parsed by processLogEntries.
     */
    private DateTime logRecord;

    /**
     * Header byte 0x24, used in the stored-log lookup and sent as DownloadPacket.state.
     */
    private byte logType;

    private boolean finished;

    /**
     * Created on the constructing thread, so delayed sends run on that thread's Looper.
     */
    private Handler handler2 = new Handler();

    protected SuuntoOldDownloader(final DcBuddyCommunicationManager communicationManager) {
        super(communicationManager);
    }

    /**
     * Bytes 0x26 to 0x29 form the hex fingerprint string that getDescription returns; the
     * stored-log lookup passes 2 together with logType.
     */
    private void parseDeviceHeader() {
        fingerprint = String.format("%02X%02X%02X%02X", deviceHeader[0x26], deviceHeader[0x27], deviceHeader[0x28], deviceHeader[0x29]);
        logType = deviceHeader[0x24];
        if (diveLogIndex != null) {
            logEntry = diveLogIndex.findLatestByDevice(2, logType, fingerprint);
        }
        logAddress = TrailerLogParser.readUnsignedShort(deviceHeader, 0x22);
        logsRemaining = logAddress;
    }

    /**
     * Reads the 5 bytes that start 14 bytes before the end of logData as minute, hour, day, month
     * and two-digit year, then reports them. Unless they match the stored fingerprint, the log is
     * passed on. Returns true only when a log was passed on, and false for a log under 14 bytes or
     * a known log; the caller then ends the download.
     */
    private boolean processLogEntries() {
        int boundEnd = logData.length - 14;
        if (boundEnd < 0) {
            return false;
        }

        logHeaderBytes = new byte[5];
        System.arraycopy(logData, boundEnd, logHeaderBytes, 0, 5);

        logRecord = new DateTime();

        int yr = TrailerLogParser.readUnsignedByte(logHeaderBytes, 4);

        // Two-digit years above 90 go into the 1900s and the rest into the 2000s: 95 gives 1995, 5
        // gives 2005, and 90 gives 2090.
        if (yr > 90) {
            logRecord.setField(Calendar.YEAR, 1900 + yr);
        } else {
            logRecord.setField(Calendar.YEAR, 2000 + yr);
        }

        logRecord.setField(Calendar.MONTH, TrailerLogParser.readUnsignedByte(logHeaderBytes, 3) - 1);
        logRecord.setField(Calendar.DAY_OF_MONTH, TrailerLogParser.readUnsignedByte(logHeaderBytes, 2));
        logRecord.setField(Calendar.HOUR_OF_DAY, TrailerLogParser.readUnsignedByte(logHeaderBytes, 1));
        logRecord.setField(Calendar.MINUTE, TrailerLogParser.readUnsignedByte(logHeaderBytes, 0));
        // No seconds are stored, so they are set to 0.
        logRecord.setField(Calendar.SECOND, 0);

        LogRecord rec = new LogRecord();
        rec.address = 0;
        rec.end = logData.length;
        rec.size = logsRemaining;
        rec.header = logHeaderBytes;
        rec.entry = logRecord;

        notifyInfo(rec);

        if (logEntry != null && Arrays.equals(logHeaderBytes, logEntry.fingerprint)) {
            // We've hit a log we already have
            finished = true;
        } else {
            DownloadPacket pkt = new DownloadPacket();
            pkt.data = logData;
            pkt.logRecord = rec;
            pkt.state = logType;
            pkt.type = 2;

            notifyResult(pkt);

            logsRemaining--;
            return true;
        }

        return false;
    }

    /**
     * Returns the number of payload bytes taken, where 0 means nothing was accepted.
     */
    @Override
    protected int onFullPacketRead(final byte[] inputBytes) {
        int bytesConsumed = 0;

        switch (state) {
            case DeviceHeader:
                Log.d("DcBuddySuunOldDownload", "  Handling packet in state " + state.toString());

                if (verifyChecksum(inputBytes, 0, inputBytes.length)) {
                    // The payload sits between a 4-byte prefix and the checksum and is clipped to
                    // the space left in the 0x71-byte header. Reaching 0x71 bytes moves on to the
                    // first log.
                    int bytesToCopy = Math.min(inputBytes.length - 5, deviceHeader.length - headerOffset);

                    System.arraycopy(inputBytes, 4, deviceHeader, headerOffset, bytesToCopy);
                    headerOffset += bytesToCopy;

                    if (headerOffset >= 0x71) {
                        parseDeviceHeader();
                        state = OldDownloadState.FirstLog;
                    }

                    bytesConsumed = bytesToCopy;
                }

                break;
            case FirstLog:
            case NextLog:
                Log.d("DcBuddySuunOldDownload", "  Handling packet in state " + state.toString());

                // A 3-byte reply with a valid checksum is the end marker, meaning no more logs.
                if (inputBytes.length == 3 && verifyChecksum(inputBytes, 0, 3)) {
                    finished = true;
                    state = OldDownloadState.NextLog;
                    bytesConsumed = 3;
                } else {
                    // Otherwise the reply is a run of blocks, each made of a byte, a length, that
                    // many data bytes and a checksum over the whole block. One block therefore
                    // spans length+3 bytes; for example, length 32 puts the next block 35 bytes
                    // on.
                    List<byte[]> blocks = new ArrayList<byte[]>();
                    int blockOffset = 0;
                    int size = 0;

                    do {
                        if (inputBytes.length <= blockOffset + 1) {
                            return bytesConsumed;
                        }

                        int length = inputBytes[blockOffset + 1];

                        // The length byte is signed, so values above 0x7F read as negative and are
                        // rejected, as is anything over 32. Any bad or cut-off block drops the
                        // whole reply and returns 0.
                        if (length > 32 || length < 0 || inputBytes.length < blockOffset + length + 3 ||
                                !verifyChecksum(inputBytes, blockOffset, length + 3)) {
                            // Incomplete or invalid block; stop here
                            return bytesConsumed;
                        }

                        byte[] b = new byte[length];
                        System.arraycopy(inputBytes, blockOffset + 2, b, 0, length);
                        blocks.add(b);
                        size += length;

                        blockOffset += length + 3;
                    } while (blockOffset < inputBytes.length);

                    // Block payloads are joined in order into logData, without their length or
                    // checksum bytes.
                    logData = new byte[size];
                    int dst = 0;
                    for (int i = 0; i < blocks.size(); ++i) {
                        System.arraycopy(blocks.get(i), 0, logData, dst, blocks.get(i).length);
                        dst += blocks.get(i).length;
                    }

                    if (!processLogEntries()) {
                        finished = true;
                    }
                    // After the first log, every request asks for the next one.
                    state = OldDownloadState.NextLog;
                    bytesConsumed = logData.length;
                }

                break;
            default:
                break;
        }

        return bytesConsumed;
    }

    /**
     * Code 4 is handled here: during the header read it is reported as an error, and later it
     * moves FirstLog on to NextLog and sends the next request through hasMorePackets. Other codes
     * go to the base class.
     */
    @Override
    protected void retry(int transCode) {
        if (transCode == 4) {
            if (state == OldDownloadState.DeviceHeader) {
                reportError("Device header too long.");
            } else {
                if (state == OldDownloadState.FirstLog) {
                    state = OldDownloadState.NextLog;
                }

                hasMorePackets();
            }
        } else {
            super.retry(transCode);
        }
    }

    /**
     * Resets the header buffer and state, sends the profile, then the first header read. The
     * override from setDeviceType wins; otherwise the fallback profile is stored in deviceType and
     * kept for later downloads.
     */
    @Override
    public void processLog(FingerprintManager fingerprintManager) {
        diveLogIndex = fingerprintManager;
        this.state = OldDownloadState.DeviceHeader;
        deviceHeader = new byte[0x71];
        headerOffset = 0;
        finished = false;

        // Fall back to the Zoop profile when no override was set
        if (deviceType == null) {
            deviceType = DeviceProfile.profileFor(DeviceProfile.DiveComputerModel.SuuntoZoop);
        }

        sendCommand(deviceType);

        // Command 0x05, 0x00, address low byte 0, 0x20 and a checksum slot, the same layout that
        // hasMorePackets uses for header reads.
        sendBytes((byte) 0x05, (byte) 0x00, (byte) 0x00, (byte) 0x20, (byte) 0x00);
    }

    /**
     * Sends the request that fits the state and returns false once NextLog is finished. Header
     * reads use headerOffset masked to one byte, which covers the 0x71 bytes read; FirstLog sends
     * command 0x08 and NextLog sends 0x09.
     */
    @Override
    protected boolean hasMorePackets() {
        boolean ret = true;

        switch (state) {
            case DeviceHeader:
                sendBytes((byte) 0x05, (byte) 0x00, (byte) (headerOffset & 0xFF), (byte) 0x20, (byte) 0x00);
                break;
            case FirstLog:
                sendBytes((byte) 0x08, (byte) 0xA5, (byte) 0x00);
                break;
            case NextLog:
                if (!finished) {
                    sendBytes((byte) 0x09, (byte) 0xA5, (byte) 0x00);
                } else {
                    ret = false;
                }
                break;
            default:
                ret = false;
                break;
        }

        return ret;
    }

    /**
     * Checks one block inside a larger array: XORs len-1 bytes from offset and compares the result
     * with the byte at offset+len-1. The whole-packet check passes offset 0 and the full length.
     */
    protected boolean verifyChecksum(final byte[] inputBytes, final int offset, final int len) {
        Log.d("DcBuddySuunOldDownload", "  Verifying checksum");
        byte checksum = 0;

        for (int o = 0; o < len - 1; o++)
        {
            checksum ^= inputBytes[o + offset];
        }

        if (checksum != inputBytes[offset + len - 1])
        {
            Log.w("DcBuddySuunOldDownload", "Suunto Protocol: Checksum does not match");
            Log.w("DcBuddySuunOldDownload", String.format("  Computed: %02x", checksum));
            Log.w("DcBuddySuunOldDownload", String.format("  Actual:   %02x", inputBytes[offset + len - 1]));

            return false;
        }

        Log.d("DcBuddySuunOldDownload", "  Checksum passed");
        return true;
    }

    @Override
    public String getDescription()
    {   return fingerprint; }

    public void setDeviceType(DeviceProfile override) {
        deviceType = override;
    }

    /**
     * Writes the checksum into the last byte in place, then posts the send to handler2 with a 200
     * ms delay, so each send happens 200 ms after the call.
     */
    @Override
    protected void sendBytes(byte... bytes) {
        Log.d("DcBuddySuunOldDownload", "Calculating Checksum for message");
        Log.d("DcBuddySuunOldDownload", String.format("  Message Type: %02X", bytes[0]));

        bytes[bytes.length - 1] = 0;

        for (int index = 0; index < bytes.length - 1; ++index) {
            bytes[bytes.length - 1] = (byte) (bytes[bytes.length - 1] ^ bytes[index]);
        }

        Log.d("DcBuddySuunOldDownload", String.format("  Message Checksum: %02X", bytes[bytes.length - 1]));

        handler2.postDelayed(new Runnable() {
            public void run() {
                SuuntoOldDownloader.super.sendBytes(bytes);
            }
        }, 200);
    }
}
