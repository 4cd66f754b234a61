/*
 * Downloads dive logs over an ASCII-framed protocol. Each reply is decoded from hex and fills one
 * of three buffers in turn: the 112-byte device header, a log header, and that log's sample data.
 * Device header bytes are read upward from address 0. After that, reads go downward from
 * totalLength, using bytesLeft as the moving upper bound, and each block fills its buffer from the
 * end toward the start. Each full log header is parsed and reported. Each log's data is checked
 * against its length field and then passed on as a type 33 result. Any parse failure sets failed,
 * which stops all further requests.
 */
package com.galrelin.common.bluebuddyapp.dcdownload;

import android.util.Log;

import com.galrelin.common.bluebuddy.communication.dcbuddy.DcBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.communication.dcbuddy.DeviceProfile;
import com.galrelin.common.bluebuddyapp.decoder.Model33Decoder;
import com.galrelin.common.bluebuddyapp.log.FingerprintManager;
import com.galrelin.common.bluebuddyapp.log.FingerprintRecord;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class MaresPuckDownloader extends DcBuddyDownloader {

	private enum State {
		DeviceHeader,
		LogHeader,
		LogData,
	};
	
	/**
	 * offset counts the bytes already copied into the current state's buffer. It is reset to 0 on
	 * every state change.
	 */
	private State state;
	
	private byte[] deviceHeader;
	private int deviceModel;
	private String deviceId;
	private int logCount;
	private int totalLength;
	
	private int logsLeft;
	private byte[] logHeader;
	private int headerSize;
	/**
	 * bytesLeft is the top of the region not yet read. Every request after the device header is
	 * addressed below it.
	 */
	private int bytesLeft;
	private byte[] logData;
	private int logDataSize;
	private com.galrelin.common.util.DateTime logDate;
	private LogRecord logInfo;
	
	private com.galrelin.common.bluebuddy.communication.dcbuddy.DeviceProfile deviceType;
	private FingerprintManager logger;
	private FingerprintRecord currentLog;
	private int offset;
	private boolean failed;
	
	
	public MaresPuckDownloader(DcBuddyCommunicationManager communication){
		super(communication);
	}
	
	/**
	 * A frame is '<', two hex characters per byte, two hex checksum characters, then '>'. For
	 * example, "<0A71>" decodes to the single byte 0x0A, because '0' (0x30) plus 'A' (0x41) is
	 * 0x71. Returns null for a bad length, bad brackets or a checksum mismatch.
	 */
	private byte[] decodeAsciiPacket(byte[] encodedPacket){
		byte[] decoded = null;
		
		Log.d("DcBuddyMaresPuckDler", "  Decoding ASCII packet");
		
		if(encodedPacket != null && encodedPacket.length >= 4 && encodedPacket.length % 2 == 0){
			String encodedString;
			
			try {
				encodedString = new String(encodedPacket, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.w("DcBuddyMaresPuckDler", "  Encoded packet could not be converted to ASCII string");
				Log.w("DcBuddyMaresPuckDler", e.getMessage());
				return null;
			}
			
			Log.d("DcBuddyMaresPuckDler", "  Encoded packet string:");
			Log.d("DcBuddyMaresPuckDler", encodedString);
			
			if(encodedString.charAt(0) == '<' && encodedString.charAt(encodedPacket.length - 1) == '>'){
				decoded = new byte[(encodedPacket.length - 4) / 2];
				String packetRead = encodedString.charAt(encodedString.length() - 3) + "" +  encodedString.charAt(encodedString.length() - 2);
				int packetChk = Integer.parseInt( packetRead, 16);
				int packetChk1 = 0;
				
				for(int i = 0; i < decoded.length; i++){
					String byteStr = "" + encodedString.charAt(i*2+1) + encodedString.charAt(i*2+2);
					int returnedByte = Integer.parseInt(byteStr, 16);
					// The checksum adds the ASCII codes of the hex characters, not the decoded
					// byte values.
					packetChk1 += encodedPacket[i*2+1] + encodedPacket[i*2+2];
					decoded[i] = (byte)returnedByte;
				}
				
				
				if ( (packetChk1 & 0xFF) == packetChk){
					Log.d("DcBuddyMaresPuckDler", "  Decoding packet completed");
				} 
				else{
					Log.w("DcBuddyMaresPuckDler", "  Packet checksums did not match");
					Log.w("DcBuddyMaresPuckDler", "  Eexpected: " + packetChk);
					Log.w("DcBuddyMaresPuckDler", "  Actual: " + (packetChk1 & 0xFF));
					return null;
				}
			}
			else{
				Log.w("DcBuddyMaresPuckDler", "  Encoded packet had invalid brackets");
				Log.w("DcBuddyMaresPuckDler", "  Eexpected: <>");
				Log.w("DcBuddyMaresPuckDler", "  Actual: " + 
						encodedString.charAt(0) + encodedString.charAt(encodedPacket.length - 1));
				return null;
			}
		}
		else{
			Log.w("DcBuddyMaresPuckDler", "  Encoded packet had invalid length " + encodedPacket.length);
			return null;
		}
		
		return decoded;
	}
	
	/**
	 * Returns false if the header is an end marker, comes from an unhandled model, or matches the
	 * latest stored fingerprint. Any false result ends the download.
	 */
	private boolean parseLogHeader(){
		if(logHeader == null || logHeader.length < headerSize){
			return false;
		}
		
		// A model 7 header whose last two bytes are both 0xFF counts as no log.
		if(deviceModel == 7){
			int endMarker = (int)logHeader[headerSize - 1] & 0xFF;
			int prevMarker = (int)logHeader[headerSize - 2] & 0xFF;
			if(endMarker == 0xFF && prevMarker == 0xFF){
				return false;
			}
		}
		else if(deviceModel == 19){
			// A model 19 header must end with 0xAA, 0xBB, 0xCC.
			int endMarker = (int)logHeader[headerSize - 1] & 0xFF;
			if(endMarker != 0xCC){
				return false;
			}
			
			endMarker = (int)logHeader[headerSize - 2] & 0xFF;
			if(endMarker != 0xBB){
				return false;
			}
			
			endMarker = (int)logHeader[headerSize - 3] & 0xFF;
			if(endMarker != 0xAA){
				return false;
			}
		}
		else{
			return false;
		}
		
		// The year, month, day, hour, minute and sample count sit just before the last backupSize
		// bytes of the header.
		int backupSize = deviceModel == 7 ? 2 : 9;
		
		// A header equal to the last saved log's fingerprint stops the download at that log.
		if(currentLog != null && Arrays.equals(logHeader, currentLog.fingerprint)){
			return false;
		}
		else{
			int sampleCount = (int)logHeader[headerSize - backupSize - 1] & 0xFF;
			int minute = (int)logHeader[headerSize - backupSize - 2] & 0xFF;
			int hour = (int)logHeader[headerSize - backupSize - 3] & 0xFF;
			int day = (int)logHeader[headerSize - backupSize - 4] & 0xFF;
			int month = (int)logHeader[headerSize - backupSize - 5] & 0xFF;
			int year = ((int)logHeader[headerSize - backupSize - 6] & 0xFF) + 2000;
						
			logDate = new com.galrelin.common.util.DateTime(year, month - 1, day, hour, minute);
			
			if(deviceModel == 7){
				logDataSize = sampleCount * 2;
			}
			else if(deviceModel == 19){
				logDataSize = sampleCount * 3;
			}
			else{
				logDataSize = sampleCount * 2;
			}
			
			// The 2 extra bytes hold the length field that parseLogData reads. For example, model
			// 7 with 100 samples gives 202 bytes.
			logDataSize += 2;
			
			logInfo = new LogRecord();
			logInfo.address = bytesLeft;
			logInfo.end = logDataSize;
			logInfo.size = logsLeft;
			logInfo.header = logHeader;
			logInfo.entry = logDate;
			
			notifyInfo(logInfo);
		}
		
		return true;
	}
	
	/**
	 * The uint16 at offset 0 must equal the buffer length plus 60 for model 19, or plus 53
	 * otherwise. For example, 202 bytes must carry 255.
	 */
	private boolean parseLogData(){
		// Check log length
		if(logData.length >= 2){					// Min size
			int lengthField = Model33Decoder.readUInt16(logData, 0);
			int calculatedLength = logData.length;
			
			switch (deviceModel) {
			case 19:
				calculatedLength += 60;
				break;
			default:
				calculatedLength += 53;
				break;
			}
			
			if(lengthField == calculatedLength){
				DownloadPacket packet = new DownloadPacket();
				packet.data = logData;
				packet.logRecord = logInfo;
				packet.state = deviceModel;
				packet.type = 33;
				
				notifyResult(packet);
			}
			else{
				return false;
			}
		}
		else{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns the number of decoded bytes copied, or 0 when decoding fails.
	 */
	@Override
	protected int onFullPacketRead(byte[] packet) {
		Log.d("DcBuddyMaresPuckDler", "onFullDcPacketRead");
	
				
		int bytesRead = 0;
		
		byte[] decodedPacket = decodeAsciiPacket(packet);
		if(decodedPacket != null){
			Log.d("DcBuddyMaresPuckDler", "  Handling packet in state " + state.toString());
			switch(state){
			case DeviceHeader:
				// Trim shortened header block
				bytesRead = Math.min(decodedPacket.length, 112 - offset);
				System.arraycopy(decodedPacket, 0, deviceHeader, offset, bytesRead);				
				offset += bytesRead;
				
				if(offset == 112){							// Check if header completed
					if(parseDeviceHeader()){
						offset = 0;
						bytesLeft = totalLength;
						logHeader = new byte[headerSize];
						logsLeft = this.logCount;
						state = State.LogHeader;
					}else{
						failed = true;
					}
				}
				break;
				
			case LogHeader:
				// Trim log header block
				bytesRead = Math.min(decodedPacket.length, headerSize - offset);
				int srcOffset = decodedPacket.length - bytesRead;
				// Blocks fill from the end of the buffer. For example, with a 202-byte log and a
				// 32-byte block, the first block lands at index 170 and the next at 138.
				int dstOffset = logHeader.length - offset - bytesRead;
				
				System.arraycopy(decodedPacket, srcOffset, logHeader, dstOffset, bytesRead);
				offset += bytesRead;
				
				
				
				if(offset == headerSize){
					if(parseLogHeader()){
						// Moves the read position below the header and 42 more bytes, where the
						// log data is requested next.
						bytesLeft -= headerSize + 42;
						
						offset = 0;
						logData = new byte[logDataSize];
						
						state = State.LogData;
					}else{						
						failed = true;
					}
				}
				break;
				
			case LogData:		
				// Trim log data block
				bytesRead = Math.min(decodedPacket.length, logData.length - offset);
				srcOffset = decodedPacket.length - bytesRead;
				dstOffset = logData.length - offset - bytesRead;
				System.arraycopy(decodedPacket, srcOffset, logData, dstOffset, bytesRead);
				offset += bytesRead;
				
				if(offset == logData.length){
					if(parseLogData()){
						// Moves the read position below this log's data, so the next header is
						// read from there.
						bytesLeft = bytesLeft - logData.length;
						offset = 0;
						logHeader = new byte[headerSize];
						logsLeft--;
						state = State.LogHeader;
					}else{						
						failed = true;
					}
				}
				else{
					notifyProgress(offset, logData.length);
				}
				break;
			}
		}
		return bytesRead;
	}


	/**
	 * Resets the state, sends the device profile first, and then issues the first header request.
	 */
	@Override
	public void processLog(FingerprintManager logger) {		
		Log.d("DcBuddyMaresPuckDler", "start");
		this.logger = logger;
		state = State.DeviceHeader;
		deviceHeader = new byte[112];
		failed = false;
		
		if(this.deviceType != null){
			sendCommand(deviceType);
		}
		else{
			sendCommand(DeviceProfile.profileFor(DeviceProfile.DiveComputerModel.MaresPuck));
		}
		
		offset = 0;
		hasMorePackets();
	}

	/**
	 * Builds and sends the 12-byte request for the current position. Returns false once a parse
	 * has failed or no logs are left.
	 */
	@Override
	protected boolean hasMorePackets() {		
		if(failed){
			return false;
		}
		
		byte[] canBus = { '<', (byte)0x35, (byte)0x31, (byte)0x00, (byte)0x00, (byte)0x00,  (byte)0x00, (byte)0x32, (byte)0x30, (byte)0x00, (byte)0x00, (byte)0x3e };
		
		int addr = 0;
		switch(state){
		case DeviceHeader:
			addr = offset;
			break;
				
		case LogHeader:
			if(logsLeft > 0){
				// Reads go downward from the top. For example, bytesLeft 500 and offset 32 give
				// address 436.
				addr = bytesLeft - offset - 32;
			}else{
				return false;
			}
			break;
			
		case LogData:
			addr = bytesLeft - offset - 32;
			break;
			
		default:
			return false;
		}
		
		int low = (addr & 0xFF);
		int high = (addr & 0xFF00) >> 8;
		// The address is written low byte first as four hex characters. For example, 0x0150
		// becomes "5001".
		String b = String.format("%02X%02X", low, high );
		int n = 3;
		for(int i = 0; i < 4; i++){
			canBus[i + n] = (byte) b.charAt(i);
		}
		int chk = 0;
		// The checksum is the low byte of the sum of characters 1 to 8, written as two hex
		// characters.
		for(int i = 1; i < 9; i++){
			chk += (int) canBus[i];
		}
		b = String.format("%02X", chk & 0xFF );
		n = 9;
		for(int i = 0; i < 2; i++){
			canBus[i + n] = (byte) b.charAt(i);
		}
		
		
		
				
		sendBytes(canBus);
		return true;		
	}

	@Override
	public String getDescription() {
		// Returns null until the device header has been parsed.
		return deviceId;
	}
	
	/**
	 * Reads the model from byte 1, the id from bytes 8 and 9, the log count from byte 80, and the
	 * total length from byte 107. It then looks up that device's latest stored log.
	 */
	private boolean parseDeviceHeader(){
		if(deviceHeader == null || deviceHeader.length < 112){
			return false;
		}
		
		deviceModel = (int)deviceHeader[1] & 0xFF;
		deviceId = String.format("%02X%02X", deviceHeader[8], deviceHeader[9]);
		logCount = (int)deviceHeader[80] & 0xFF;
		totalLength = Model33Decoder.readUInt16(deviceHeader, 107);
		
		if(logger != null){
			currentLog = logger.findLatestByDevice(33, deviceModel, deviceId);
		}		
				
		// Only models 7 and 19 set headerSize. Other models are rejected later by parseLogHeader.
		if(deviceModel == 7){
			headerSize = 11;
		}
		else if(deviceModel == 19){
			headerSize = 18;	
		}
		
		
		
		return true;
	}
	
	public void setDeviceType(com.galrelin.common.bluebuddy.communication.dcbuddy.DeviceProfile device){
		this.deviceType = device;
	}

}
