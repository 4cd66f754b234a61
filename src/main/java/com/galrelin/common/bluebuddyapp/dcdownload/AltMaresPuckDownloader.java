/*
 * Downloads dive logs in four stages: device type, a 112-byte device header, a block of log
 * headers, then each log's data. onFullPacketRead checks each reply, copies its payload into the
 * current buffer and moves the stage forward. hasMorePackets sends the request for the current
 * stage, with a page number as the address. Both methods share stage, bufferOffset and the page
 * counters, so each reply must be handled before the next request is built.
 */
package com.galrelin.common.bluebuddyapp.dcdownload;

import com.galrelin.common.bluebuddy.communication.dcbuddy.DcBuddyCommunicationManager;

public class AltMaresPuckDownloader extends AsciiDownloadBase {

	public AltMaresPuckDownloader(DcBuddyCommunicationManager communication) {
		super(communication);
		packetType = 18;
	}

	/**
	 * Returns 0 when the checksum fails, so a bad reply adds nothing to any buffer.
	 */
	@Override
	protected int onFullPacketRead(byte[] packet) {
		int bytesRead = 0;
		
		switch(stage){
		case DeviceType:
			if(verifyChecksum(packet)){
				if(packet.length == 10){
					stage = Stage.DeviceHeader;
					bufferOffset = 0;
					deviceHeader = new byte[112];
					bytesRead = packet.length;
				}
			}
			break;
		case DeviceHeader:
			if(verifyChecksum(packet)){
				// The payload starts at index 1 and leaves out the last byte. It is capped so the
				// 112-byte header never overflows.
				int c = Math.min(packet.length - 2, 112 - bufferOffset);
				System.arraycopy(packet, 1, deviceHeader, bufferOffset, c);
				bufferOffset += c;
				
				if(bufferOffset == 112){
					if(parseDeviceHeader()){
						stage = Stage.LogHeaders;
						headerPage = firstPage;
						// Log headers take 16 bytes per page. For example, firstPage 10 and
						// lastPage 14 give a 64-byte buffer.
						logHeaderBytes = new byte[(lastPage - firstPage) * 4 * 4];
						bufferOffset = 0;
						bytesRead = deviceHeader.length;
					}
				}else{
					bytesRead = packet.length;
				}				
			}
			break;
		case LogHeaders:
			if(verifyChecksum(packet)){
				int c = Math.min(packet.length - 2, logHeaderBytes.length - bufferOffset);
				System.arraycopy(packet, 1, logHeaderBytes, bufferOffset, c);
				bufferOffset += c;
				// Each 16 copied bytes advance one page. For example, an 18-byte reply copies 16
				// bytes and moves headerPage by one.
				headerPage += c / 4 / 4;
				
				if(headerPage == lastPage){		
					logsLeft = logCount;
					if(parseLogHeader()){
						
						currentPage = startPage;
						logData = new byte[dataSize];

						bufferOffset = 0;
						logsLeft--;
						stage = Stage.LogData;
					}else{						
						finished = true;
					}
				}
				// Every reply that passes the checksum reports the whole log header buffer length,
				// not just the count copied.
				bytesRead = logHeaderBytes.length;
			}
			break;
		case LogData:
			if(verifyChecksum(packet)){
				bytesRead = Math.min(packet.length - 2, logData.length - bufferOffset);
				System.arraycopy(packet, 1, logData, bufferOffset, bytesRead);
				bufferOffset += bytesRead;
				currentPage += bytesRead / 4 / 4;

				// When endPage is reached the finished log is emitted and the next header is
				// parsed. If parsing fails the download ends.
				if(currentPage == endPage){
					emitDownloadPacket();					
					if(parseLogHeader()){
						currentPage = startPage;
						logData = new byte[dataSize];
						
						bufferOffset = 0;
						logsLeft--;
					}else{						
						finished = true;
					}
				}
				else{
					if(dataWrapped){
						// Log data runs past limitPages and continues at flashPages. Progress adds the
						// two segments. For example, with 20 steps before the wrap and 5 after, a
						// total of 25, page flashPages+3 reports 23.
						if(currentPage == memoryLayout.limitPages){
							currentPage = memoryLayout.flashPages;
						}
						
						int logSize = (memoryLayout.limitPages - startPage) + (endPage - memoryLayout.flashPages);
						int progress;
						if(currentPage > startPage){
							progress = currentPage - startPage;
						}
						else{
							progress = (memoryLayout.limitPages - startPage) + (currentPage - memoryLayout.flashPages);
						}
						notifyProgress(progress, logSize);	
					}
					else{
						notifyProgress(currentPage - startPage, endPage - startPage);
					}
				}
			}
			break;		
		}
		
		return bytesRead;
	}

	/**
	 * Returns false once finished is set, and otherwise after sending no request.
	 */
	@Override
	protected boolean hasMorePackets() {
		if(finished){
			return false;
		}
		
		boolean result = false;
		switch(stage){
		case DeviceType:
			sendBytes((byte)0x88, (byte)0x00);
			result = true;
			break;
		case DeviceHeader:
			// The device header is requested in 16-byte steps, using bufferOffset/16 as the
			// address byte.
			sendBytes((byte)0x34, (byte)0x00, (byte)((bufferOffset / 16 & 0xFF)) );
			result = true;
			break;
		case LogHeaders:
			// The page is sent high byte first. For example, page 0x0123 goes out as 0x01, 0x23.
			sendBytes((byte)0x34, (byte)((headerPage >> 8) & 0xFF), (byte)(headerPage & 0xFF));
			result = true;
			break;
		case LogData:
			// Data requests stop only once logsLeft drops below zero.
			if(logsLeft >= 0){
				sendBytes((byte)0x34, (byte)((currentPage >> 8) & 0xFF), (byte)(currentPage & 0xFF));
				result = true;
			}
			break;
		default:
			break;
		}
		return result;
	}
	
	/**
	 * A device-type reply that starts with 'Z' is accepted without the base checksum.
	 */
	@Override
	protected boolean verifyChecksum(byte[] packet){
		if(stage == Stage.DeviceType && packet[0] == 'Z') return true;
		return super.verifyChecksum(packet);
	}

}
