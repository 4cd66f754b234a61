/*
 * Downloads dive logs from a dive computer as a staged request and reply exchange: hasMorePackets
 * sends the request for the current Stage, and onFullPacketRead consumes the reply and advances
 * the stage. The device header gives the page range of the log-header area, and those headers are
 * buffered. parseLogHeader then walks the buffered headers newest first, decoding each 8-byte
 * header into a date and a data page range. Each log's pages are collected into logData and handed
 * on by emitDownloadPacket. The next header is then parsed, until the allowance runs out, an empty
 * marker or the stored fingerprint is reached. All progress lives in shared fields, so the stage
 * order DeviceType, DeviceHeader, LogHeaders, LogData must be kept.
 */
package com.galrelin.common.bluebuddyapp.dcdownload;

import android.util.Log;

import com.galrelin.common.bluebuddy.communication.dcbuddy.DeviceProfile;
import com.galrelin.common.bluebuddy.communication.dcbuddy.DcBuddyCommunicationManager;
import com.galrelin.common.bluebuddyapp.decoder.BlockDecoder;
import com.galrelin.common.bluebuddyapp.log.FingerprintManager;
import com.galrelin.common.bluebuddyapp.log.FingerprintRecord;
import com.galrelin.common.util.DateTime;

import java.util.Arrays;

public class AsciiDownloadBase extends DcBuddyDownloader {

    /**
     * Eight 0xff bytes; parseLogHeader stops the walk when a log header equals this value.
     */
    protected static final byte[] EMPTY_MARKER = new byte[] {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff };

    /**
     * Used in the fingerprint lookup and stamped into every DownloadPacket; Veo250Downloader sets
     * it to 0x13 in its constructor.
     */
    protected int packetType = 0x11;

    protected byte[] deviceHeader;
    protected byte[] logHeaderBytes;
    protected byte[] logData;
    /**
     * Byte offset, counted from the first buffered header, of the next log header to parse; it
     * starts at the newest header and drops by 8 after each one is accepted.
     */
    protected int headerOffset;
    /**
     * Position of endAddress inside its 16-byte page; it is added to headerOffset because
     * logHeaderBytes starts at the page boundary, not at endAddress.
     */
    protected int firstPageOffset;
    /**
     * Fill position in whichever buffer the current stage is collecting into; it is reset to 0
     * whenever a new buffer is allocated.
     */
    protected int bufferOffset;

    protected FingerprintManager fingerprintManager;
    protected FingerprintRecord fingerprintRecord;
    protected DeviceProfile deviceProfile;

    protected MemoryLayout memoryLayout;
    protected int modelId;
    protected String deviceId;

    /**
     * Page bounds of the log-header area taken from the device header; lastPage is exclusive, so
     * header reads stop before it.
     */
    protected int firstPage;
    protected int lastPage;
    protected int headerPage;
    /**
     * logsLeft counts the logs still allowed; logCount is how many headers the header area holds,
     * and maxLogs may cap it.
     */
    protected int logsLeft;
    protected int logCount;
    protected int maxLogs;
    protected boolean wrapAround;

    protected byte[] logHeader;
    protected DateTime logDate;
    /**
     * Data page range of the log being read; endPage is exclusive and may lie below startPage when
     * dataWrapped is set.
     */
    protected int startPage;
    protected int endPage;
    protected int currentPage;
    protected int dataSize;
    protected boolean dataWrapped;
    protected LogRecord currentRecord;

    /**
     * Set when no further log can be read; hasMorePackets then sends nothing and returns false.
     */
    protected boolean finished;

    /**
     * Stages are entered strictly in this order; onFullPacketRead only moves forward, and
     * hasMorePackets picks its request from the current stage.
     */
    protected enum Stage {
        DeviceType,
        DeviceHeader,
        LogHeaders,
        LogData
    }
    protected Stage stage;

    public AsciiDownloadBase(DcBuddyCommunicationManager manager) {
        super(manager);
    }

    /**
     * Consumes one reply for the current stage and returns how many of its bytes the stage
     * accepted; 0 means the packet was ignored and the stage is unchanged.
     */
    @Override
    protected int onFullPacketRead(byte[] bytes) {
        int bytesRead = 0;

        Log.d("DcbOcModernDownloader", "onFullDcPacketRead");
        Log.d("DcbOcModernDownloader", "  Handling packet in state " + stage.toString());
        switch (stage) {

            case DeviceType:
                // Wait for device to identify itself
                if (verifyChecksum(bytes)) {
                    // Only an 18-byte identification reply with a valid checksum advances; any
                    // other reply leaves the stage at DeviceType.
                    if (bytes.length == 18) {
                        // DC identified itself; move to the next state
                        stage = Stage.DeviceHeader;
                        bytesRead = bytes.length;
                    }
                }
                break;

            case DeviceHeader:
                // Wait for the header
                if (bytes.length == 112) {
                    // The header reply is not checksummed here; only its length of 112 bytes is
                    // checked.
                    deviceHeader = bytes;
                    if (parseDeviceHeader()) {
                        stage = Stage.LogHeaders;
                        headerPage = firstPage;
                        // Sized for logCount 8-byte headers plus the bytes of the first page that
                        // come before endAddress; for example, 5 headers at a first-page offset of
                        // 8 give 48 bytes.
                        logHeaderBytes = new byte[logCount * 8 + firstPageOffset];
                        bufferOffset = 0;
                        bytesRead = deviceHeader.length;
                    }
                }
                break;

            case LogHeaders:
                // Read the log headers
                int toRead1 = Math.min(bytes.length, logHeaderBytes.length - bufferOffset);
                // Copies only up to the space left, so a final reply longer than needed is cut
                // short.
                System.arraycopy(bytes, 0, logHeaderBytes, bufferOffset, toRead1);
                bufferOffset += toRead1;
                // headerPage advances by whole 16-byte pages only, which keeps it aligned with the
                // page that hasMorePackets requests next.
                headerPage += (toRead1 / 16);

                if (bufferOffset == logHeaderBytes.length) {
                    // Headers complete, move on to the first log
                    logsLeft = Math.min(logCount, maxLogs);
                    // logsLeft was just capped at maxLogs from the device header, even when the
                    // header area holds more entries.
                    if (parseLogHeader()) {
                        currentPage = startPage;
                        logData = new byte[dataSize];
                        bufferOffset = 0;
                        logsLeft--;
                        stage = Stage.LogData;
                    }
                    else {
                        finished = true;
                    }
                }
                else if (wrapAround && headerPage == memoryLayout.romPages) {
                    // In a wrapped header area, the read address jumps from the end of the ROM
                    // page range back to ramPages.
                    headerPage = memoryLayout.ramPages;
                }

                bytesRead = toRead1;
                break;

            case LogData:
                // Read a log
                int toRead2 = Math.min(bytes.length, logData.length - bufferOffset);
                System.arraycopy(bytes, 0, logData, bufferOffset, toRead2);
                bufferOffset += toRead2;
                currentPage += (toRead2 / 16);
                bytesRead = toRead2;

                // A log is complete when currentPage reaches the exclusive endPage; the next
                // header is parsed at once so that hasMorePackets can request its first page.
                if (currentPage == endPage)
                {
                    // Log complete
                    emitDownloadPacket();
                    if (parseLogHeader()) {
                        currentPage = startPage;
                        logData = new byte[dataSize];
                        bufferOffset = 0;
                        logsLeft--;
                    }
                    else {
                        finished = true;
                    }
                }
                else {
                    // Still reading the log
                    if (dataWrapped) {
                        // Wrapped data continues at flashPages after reaching limitPages.
                        if (currentPage == memoryLayout.limitPages) {
                            currentPage = memoryLayout.flashPages;
                        }
                        // Total pages across both pieces; for example, limitPages 100, flashPages
                        // 20, startPage 95 and endPage 25 give 5 + 5 = 10, and at currentPage 22
                        // progress is 2 + 5 = 7.
                        int total = memoryLayout.limitPages - startPage + (endPage - memoryLayout.flashPages);
                        int progress;
                        if (currentPage > startPage) {
                            progress = currentPage - startPage;
                        }
                        else {
                            progress = (currentPage - memoryLayout.flashPages) + (memoryLayout.limitPages - startPage);
                        }
                        notifyProgress(progress, total);
                    }
                    else {
                        notifyProgress(currentPage - startPage, endPage - startPage);
                    }
                }
                break;
        }

        return bytesRead;
    }

    /**
     * Starts a download: it resets the stage and the finished flag and sends the profile command,
     * then posts the first hasMorePackets call on handler 4 seconds later instead of sending it at
     * once.
     */
    @Override
    public void processLog(FingerprintManager fingerprintManager) {
        Log.d("DcbOcModernDownloader", "start");
        this.fingerprintManager = fingerprintManager;

        // Initialize the download
        stage = Stage.DeviceType;
        deviceHeader = new byte[112];
        finished = false;

        // Put the bluetooth module in download mode
        if (deviceProfile != null) {
            sendCommand(deviceProfile);
        }
        else {
            // Without a profile from setDeviceType, a fixed default profile is used.
            sendCommand(DeviceProfile.profileFor(DeviceProfile.DiveComputerModel.OceanicOcx));
        }

        // Send the first request
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hasMorePackets();
            }
        }, 1000 * 4);
    }

    /**
     * Sends the request that matches the current stage and returns true while more replies are
     * expected; it returns false once finished is set or logsLeft is negative.
     */
    @Override
    protected boolean hasMorePackets() {
        boolean hasMore = false;
        if (!finished) {
            switch (stage) {
                case DeviceType:
                    sendBytes((byte)0x84, (byte)0);
                    hasMore = true;
                    break;

                case DeviceHeader:
                    sendRequest(0, 0x10, 7);
                    hasMore = true;
                    break;

                case LogHeaders:
                    int numToRead1;
                    // Wrapped header reads run up to romPages first; onFullPacketRead then moves
                    // headerPage to ramPages, and the second branch reads on to lastPage.
                    if (wrapAround && headerPage > lastPage) {
                        // Address range wrapped around; read under the limit first
                        numToRead1 = Math.min(memoryLayout.romPages - headerPage, 0x10);
                    }
                    else {
                        // Non-wrapping range
                        numToRead1 = Math.min(lastPage - headerPage, 0x10);
                    }
                    // Each request asks for at most 16 pages; for example, headerPage 16 and
                    // lastPage 19 ask for 3.
                    sendRequest(headerPage, 0x10, numToRead1);
                    hasMore = true;
                    break;

                case LogData:
                    // logsLeft is decremented after each header is parsed, so the last permitted
                    // log is still read when it is 0.
                    if (logsLeft >= 0) {
                        int numToRead2;
                        // currentPage above endPage means the read is still in the first piece,
                        // before the wrap to flashPages.
                        if (dataWrapped && currentPage > endPage) {
                            // Read from startPage up to the limit of memory first
                            numToRead2 = Math.min(memoryLayout.limitPages - currentPage, 0x10);
                        }
                        else {
                            // Non-wrapping range
                            numToRead2 = Math.min(endPage - currentPage, 0x10);
                        }
                        sendRequest(currentPage, 0x10, numToRead2);
                        hasMore = true;
                    }
                    break;
            }
        }
        return hasMore;
    }

    /**
     * Returns the hex device id built in parseDeviceHeader; it is null before the header is
     * parsed.
     */
    @Override
    public String getDescription() {
        return deviceId;
    }

    public void setDeviceType(DeviceProfile deviceType) {
        this.deviceProfile = deviceType;
    }

    /**
     * Accepts a reply only if its first byte is 0x5a and its last byte equals the low 8 bits of
     * the sum of all the bytes between; for example, 5A 01 02 03 passes because 1 + 2 = 3.
     */
    protected boolean verifyChecksum(byte[] bytes) {
        boolean verified = false;

        if (bytes[0] != (byte)0x5a) {
            // First byte was not an ACK
            Log.w("DcbOcModernDownloader", "First byte was not ACK (5A)");
            Log.w("DcbOcModernDownloader", String.format("  Actual:   %02x", bytes[0]));
        }
        else {
            Log.d("DcbOcModernDownloader", "  Verifying checksum");
            byte computedChecksum = 0;
            for (int i = 1; i < bytes.length - 1; i++) {
                computedChecksum = (byte)((computedChecksum + bytes[i]) & 0xff);
            }

            if (computedChecksum != bytes[bytes.length - 1]) {
                // Checksum didn't match
                Log.w("DcbOcModernDownloader", "Checksum does not match");
                Log.w("DcbOcModernDownloader", String.format("  Computed: %02x", computedChecksum));
                Log.w("DcbOcModernDownloader", String.format("  Actual:   %02x", bytes[bytes.length - 1]));
            }
            else {
                Log.d("DcbOcModernDownloader", "  Checksum passed");
                verified = true;
            }
        }

        return verified;
    }

    /**
     * Reads the model, id, header-area bounds and maxLogs from fixed offsets in deviceHeader and
     * fills the fields the header stage needs; it returns false when the computed header span is
     * negative.
     */
    protected boolean parseDeviceHeader() {
        boolean okay = false;

        // Validate the device header
        if (deviceHeader != null && deviceHeader.length >= 80) {
            // The model id is bytes 8 and 9 with the high byte first; the id string is bytes 10 to
            // 12 written as six hex digits.
            modelId = (deviceHeader[8] << 8) | deviceHeader[9];
            deviceId = String.format("%02X%02X%02X", deviceHeader[10], deviceHeader[11], deviceHeader[12]);
            memoryLayout = MemoryLayout.forModelId(modelId);
            int endAddress = BlockDecoder.readUInt16(deviceHeader, 68);
            int lastHeaderAddress = BlockDecoder.readUInt16(deviceHeader, 70);
            maxLogs = BlockDecoder.readByte(deviceHeader, 100);
            // Addresses count bytes and pages hold 16 bytes, so endAddress 264 gives firstPage 16
            // and firstPageOffset 8, and lastHeaderAddress 296 gives an exclusive lastPage of 19.
            firstPage = endAddress / 16;
            lastPage = (lastHeaderAddress / 16) + 1;
            // When the end address lies past the last header address, the area runs from
            // endAddress to romStart and continues from ramStart, so the span adds both pieces.
            wrapAround = endAddress > lastHeaderAddress;
            if (wrapAround) {
                headerOffset = (memoryLayout.romStart - endAddress) + (lastHeaderAddress - memoryLayout.ramStart);
            }
            else {
                headerOffset = lastHeaderAddress - endAddress;
            }
            // The span counts 8-byte steps, so a span of 32 gives 5 headers, with the newest at
            // offset 32.
            logCount = (headerOffset / 8) + 1;
            firstPageOffset = endAddress - (firstPage * 16);
            // Only the wrapped branch can produce a negative span.
            okay = headerOffset >= 0;

            // Find the last downloaded log
            if (fingerprintManager != null) {
                // The latest stored fingerprint for this packet type, model and device marks where
                // the previous download stopped.
                fingerprintRecord = fingerprintManager.findLatestByDevice(packetType, modelId, deviceId);
            }
        }

        return okay;
    }

    /**
     * Takes the header at headerOffset and stops at the stored fingerprint or the empty marker.
     * Otherwise it decodes the date and page range by modelId, sizes the data and announces the
     * log. It returns true only when a log with a non-zero data size was found, and then steps
     * headerOffset back one header; a false result makes the caller set finished.
     */
    protected boolean parseLogHeader()
    {
        // Bounds check
        boolean gotLogHeader = false;
        // Requires a remaining log allowance and that the 8 bytes at headerOffset plus
        // firstPageOffset lie inside the buffer.
        if (logsLeft > 0 && logHeaderBytes != null && logHeaderBytes.length >= headerOffset + 8 && headerOffset >= 0
                && headerOffset + firstPageOffset <= logHeaderBytes.length)
        {
            // Grab 8 bytes starting at headerOffset
            logHeader = Arrays.copyOfRange(logHeaderBytes, headerOffset + firstPageOffset, headerOffset + 8 + firstPageOffset);

            // Stop at the last downloaded log or at an empty log header marker
            if ((fingerprintRecord == null || !Arrays.equals(logHeader, fingerprintRecord.fingerprint))
                    && !Arrays.equals(logHeader, EMPTY_MARKER))
            {
                int year;
                int month;
                int day;
                int hour;
                int minute;
                int ampm;

                // Decode the log header
                switch (modelId) {
                    // Each model group packs minute, hour, day, month, year and the 12-bit or
                    // 13-bit page numbers differently; the default branch handles every model id
                    // not listed.
                    case 16964:
                        minute = BlockDecoder.bcdToDecimal(logHeader[0]);
                        hour = BlockDecoder.bcdToDecimal(logHeader[1] & 0x1f);
                        day = BlockDecoder.bcdToDecimal(logHeader[3]);
                        month = (logHeader[4] & 0xf0) >> 4;
                        year = BlockDecoder.bcdToDecimal(logHeader[4] & 0xf) + 2000;
                        startPage = BlockDecoder.readMaskedUInt16(logHeader, 5, 0x0fff);
                        endPage = BlockDecoder.readBitField(logHeader, 6, 0xf0, 4) | BlockDecoder.readBitField(logHeader, 7, 0xff, -4);
                        ampm = 0;
                        break;

                    case 16967:
                    case 16972:
                    case 16981:
                    case 16986:
                    case 17236:
                        day = logHeader[1] & 0x1f;
                        minute = logHeader[2];
                        hour = logHeader[3];
                        month = (logHeader[7] & 0xf0) >> 4;
                        // Model 16972 counts its year from 2003, and the others in this group
                        // count from 2000.
                        year = modelId == 16972 ? (((logHeader[5] & 0xf0) >> 4) + ((logHeader[1] & 0xe0) >> 1)) + 2003
                                : (((logHeader[5] & 0xf0) >> 4) + ((logHeader[1] & 0xe0) >> 1)) + 2000;
                        startPage = BlockDecoder.readMaskedUInt16(logHeader, 4, 0x0fff);
                        endPage = BlockDecoder.readMaskedUInt16(logHeader, 6, 0x0fff);
                        ampm = -1; // hour is already on a 24 hour clock
                        break;

                    case 16984:
                    case 16985:
                    case 17241:
                    case 17242:
                    case 17478:
                    case 17493:
                    case 17498:
                    case 17729:
                    case 17753:
                        minute = BlockDecoder.bcdToDecimal(logHeader[0] & 0x7f);
                        hour = BlockDecoder.bcdToDecimal(logHeader[1] & 0x1f);
                        ampm = logHeader[1] & 0x80;
                        day = logHeader[3] & 0x1f;
                        month = (logHeader[4] & 0xf0) >> 4;
                        year = ((logHeader[3] & 0xe0) >> 1 | logHeader[4] & 0xf) + 2000;
                        startPage = BlockDecoder.readMaskedUInt16(logHeader, 5, 0x0fff);
                        endPage = BlockDecoder.readBitField(logHeader, 6, 0xf0, 4) | BlockDecoder.readBitField(logHeader, 7, 0xff, -4);
                        break;

                    case 17220:
                    case 17221:
                    case 17235:
                    case 17239:
                    case 17473:
                    case 17475:
                    case 17476:
                    case 17496:
                    case 17736:
                        minute = BlockDecoder.bcdToDecimal(logHeader[0] & 0x7f);
                        hour = BlockDecoder.bcdToDecimal(logHeader[1] & 0x1f);
                        ampm = logHeader[1] & 0x80;
                        day = BlockDecoder.bcdToDecimal(logHeader[3] & 0x3f);
                        month = (logHeader[4] & 0xf0) >> 4;
                        year = BlockDecoder.bcdToDecimal(((logHeader[3] & 0xc0) >> 2) + (logHeader[4] & 0xf)) + 2000;
                        startPage = BlockDecoder.readMaskedUInt16(logHeader, 5, 0x0fff);
                        endPage = BlockDecoder.readBitField(logHeader, 6, 0xf0, 4) | BlockDecoder.readBitField(logHeader, 7, 0xff, -4);
                        break;

                    case 17474:
                    case 17733:
                    case 17734:
                    case 17742:
                        minute = BlockDecoder.bcdToDecimal(logHeader[0] & 0x7f);
                        ampm = logHeader[1] & 0x80;
                        hour = BlockDecoder.bcdToDecimal(logHeader[1] & 0x1f);
                        day = (logHeader[3] & 0x80) >> 3 | (logHeader[5] & 0xf0) >> 4;
                        year = (logHeader[3] & 0x1f) + 2000;
                        month = (logHeader[7] & 0xf0) >> 4;
                        startPage = BlockDecoder.readMaskedUInt16(logHeader, 4, 0x0fff);
                        // Here and in the default branch, 1 is added to the stored end page before
                        // it is used as the exclusive endPage.
                        endPage = BlockDecoder.readMaskedUInt16(logHeader, 6, 0x0fff) + 1;
                        break;

                    default:
                        day = (logHeader[0] & 0x80) >> 3 | (logHeader[3] & 0xf0) >> 4;
                        minute = BlockDecoder.bcdToDecimal(logHeader[0] & 0x7f);
                        ampm = logHeader[1] & 0x80;
                        hour = BlockDecoder.bcdToDecimal(logHeader[1] & 0x1f);
                        month = logHeader[3] & 0xf;
                        year = ((logHeader[5] & 0xe0) >> 5 | (logHeader[7] & 0xe0) >> 2) + 2000;
                        startPage = BlockDecoder.readMaskedUInt16(logHeader, 4, 0x1fff);
                        endPage = BlockDecoder.readMaskedUInt16(logHeader, 6, 0x1fff) + 1;
                        break;
                }

                // Convert the 12 hour clock to 24 hours
                if (ampm == 0) {
                    // ampm is 0 for AM, 0x80 for PM and -1 for 24-hour models: 12 AM becomes 0, 3
                    // PM becomes 15, 12 PM stays 12, and -1 leaves the hour as read.
                    if (hour == 12) {
                        hour = 0;
                    }
                } else if (ampm > 0) {
                    if (hour != 12) {
                        hour += 12;
                    }
                }

                // Month is passed minus one, so a stored month of 1 goes in as 0.
                logDate = new DateTime(year, month - 1, day, hour, minute);

                // Get the log data size
                if (endPage > startPage) {
                    // No wrap in data range
                    dataSize = (endPage - startPage) * 16;
                    dataWrapped = false;
                }
                else {
                    // Data range wrapped, grab remaining bytes in rom, then get the rest in ram
                    dataSize = ((memoryLayout.limitPages - startPage) + (endPage - memoryLayout.flashPages)) * 16;
                    dataWrapped = true;
                }

                if (dataSize > 0) {
                    // Notify listeners we are downloading a new log
                    currentRecord = new LogRecord();
                    currentRecord.address = startPage * 16;
                    currentRecord.end = dataSize;
                    // size holds logsLeft before the caller decrements it, so the count includes
                    // this log.
                    currentRecord.size = logsLeft;
                    currentRecord.header = logHeader;
                    currentRecord.entry = logDate;
                    notifyInfo(currentRecord);

                    // Move the next log header
                    headerOffset -= 8;

                    // Successfully got the log header
                    gotLogHeader = true;
                }
            }
        }

        return gotLogHeader;
    }

    /**
     * Wraps the finished log buffer with its LogRecord, model id and packet type and passes it to
     * notifyResult; the caller then allocates a fresh logData for the next log.
     */
    protected void emitDownloadPacket() {
        // Generate a result record for the log
        DownloadPacket result = new DownloadPacket();
        result.data = logData;
        result.logRecord = currentRecord;
        result.state = modelId;
        result.type = packetType;
        notifyResult(result);
    }
}
