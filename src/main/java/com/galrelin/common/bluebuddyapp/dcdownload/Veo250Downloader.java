/*
 * Adapts AsciiDownloadBase to a protocol whose replies are a 0x5a byte followed by 17-byte pages,
 * each holding 16 data bytes and a checksum byte. Requests are sent as command 0x20 with start and
 * inclusive end page numbers. onFullPacketRead verifies every page checksum, strips the checksums
 * through copyPayload and reuses the parent's header and log parsing. The device header is
 * gathered across replies into a 112-byte buffer, and the header area is read as whole pages from
 * firstPage up to lastPage.
 */
package com.galrelin.common.bluebuddyapp.dcdownload;

import android.util.Log;

import com.galrelin.common.bluebuddy.communication.dcbuddy.DcBuddyCommunicationManager;

public class Veo250Downloader extends AsciiDownloadBase {

    /**
     * Sets packetType to 0x13, which then goes into the fingerprint lookup and every emitted
     * packet.
     */
    public Veo250Downloader(DcBuddyCommunicationManager manager) {
        super(manager);
        packetType = 0x13;
    }

    @Override
    protected int onFullPacketRead(byte[] bytes) {
        int bytesRead = 0;

        switch (stage) {
            case DeviceType:
                // Wait for device to identify itself
                if (verifyChecksum(bytes)) {
                    // Identification here is 19 bytes; a successful one also resets the header
                    // buffer and its fill position.
                    if (bytes.length == 19) {
                        // DC identified itself; move to the next state
                        stage = Stage.DeviceHeader;
                        deviceHeader = new byte[112];
                        bufferOffset = 0;
                        bytesRead = bytes.length;
                    }
                }
                break;

            case DeviceHeader:
                // Wait for the header
                if (verifyChecksum(bytes)) {
                    // Payload bytes accumulate across replies until the 112-byte buffer is full,
                    // and only then does parseDeviceHeader run.
                    bufferOffset += copyPayload(bytes, deviceHeader, bufferOffset);
                    if (bufferOffset == deviceHeader.length) {
                        // An empty or inverted header page range ends the download without
                        // requesting any headers.
                        if (parseDeviceHeader() && lastPage > firstPage) {
                            stage = Stage.LogHeaders;
                            headerPage = firstPage;
                            // The buffer holds exactly the header pages, so firstPageOffset still
                            // selects the right header inside the first page.
                            logHeaderBytes = new byte[(lastPage - firstPage) * 16];
                            bufferOffset = 0;
                            bytesRead = deviceHeader.length;
                        } else {
                            finished = true;
                            bytesRead = deviceHeader.length;
                        }
                    }
                    else {
                        bytesRead = bytes.length;
                    }
                }
                break;

            case LogHeaders:
                // Read the log headers
                if (verifyChecksum(bytes)) {
                    int toRead1 = copyPayload(bytes, logHeaderBytes, bufferOffset);
                    bufferOffset += toRead1;
                    headerPage += (toRead1 / 16);
                    // Completion is judged by headerPage reaching the exclusive lastPage rather
                    // than by how full the buffer is.
                    if (headerPage == lastPage) {
                        // Headers complete, move on to the first log
                        logsLeft = logCount;
                        // Unlike the parent, logsLeft was just set to logCount without the maxLogs
                        // cap.
                        if (parseLogHeader()) {
                            currentPage = startPage;
                            logData = new byte[dataSize];
                            bufferOffset = 0;
                            logsLeft--;
                            stage = Stage.LogData;
                        } else {
                            finished = true;
                        }
                    }

                    bytesRead = logHeaderBytes.length;
                    break;
                }
                // A failed checksum falls through to the log data stage

            case LogData:
                // Read a log
                if (verifyChecksum(bytes)) {
                    int toRead2 = copyPayload(bytes, logData, bufferOffset);
                    bufferOffset += toRead2;
                    // currentPage advances by whole pages copied, so it matches the start of the
                    // next request.
                    currentPage += (toRead2 / 16);
                    bytesRead = toRead2;

                    if (currentPage == endPage) {
                        // Log complete
                        emitDownloadPacket();
                        if (parseLogHeader()) {
                            currentPage = startPage;
                            logData = new byte[dataSize];
                            bufferOffset = 0;
                            logsLeft--;
                        } else {
                            finished = true;
                        }
                    } else {
                        // Still reading the log
                        if (dataWrapped) {
                            // As in the parent, wrapped data resumes at flashPages once limitPages
                            // is reached.
                            if (currentPage == memoryLayout.limitPages) {
                                currentPage = memoryLayout.flashPages;
                            }
                            int total = memoryLayout.limitPages - startPage + (endPage - memoryLayout.flashPages);
                            int progress;
                            if (currentPage > startPage) {
                                progress = currentPage - startPage;
                            } else {
                                progress = (currentPage - memoryLayout.flashPages) + (memoryLayout.limitPages - startPage);
                            }
                            notifyProgress(progress, total);
                        } else {
                            notifyProgress(currentPage - startPage, endPage - startPage);
                        }
                    }
                }
                break;
        }

        return bytesRead;
    }

    /**
     * Copies the data bytes of each 17-byte page after the leading ack byte into toBuffer at
     * toStart, drops the checksum bytes and returns the count copied; for example, a 35-byte reply
     * holds 2 pages, and with 20 bytes of room it copies 16 and then 4.
     */
    protected int copyPayload(byte[] fromBuffer, byte[] toBuffer, int toStart) {
        int numPages = (fromBuffer.length - 1) / 17;
        int bytesThisTime = 0;
        int sourcePosition = 1;
        // Limits the copy both to the data bytes in the reply and to the room left in toBuffer.
        int maxBytes = Math.min((fromBuffer.length - 1) - numPages, toBuffer.length - toStart);

        // Each page is 16 data bytes followed by a checksum byte
        for (int page = 0; page < numPages; page++)
        {
            int bytesThisPage = Math.min(16, maxBytes - bytesThisTime);
            System.arraycopy(fromBuffer, sourcePosition, toBuffer, toStart + bytesThisTime, bytesThisPage);
            bytesThisTime += bytesThisPage;
            sourcePosition += 17;
        }

        return bytesThisTime;
    }


    /**
     * Builds each request as 0x20 followed by the start page and the inclusive end page, each low
     * byte first; for example, headerPage 16 with lastPage 40 sends 0x20 0x10 0x00 0x1F 0x00.
     */
    @Override
    protected boolean hasMorePackets() {
        boolean hasMore = false;
        if (!finished) {
            int start;
            int end;

            switch (stage) {
                case DeviceType:
                    sendBytes((byte) 0x90, (byte) 0);
                    hasMore = true;
                    break;

                case DeviceHeader:
                    // The header request names pages 0 to 7, and copyPayload keeps only the 112
                    // bytes that deviceHeader can hold.
                    sendBytes((byte) 0x20, (byte) 0, (byte) 0, (byte) 7, (byte) 0);
                    hasMore = true;
                    break;

                case LogHeaders:
                    start = headerPage;
                    // At most 16 pages go in one request, and the end page is inclusive, so 1 is
                    // subtracted.
                    end = headerPage + Math.min(lastPage - headerPage, 0x10) - 1;
                    sendBytes((byte) 0x20, (byte) (start & 0xff), (byte) ((start >> 8) & 0xff), (byte) (end & 0xff), (byte) ((end >> 8) & 0xff));
                    hasMore = true;
                    break;

                case LogData:
                    // A negative allowance stops requests without setting finished.
                    if (logsLeft < 0) {
                       return hasMore;
                    }

                    start = currentPage;
                    if (dataWrapped && headerPage > firstPage) {
                        // Read from startPage up to the limit of memory first
                        end = currentPage + Math.min(memoryLayout.limitPages - currentPage, 0x10) - 1;
                    } else {
                        // Non-wrapping range
                        end = currentPage + Math.min(endPage - currentPage, 0x10) - 1;
                    }
                    sendBytes((byte) 0x20, (byte) (start & 0xff), (byte) ((start >> 8) & 0xff), (byte) (end & 0xff), (byte) ((end >> 8) & 0xff));
                    hasMore = true;
                    break;
            }
        }
        return hasMore;
    }

    /**
     * Checks the 0x5a lead byte and then each 17-byte page: the low 8 bits of the sum of its 16
     * data bytes must equal its 17th byte. The first failing page rejects the whole reply, and
     * bytes after the last whole page are not checked.
     */
    @Override
    protected boolean verifyChecksum(byte[] bytes)
    {
        boolean verified = false;
        if (bytes[0] != (byte)0x5a) {
            // First byte was not an ACK
            Log.w("DcBuddyVeo250Downloader", "First byte was not ACK (5A)");
            Log.w("DcBuddyVeo250Downloader", String.format("  Actual:   %02x", bytes[0]));
        }
        else {
            Log.d("DcBuddyVeo250Downloader", "  Verifying checksum");

            // Verify checksum for each page
            int numPages = (bytes.length - 1) / 17;
            for (int page = 0; page < numPages; page++)
            {
                int dataPosition = 1 + (page * 17);

                // Compute the checksum for the page
                byte computedChecksum = 0;
                for (int i = 0; i < 16; i++)
                {
                    computedChecksum = (byte)((computedChecksum + bytes[i + dataPosition]) & 0xff);
                }

                if (computedChecksum != bytes[dataPosition + 16]) {
                    // Checksum didn't match
                    Log.w("DcBuddyVeo250Downloader", String.format("Checksum does not match on page %d", page));
                    Log.w("DcBuddyVeo250Downloader", String.format("  Computed: %02x", computedChecksum));
                    Log.w("DcBuddyVeo250Downloader", String.format("  Actual:   %02x", bytes[dataPosition + 16]));
                    return verified;
                }
            }

            Log.d("DcBuddyVeo250Downloader", "  Checksum passed");
            verified = true;
        }

        return verified;
    }
}
