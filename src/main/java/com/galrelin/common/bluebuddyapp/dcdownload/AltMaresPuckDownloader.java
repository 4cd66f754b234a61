package com.galrelin.common.bluebuddyapp.dcdownload;

import com.galrelin.common.bluebuddy.communication.dcbuddy.DcBuddyCommunicationManager;

public class AltMaresPuckDownloader extends AsciiDownloadBase {

	public AltMaresPuckDownloader(DcBuddyCommunicationManager communication) {
		super(communication);
		packetSize = 18;
	}

	@Override
	protected int onFullPacketRead(byte[] packet) {
		int bytesRead = 0;
		
		switch(stage){
		case DeviceType:
			// Only a 10-byte reply starting with 'Z' moves on to the header. Anything else leaves
			// the stage unchanged.
			if(matchesPacket(packet)){
				if(packet.length == 10){
					stage = Stage.DeviceHeader;
					offset = 0;
					deviceHeader = new byte[112];
					bytesRead = packet.length;
				}
			}
			break;
		case DeviceHeader:
			if(matchesPacket(packet)){
				int c = Math.min(packet.length - 2, 112 - offset);
				System.arraycopy(packet, 1, deviceHeader, offset, c);
				offset += c;
				
				if(offset == 112){
					if(parseDeviceHeader()){
						stage = Stage.LogHeaders;
						headerAddress = headerStart;
						// Sixteen bytes per address step. For example, a range of 10 addresses
						// needs 160 bytes.
						logHeaders = new byte[(headerEnd - headerStart) * 4 * 4];
						offset = 0;
						bytesRead = deviceHeader.length;
					}
				}else{
					bytesRead = packet.length;
				}				
			}
			break;
		case LogHeaders:
			if(matchesPacket(packet)){
				int c = Math.min(packet.length - 2, logHeaders.length - offset);
				System.arraycopy(packet, 1, logHeaders, offset, c);
				offset += c;
				headerAddress += c / 4 / 4;
				
				if(headerAddress == headerEnd){		
					// The counter is set before the first parseLogHeader call and decremented
					// after every successful one.
					logsRemaining = totalLogs;
					if(parseLogHeader()){
						
						address = logStart;
						logData = new byte[logDataLength];

						offset = 0;
						logsRemaining--;
						stage = Stage.LogData;
					}else{						
						failed = true;
					}
				}
				bytesRead = logHeaders.length;
			}
			break;
		case LogData:
			if(matchesPacket(packet)){
				bytesRead = Math.min(packet.length - 2, logData.length - offset);
				System.arraycopy(packet, 1, logData, offset, bytesRead);
				offset += bytesRead;
				address += bytesRead / 4 / 4;

				if(address == logEnd){
					finishLogData();					
					if(parseLogHeader()){
						address = logStart;
						logData = new byte[logDataLength];
						
						offset = 0;
						logsRemaining--;
					}else{						
						failed = true;
					}
				}
				else{
					if(wrapped){
						// Log data runs past wrapEnd and continues at wrapStart. Progress adds the
						// two segments. For example, with 20 steps before the wrap and 5 after, a
						// total of 25, address wrapStart+3 reports 23.
						if(address == LogLimits.wrapEnd){
							address = LogLimits.wrapStart;
						}
						
						int logSize = (LogLimits.wrapEnd - logStart) + (logEnd - LogLimits.wrapStart);
						int progress;
						if(address > logStart){
							progress = address - logStart;
						}
						else{
							progress = (LogLimits.wrapEnd - logStart) + (address - LogLimits.wrapStart);
						}
						notifyProgress(progress, logSize);	
					}
					else{
						notifyProgress(address - logStart, logEnd - logStart);
					}
				}
			}
			break;		
		}
		
		return bytesRead;
	}

	@Override
	protected boolean hasMorePackets() {
		if(failed){
			return false;
		}
		
		boolean result = false;
		switch(stage){
		case DeviceType:
			sendBytes((byte)0x88, (byte)0x00);
			result = true;
			break;
		case DeviceHeader:
			// The header address is sent in 16-byte units.
			sendBytes((byte)0x34, (byte)0x00, (byte)((offset / 16 & 0xFF)) );
			result = true;
			break;
		case LogHeaders:
			// Addresses go out high byte first here.
			sendBytes((byte)0x34, (byte)((headerAddress >> 8) & 0xFF), (byte)(headerAddress & 0xFF));
			result = true;
			break;
		case LogData:
			// This check is >= 0 because the counter drops when a log starts, so the last log is
			// still read at 0.
			if(logsRemaining >= 0){
				sendBytes((byte)0x34, (byte)((address >> 8) & 0xFF), (byte)(address & 0xFF));
				result = true;
			}
			break;
		default:
			break;
		}
		return result;
	}
	
	@Override
	protected boolean matchesPacket(byte[] packet){
		if(stage == Stage.DeviceType && packet[0] == 'Z') return true;
		return super.matchesPacket(packet);
	}

}
