/*
 * Downloads dive logs over a request/response protocol in which every outgoing command and every
 * incoming packet ends in an XOR checksum of the bytes before it. processLog resets state and
 * sends the device profile and a first command. After that, each reply goes through
 * onFullPacketRead, which advances a four-step state machine (model id, device header, per-log
 * header, per-log data) and rewrites the address bytes of the shared requestCommand;
 * hasMorePackets sends that same array again until finished is set. Logs sit in a circular region,
 * so copyPayload, clampOffset and finishLogHeader together track where a log wraps from the top
 * boundary back to address 0x19A. Each completed log goes to notifyResult as header plus data, and
 * downloading stops early when a log's timestamp bytes match the latest stored fingerprint.
 */
package com.galrelin.common.bluebuddyapp.dcdownload;

import android.util.Log;

import com.galrelin.common.bluebuddy.communication.dcbuddy.DcBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.communication.dcbuddy.DeviceProfile;
import com.galrelin.common.bluebuddyapp.decoder.IndexedLogParser;
import com.galrelin.common.bluebuddyapp.log.FingerprintManager;
import com.galrelin.common.bluebuddyapp.log.FingerprintRecord;
import com.galrelin.common.util.DateTime;

import java.util.Arrays;
import java.util.Calendar;

public class SuuntoModDownloader extends DcBuddyDownloader {
    /**
     * States in the order onFullPacketRead moves through them; LogHeader and LogData then
     * alternate once per log.
     */
    private enum DownloadState {
        DeviceType,
        DeviceHeader,
        LogHeader,
        LogData
    }


    /**
     * Set by processLog. When null, no stored fingerprint is looked up, so logs are read until the
     * count or last address is reached.
     */
    private FingerprintManager diveLogIndex;

    /**
     * Allocated at 0x19A bytes by processLog and filled 120 bytes at a time from 0x7F-byte
     * packets.
     */
    private byte[] deviceHeader;
    /**
     * Sized by logHeaderSize for the model and possibly shortened by finishLogHeader; its final
     * length is where the log data begins.
     */
    private byte[] logHeader;
    private byte[] logData;

    private String fingerprint;
    private FingerprintRecord logEntry;

    // Optional override for the device profile sent before the download starts
    private DeviceProfile deviceTypeOverride;

    private DownloadState state;

    /**
     * Byte 3 of the 8-byte model reply; it selects the header size, the wrap boundary and the
     * timestamp layout.
     */
    private byte model;
    /**
     * These come from the device header: the first log address, the last log address and the log
     * count, from which currentLogAddress and logsRemaining then walk.
     */
    private int logStart;
    private int nextLogAddress;
    private int lastLogAddress;
    private int currentLogAddress;
    private int logsRemaining;
    private int logCount;
    /**
     * Copied into logSizeBytes, which drops by one after each log and is reported as
     * LogRecord.size.
     */
    private int profileSize;
    private int logSizeBytes;
    /**
     * Length in bytes of the current log, header included, as computed by finishLogHeader.
     */
    private int logEnd;

    private int deviceHeaderOffset;
    private int logHeaderOffset;
    private int logDataOffset;

    /**
     * 0 means the log does not wrap. 1 means finishLogHeader found that it wraps, so copyPayload
     * must stop at the boundary. 2 means the boundary was passed and addresses are counted from
     * 0x19A.
     */
    private int dataPhase = 0;
    /**
     * Buffer offset at which the wrap happened; later offsets minus this value give the distance
     * past 0x19A.
     */
    private int resumeOffset;

    // Read request: address high and low bytes at indices 3 and 4, checksum in the last byte
    private byte[] requestCommand = { 0x05, 0, 0x03, 0, 0, 0x78, 0 };

    /**
     * Once true, hasMorePackets sends nothing further and returns false.
     */
    private boolean finished;

    /**
     * Record built by finishLogHeader and attached to the packet when the log's data completes.
     */
    private LogRecord currentRecord;

    protected SuuntoModDownloader(final DcBuddyCommunicationManager communicationManager) {
        super(communicationManager);
    }

    /**
     * Copies the payload of one 0x7F-byte reply (bytes 6 to length-2, so 120 bytes) into dest,
     * never past its end. In dataPhase 1 it also cuts the copy at the wrap boundary found by
     * clampOffset, then switches to phase 2 and records the offset where the cut fell. The rest of
     * that packet is discarded, and the next request starts at 0x19A. Returns the number of bytes
     * kept.
     */
    private int copyPayload(byte[] packet, byte[] dest, int offset) {
        int copyLength = Math.min(packet.length - 7, dest.length - offset);

        if (dataPhase == 1) {
            int limit = clampOffset(offset + copyLength);

            if (limit < offset + copyLength) {
                copyLength = limit - offset;
                dataPhase = 2;
                resumeOffset = offset + copyLength;
            }
        }

        System.arraycopy(packet, 6, dest, offset, copyLength);

        return copyLength;
    }

    /**
     * Returns the largest offset that keeps the absolute address below the wrap boundary, which is
     * 0xEBF0 for models 25 to 28 and 30 and 0x7FFE otherwise. The absolute address is
     * currentLogAddress plus the offset, plus logHeaderOffset while reading data, and any
     * overshoot is subtracted. Example: currentLogAddress 0x7F00 in LogHeader with offset 0x120
     * gives 0x8020, which is 0x22 over 0x7FFE, so it returns 0xFE.
     */
    private int clampOffset(int offset) {
        switch (model) {
            case 25:
            case 26:
            case 27:
            case 28:
            case 30:
                offset = (currentLogAddress + ((state == DownloadState.LogData) ? logHeaderOffset : 0) +
                        offset >= 0xEBF0) ? (offset - (
                        (currentLogAddress + ((state == DownloadState.LogData) ? logHeaderOffset : 0) +
                                offset) - 0xEBF0)) : offset;
                break;
            default:
                offset = (currentLogAddress + ((state == DownloadState.LogData) ? logHeaderOffset : 0) +
                        offset >= 0x7FFE) ? (offset - ((currentLogAddress + ((state == DownloadState.LogData) ? logHeaderOffset : 0) + offset) - 0x7FFE)) : offset;
                break;
        }

        return offset;
    }

    /**
     * Header byte count per model, used to size logHeader before each log; finishLogHeader may
     * then trim it by 6 or 3.
     */
    private int logHeaderSize() {
        switch (model) {
            case 14:
            case 15:
            case 19:
            case 20:
            case 21:
                return 0x4E;
            case 25:
                return 0x79;
            case 26:
                return 0x85;
            case 27:
                return 0xCB;
            case 28:
                return 0x117;
            case 30:
                return 0x81;
            default:
                return 0x4F;
        }
    }

    /**
     * Must run only after all 0x19A header bytes are in, since it reads the short at offset 406.
     * Bytes 0x24 to 0x27 become the hex string used both to look up the newest stored log and as
     * getDescription's result.
     */
    private void parseDeviceHeader() {
        fingerprint = String.format("%02X%02X%02X%02X", deviceHeader[0x24], deviceHeader[0x25], deviceHeader[0x26], deviceHeader[0x27]);
        if (diveLogIndex != null) {
            logEntry = diveLogIndex.findLatestByDevice(1, model, fingerprint);
        }
        logStart = IndexedLogParser.readUnsignedShort(deviceHeader, 400);
        lastLogAddress = IndexedLogParser.readUnsignedShort(deviceHeader, 406);
        logCount = IndexedLogParser.readUnsignedShort(deviceHeader, 402);
        profileSize = IndexedLogParser.readUnsignedShort(deviceHeader, 152);
    }

    /**
     * Called once the header buffer is full. Header bytes 0 and 2 hold the next log's address and
     * this log's end address; when the end lies above the start, logEnd is their difference.
     * Otherwise the log wraps, so its length is the part up to the boundary plus the part from
     * 0x19A, and dataPhase becomes 1. Example with the 0x7FFE boundary: start 0x7E00 and end
     * 0x0300 give 0x300 - 0x7E00 + 0x7FFE - 0x19A = 0x364, which is 0x1FE before the boundary plus
     * 0x166 after 0x19A.
     */
    private LogRecord finishLogHeader() {
        nextLogAddress = IndexedLogParser.readUnsignedShort(logHeader, 0);
        int limit = IndexedLogParser.readUnsignedShort(logHeader, 2);
        if (currentLogAddress < limit) {
            logEnd = Math.max(0, limit - currentLogAddress);
        } else {
            limit = limit - currentLogAddress;
            switch (model) {
                case 25:
                case 26:
                case 27:
                case 28:
                case 30:
                    limit += 0xEBF0;
                    break;
                default:
                    limit += 0x7FFE;
                    break;
            }
            logEnd = limit - 0x19A;
            dataPhase = 1;
        }

        byte[] rawDate = new byte[7];
        DateTime logDate;

        // Read the log timestamp; its position and layout depend on the model
        switch (model) {
            case 25:
            case 26:
            case 27:
            case 30:
                System.arraycopy(logHeader, 0x17, rawDate, 0, 7);
                logDate = new DateTime();
                logDate.setField(Calendar.YEAR, IndexedLogParser.readUnsignedShort(rawDate, 0));
                // Calendar months count from zero, hence the minus one.
                logDate.setField(Calendar.MONTH, IndexedLogParser.readUnsignedByte(rawDate, 2) - 1);
                logDate.setField(Calendar.DAY_OF_MONTH, IndexedLogParser.readUnsignedByte(rawDate, 3));
                logDate.setField(Calendar.HOUR_OF_DAY, IndexedLogParser.readUnsignedByte(rawDate, 4));
                logDate.setField(Calendar.MINUTE, IndexedLogParser.readUnsignedByte(rawDate, 5));
                logDate.setField(Calendar.SECOND, IndexedLogParser.readUnsignedByte(rawDate, 6));
                break;
            case 28:
                System.arraycopy(logHeader, 0x1B, rawDate, 0, 7);
                logDate = new DateTime();
                logDate.setField(Calendar.YEAR, IndexedLogParser.readUnsignedShort(rawDate, 0));
                logDate.setField(Calendar.MONTH, IndexedLogParser.readUnsignedByte(rawDate, 2) - 1);
                logDate.setField(Calendar.DAY_OF_MONTH, IndexedLogParser.readUnsignedByte(rawDate, 3));
                logDate.setField(Calendar.HOUR_OF_DAY, IndexedLogParser.readUnsignedByte(rawDate, 4));
                logDate.setField(Calendar.MINUTE, IndexedLogParser.readUnsignedByte(rawDate, 5));
                logDate.setField(Calendar.SECOND, IndexedLogParser.readUnsignedByte(rawDate, 6));
                break;
            default:
                // This layout stores the fields in reverse order, seconds at byte 0 up to hour at
                // byte 2, then year, month and day from byte 3.
                System.arraycopy(logHeader, 0x15, rawDate, 0, 7);
                logDate = new DateTime();
                logDate.setField(Calendar.YEAR, IndexedLogParser.readUnsignedShort(rawDate, 3));
                logDate.setField(Calendar.MONTH, IndexedLogParser.readUnsignedByte(rawDate, 5) - 1);
                logDate.setField(Calendar.DAY_OF_MONTH, IndexedLogParser.readUnsignedByte(rawDate, 6));
                logDate.setField(Calendar.HOUR_OF_DAY, IndexedLogParser.readUnsignedByte(rawDate, 2));
                logDate.setField(Calendar.MINUTE, IndexedLogParser.readUnsignedByte(rawDate, 1));
                logDate.setField(Calendar.SECOND, IndexedLogParser.readUnsignedByte(rawDate, 0));
                break;
        }

        // Model 26 without the 'c' marker at offset 5 has a six byte shorter header
        if (model == 26 && logHeader[0x5] != 'c') {
            // Trimming the tail and lowering logHeaderOffset moves the data start back 6 bytes.
            // Because logEnd is unchanged, logData grows by 6, and those bytes are fetched again
            // as the start of the data.
            logHeader = Arrays.copyOf(logHeader, logHeader.length - 6);
            logHeaderOffset -= 6;
        }

        // Drop three bytes when the expected trailer markers are missing
        if (logHeader[logHeaderOffset - 16] != 3 ||
                logHeader[logHeaderOffset - 15] != 7 ||
                logHeader[logHeaderOffset - 11] != 104) {
            // Here logHeaderOffset equals the header length. As with the 6-byte trim, the 3
            // dropped bytes move to the front of the data.
            logHeader = Arrays.copyOf(logHeader, logHeader.length - 3);
            logHeaderOffset -= 3;
        }

        LogRecord logRecord = new LogRecord();
        logRecord.address = currentLogAddress;
        logRecord.end = logEnd;
        logRecord.size = logSizeBytes;
        // Only these 7 timestamp bytes, not the whole header, are compared against the stored
        // fingerprint.
        logRecord.header = rawDate;
        logRecord.entry = logDate;

        notifyInfo(logRecord);

        return logRecord;
    }

    /**
     * Hands the complete log to listeners as one array, header first. type 1 is what this
     * downloader sets (the other one uses 2), and state carries the model byte.
     */
    private void finishLogData() {
        DownloadPacket pkt = new DownloadPacket();
        pkt.data = new byte[logHeader.length + logData.length];
        System.arraycopy(logHeader, 0, pkt.data, 0, logHeader.length);
        System.arraycopy(logData, 0, pkt.data, logHeader.length, logData.length);
        pkt.logRecord = currentRecord;
        pkt.state = model;
        pkt.type = 1;

        notifyResult(pkt);
    }

    /**
     * Handles one complete reply and returns how many payload bytes it took in. A return of 0
     * means the packet was rejected for a bad checksum or an unexpected length; state and
     * requestCommand are then unchanged, so the next hasMorePackets resends the same request.
     */
    @Override
    protected int onFullPacketRead(final byte[] inputBytes) {
        int bytesConsumed = 0;

        Log.d("DcBudSuunModDownloader", "onFullDcPacketRead");

        // Checksum
        Log.d("DcBudSuunModDownloader", "  Verifying checksum");
        // The XOR of every byte but the last must equal the last byte; for example, 05 00 03 gives
        // 06.
        byte checksum = 0;

        for (int o = 0; o < inputBytes.length - 1; o++) {
            checksum ^= inputBytes[o];
        }

        if (checksum != inputBytes[inputBytes.length - 1]) {
            Log.w("DcBudSuunModDownloader", "Suunto Protocol: Checksum does not match");
            Log.w("DcBudSuunModDownloader", String.format("  Computed: %02x", checksum));
            Log.w("DcBudSuunModDownloader", String.format("  Actual:   %02x", inputBytes[inputBytes.length - 1]));
        } else {
            Log.d("DcBudSuunModDownloader", "  Checksum passed");

            // State machine here!
            Log.d("DcBudSuunModDownloader", "  Handling packet in state " + state.toString());

            switch (state) {
                case DeviceType:
                    if (inputBytes.length == 0x08) {
                        // Only an 8-byte reply is accepted here, and the first header read starts
                        // at address 0.
                        model = inputBytes[3];
                        deviceHeaderOffset = 0;
                        this.state = DownloadState.DeviceHeader;
                        requestCommand[3] = requestCommand[4] = 0;

                        bytesConsumed = inputBytes.length;
                    }

                    break;
                case DeviceHeader:
                    if (inputBytes.length == 0x7f) {
                        // A 0x7F-byte packet carries 120 payload bytes after a 6-byte prefix and
                        // before the checksum. The fourth read is clipped to the 50 bytes left in
                        // the 0x19A-byte header.
                        int bytesToCopy = Math.min(inputBytes.length - 7, deviceHeader.length - deviceHeaderOffset);

                        System.arraycopy(inputBytes, 6, deviceHeader, deviceHeaderOffset, bytesToCopy);
                        deviceHeaderOffset += bytesToCopy;

                        if (deviceHeaderOffset < 0x19A) {
                            // The next read starts at the offset reached, high byte then low; for
                            // example, 240 gives 0x00 and 0xF0.
                            requestCommand[3] = (byte)((deviceHeaderOffset >> 8) & 0x00FF);
                            requestCommand[4] = (byte)(deviceHeaderOffset & 0x00FF);
                        } else {
                            parseDeviceHeader();
                            logHeader = new byte[logHeaderSize()];
                            this.logHeaderOffset = 0;
                            state = DownloadState.LogHeader;
                            // The per-log counters restart from the device header values, and with
                            // a log count of 0 nothing more is requested.
                            currentLogAddress = logStart;
                            logsRemaining = logCount;
                            logSizeBytes = profileSize;
                            dataPhase = 0;

                            if (logCount > 0) {
                                requestCommand[3] = (byte)((logStart >> 8) & 0x00FF);
                                requestCommand[4] = (byte)(logStart & 0x00FF);
                            } else {
                                finished = true;
                            }
                        }

                        bytesConsumed = bytesToCopy;
                    }
                    break;
                case LogHeader:
                    if (inputBytes.length == 0x7F) {
                        int logSegmentLength = copyPayload(inputBytes, logHeader, logHeaderOffset);
                        logHeaderOffset += logSegmentLength;

                        if (logHeaderOffset < logHeader.length) {
                            int newAddress;

                            if (dataPhase == 2) {
                                // After the wrap the device is read from 0x19A on, and the offset
                                // minus resumeOffset is how far past the wrap the copy has got.
                                // Example: resumeOffset 0xFE and logHeaderOffset 0xFE give 0x19A,
                                // and 120 bytes later 0x212.
                                newAddress = 0x19A + logHeaderOffset - resumeOffset;
                            } else {
                                newAddress = currentLogAddress + logHeaderOffset;
                            }

                            requestCommand[3] = (byte)((newAddress >> 8) & 0x00FF);
                            requestCommand[4] = (byte)(newAddress & 0x00FF);
                        } else {
                            currentRecord = finishLogHeader();

                            // Ends the download at the first log whose timestamp bytes equal those
                            // of the latest stored log; neither it nor any later log is read.
                            if (logEntry != null && Arrays.equals(currentRecord.header, logEntry.fingerprint)) {
                                // We've hit a log we already have
                                finished = true;
                            } else if (logEnd < logHeader.length) {
                                // A log whose end lies before the end of its header cannot hold
                                // any data, so the whole download stops.
                                reportError("Invalid log size.");
                                finished = true;
                            } else {
                                logData = new byte[logEnd - logHeader.length];
                                logDataOffset = 0;
                                state = DownloadState.LogData;

                                int newAddress;
                                if (dataPhase == 2) {
                                    newAddress = 0x19A + logHeaderOffset - resumeOffset;
                                    // Rebased so that resumeOffset is measured in logData offsets,
                                    // which restart at 0.
                                    resumeOffset = resumeOffset - logHeaderOffset;
                                } else {
                                    newAddress = currentLogAddress + logHeaderOffset;
                                }

                                requestCommand[3] = (byte) ((newAddress >> 8) & 0x00FF);
                                requestCommand[4] = (byte) (newAddress & 0x00FF);
                            }
                        }

                        bytesConsumed = logSegmentLength;
                    }
                    break;
                case LogData:
                    if (inputBytes.length == 0x7F) {
                        int logSegmentLength = copyPayload(inputBytes, logData, logDataOffset);
                        logDataOffset += logSegmentLength;

                        if (logDataOffset < logData.length) {
                            int newAddress;

                            if (dataPhase == 2) {
                                newAddress = 0x19A + logDataOffset - resumeOffset;
                            } else {
                                // Data follows the header directly, so its address adds the header
                                // length, possibly trimmed.
                                newAddress = currentLogAddress + logHeaderOffset + logDataOffset;
                            }

                            requestCommand[3] = (byte)((newAddress >> 8) & 0x00FF);
                            requestCommand[4] = (byte)(newAddress & 0x00FF);

                            // Progress counts header plus data bytes against logEnd.
                            notifyProgress(logHeaderOffset + logDataOffset, logEnd);
                        } else {
                            finishLogData();

                            // Another log is read only while the last address has not been reached
                            // and more than one log remains. The next address comes from the
                            // header just processed.
                            if (currentLogAddress != lastLogAddress && logsRemaining > 1) {
                                logHeaderOffset = 0;
                                logHeader = new byte[logHeaderSize()];
                                state = DownloadState.LogHeader;
                                currentLogAddress = nextLogAddress;
                                --logsRemaining;
                                --logSizeBytes;
                                // Each log starts unwrapped; finishLogHeader sets phase 1 again if
                                // that log wraps.
                                dataPhase = 0;

                                requestCommand[3] = (byte)((currentLogAddress >> 8) & 0x00FF);
                                requestCommand[4] = (byte)(currentLogAddress & 0x00FF);
                            } else {
                                finished = true;
                            }
                        }

                        bytesConsumed = logSegmentLength;
                    }
                default:
                    break;
            }
        }

        return bytesConsumed;
    }

    /**
     * Resets state for a new download, then sends the device profile (the override when set)
     * followed by the model query. sendBytes replaces the query's last byte with its checksum,
     * which is 0x0F here.
     */
    @Override
    public void processLog(FingerprintManager fingerprintManager) {
        Log.d("DcBudSuunModDownloader", "start");

        diveLogIndex = fingerprintManager;
        this.state = DownloadState.DeviceType;
        deviceHeader = new byte[0x19A];
        finished = false;

        if (deviceTypeOverride != null) {
            sendCommand(deviceTypeOverride);
        } else {
            sendCommand(DeviceProfile.profileFor(DeviceProfile.DiveComputerModel.SuuntoDiSeries));
        }

        sendBytes((byte) 0x0f, (byte) 0x00, (byte) 0x00, (byte) 0x00);
    }

    /**
     * Sends the current requestCommand unless finished, and reports whether more replies are
     * expected. Device header reads go out after a 2000 ms delay on handler, all others at once.
     * Because the array is shared, the delayed send uses whatever address bytes it holds when it
     * runs.
     */
    @Override
    protected boolean hasMorePackets() {
        if (!finished) {
            if (state == DownloadState.DeviceHeader) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        sendBytes(requestCommand);
                    }
                }, 2000);
            } else {
                sendBytes(requestCommand);
            }
        }

        return !finished;
    }

    /**
     * Null until the device header has been parsed.
     */
    @Override
    public String getDescription()
    {   return fingerprint; }

    /**
     * Takes effect only if called before processLog.
     */
    public void setDeviceType(DeviceProfile override) {
        this.deviceTypeOverride = override;
    }

    /**
     * Overwrites the last byte of the array in place with the XOR of all earlier bytes, so callers
     * must leave a slot for it; requestCommand itself is modified on every send.
     */
    @Override
    protected void sendBytes(byte... bytes) {
        bytes[bytes.length - 1] = 0;

        for (int index = 0; index < bytes.length - 1; ++index) {
            bytes[bytes.length - 1] = (byte)(bytes[bytes.length - 1] ^ bytes[index]);
        }

        super.sendBytes(bytes);
    }
}
