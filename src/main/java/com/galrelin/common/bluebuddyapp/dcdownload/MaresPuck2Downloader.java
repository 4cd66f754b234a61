/*
 * Downloads dive logs over a request/response state machine. hasMorePackets sends the request for
 * the current state, and onFullPacketRead checks the reply frame, copies its payload into that
 * state's buffer and moves the state on. processLog must be called first: it resets the state,
 * allocates the device header buffer, sends the profile command and issues the first request.
 * After a 16-byte device header, it reads a 76-byte structure block and a 49-byte history block,
 * each from a first address with a second one as fallback. It then walks memory downward from the
 * start address, reading a 92-byte header and then the data of each log, reporting them through
 * notifyInfo and notifyResult.
 */
package com.galrelin.common.bluebuddyapp.dcdownload;

import android.util.Log;

import com.galrelin.common.bluebuddy.communication.dcbuddy.DcBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.communication.dcbuddy.DeviceProfile;
import com.galrelin.common.bluebuddyapp.decoder.Model34Decoder;
import com.galrelin.common.bluebuddyapp.log.FingerprintManager;
import com.galrelin.common.bluebuddyapp.log.FingerprintRecord;
import com.galrelin.common.util.DateTime;

import java.util.Arrays;

public class MaresPuck2Downloader extends DcBuddyDownloader {

	/**
	 * The A states are tried first. A B state is entered only when the A block fails its check,
	 * and it reads the same length from another address.
	 */
	private enum State {
		ConnectionInitializer,
		DeviceHeaderFactory,
		DeviceHeaderStructureA,
		DeviceHeaderStructureB,
		DeviceHeaderHistoryA,
		DeviceHeaderHistoryB,
		LogHeader,
		LogData,
	}
	
	private State state;
	/**
	 * Once set, hasMorePackets returns false, so no further request is sent.
	 */
	private boolean failed;
	private byte[] deviceHeader;
	private int modelId;
	private String deviceId;
	/**
	 * Number of bytes already filled in the current log header or data buffer. It is reset to 0
	 * before each one, and in LogData it also moves the next read address down.
	 */
	private int offset;
	private byte[] deviceStructure;
	private byte[] historyHeader;
	private int startAddress;
	private int logCount;
	private int logsRemaining;
	/**
	 * Read position that only moves down. It starts at startAddress and drops by 92 after each
	 * header and by the data size after each log, so a log's header lies just below the previous
	 * position and its data just below the header.
	 */
	private int nextAddress;
	private byte[] logHeader;
	private DateTime logDate;
	private int logDataSize;
	private byte[] logData;
	private DeviceProfile deviceProfile;
	private LogRecord logRecord;
	private FingerprintManager fingerprintManager;
	private FingerprintRecord fingerprint;
	
	/**
	 * The model id comes from the first two bytes, and the device id from bytes 2 to 5 as eight
	 * upper-case hex digits. Together they select the newest stored fingerprint for this device,
	 * which processLogHeader compares headers against.
	 */
	private boolean readDeviceHeader() {
		if (deviceHeader == null || deviceHeader.length != 16) {
			return false;
		}
		modelId = Model34Decoder.readUInt16(deviceHeader, 0);
		deviceId = String.format("%02X%02X%02X%02X",
				deviceHeader[2], deviceHeader[3],
				deviceHeader[4], deviceHeader[5]);
		if (fingerprintManager != null) {
			fingerprint = fingerprintManager.findLatestByDevice(34, modelId, deviceId);
		}
		return true;
	}
	
	private boolean readDeviceStructure() {
		if (deviceStructure == null || deviceStructure.length != 76) {
			return false;
		}
		// A first byte other than 0xAA rejects the block. onFullPacketRead then moves from the A
		// address to the B address, or fails if this was already the B read.
		if (deviceStructure[0] != (byte)0xAA) {
			return false;
		}
		// Address from which the log walk starts going downward.
		startAddress = Model34Decoder.readInt32(deviceStructure, 0x01);
		return true;
	}
	
	private boolean readHistoryHeader() {
		if (historyHeader == null || historyHeader.length != 49) {
			return false;
		}
		if (historyHeader[0] != (byte)0xAA) {
			return false;
		}
		// Number of logs the walk will read, loaded into logsRemaining once the history block is
		// accepted.
		logCount = Model34Decoder.readUInt16(historyHeader, 0x01);
		return true;
	}
	
	private boolean processLogHeader() {
		if (logHeader == null || logHeader.length < 92) { return false; }
		if (fingerprint != null) {
			// A header byte-for-byte equal to the stored fingerprint returns false here, which
			// makes onFullPacketRead set failed. No log at or past it is requested.
			if (Arrays.equals(logHeader, fingerprint.fingerprint)) {
				return false;
			}
		}
		int logSize;
		// Model 0x0010 keeps the date fields from 0x02 to 0x0A and the size at 0x5A. Other models
		// keep the size at 0x02 and the date from 0x06. In both layouts the year is stored as an
		// offset from 1900.
		if (modelId == 0x0010) {
			int hour = Model34Decoder.readUInt16(logHeader, 0x02);
			int minute = Model34Decoder.readUInt16(logHeader, 0x04);
			int day = Model34Decoder.readUInt16(logHeader, 0x06);
			int month = Model34Decoder.readUInt16(logHeader, 0x08);
			int year = Model34Decoder.readUInt16(logHeader, 0x0A);
			logDate = new DateTime(1900 + year, month, day, hour, minute);
			logSize = Model34Decoder.readUInt16(logHeader, 0x5A);
		} else {
			logSize = Model34Decoder.readUInt16(logHeader, 0x02);
			int hour = Model34Decoder.readUInt16(logHeader, 0x06);
			int minute = Model34Decoder.readUInt16(logHeader, 0x08);
			int day = Model34Decoder.readUInt16(logHeader, 0x0A);
			int month = Model34Decoder.readUInt16(logHeader, 0x0C);
			int year = Model34Decoder.readUInt16(logHeader, 0x0E);
			logDate = new DateTime(1900 + year, month, day, hour, minute);
		}
		// Size in bytes of the data that follows the header; a stored size of 100 gives 100*8+4 =
		// 804 bytes.
		logDataSize = (logSize * 8) + 4;
		logRecord = new LogRecord();
		logRecord.address = nextAddress;
		logRecord.end = logDataSize;
		// Holds the number of logs still to read, counting this one, because logsRemaining is only
		// decremented after the data is done.
		logRecord.size = logsRemaining;
		logRecord.header = logHeader;
		logRecord.entry = logDate;
		notifyInfo(logRecord);
		return true;
	}
	
	private boolean processLogData() {
		if (logData.length < 4) { return false; }
		// The first four data bytes must equal data plus header length; for 804 data bytes that is
		// 804+92 = 896. A mismatch makes the caller set failed.
		if (Model34Decoder.readInt32(logData, 0) != logData.length + logHeader.length) { return false; }
		DownloadPacket packet = new DownloadPacket();
		packet.data = logData;
		packet.logRecord = logRecord;
		packet.state = modelId;
		packet.type = 34;
		notifyResult(packet);
		return true;
	}
	
	/**
	 * Returns false once failed is set, when no logs remain, or for a state not listed. Otherwise
	 * it sends the request for the current state and returns true. ConnectionInitializer sends its
	 * own two-byte command instead of a read.
	 */
	@Override
	protected boolean hasMorePackets() {
		if (failed) { return false; }
		int address = 0;
		int length = 0;
		switch (state) {
			case ConnectionInitializer:
				sendBytes((byte) 0xC2, (byte) 0x67);
				return true;
			case DeviceHeaderFactory:
				address = 0x0000;
				length = 16;
				break;
			case DeviceHeaderStructureA:
				address = 0x2000;
				length = 76;
				break;
			case DeviceHeaderStructureB:
				address = 0x3000;
				length = 76;
				break;
			case DeviceHeaderHistoryA:
				address = 0x6000;
				length = 49;
				break;
			case DeviceHeaderHistoryB:
				address = 0x7000;
				length = 49;
				break;
			case LogHeader:
				// Ends the download after the last log, and at once when the history block
				// reported zero logs.
				if (logsRemaining <= 0) { return false; }
				address = nextAddress - 92;
				length = 92;
				break;
			case LogData:
				// Data is read in 256-byte blocks from the top of the data area downward. With 256
				// bytes already filled, the next block is the 256 bytes ending 256 below
				// nextAddress.
				address = nextAddress - offset - 256;
				length = 256;
				break;
			default:
				return false;
		}
		// Read command: opcode, then 32-bit address and 32-bit length, little-endian
		sendBytes(
				(byte) 0xE7,
				(byte) 0x42,
				(byte) (address & 0xFF),
				(byte) ((address >> 8) & 0xFF),
				(byte) ((address >> 16) & 0xFF),
				(byte) ((address >> 24) & 0xFF),
				(byte) (length & 0xFF),
				(byte) ((length >> 8) & 0xFF),
				(byte) ((length >> 16) & 0xFF),
				(byte) ((length >> 24) & 0xFF));
		return true;
	}
	
	/**
	 * A frame must be at least 3 bytes long, with its first two bytes matching the checks below
	 * and its last byte equal to the first. The payload is the packet.length - 3 bytes between
	 * index 2 and the last byte. Returns the number of bytes used in the current state, which is
	 * the whole reply for the initializer, or 0 when the packet is rejected or not used.
	 */
	@Override
	protected int onFullPacketRead(byte[] packet) {
		Log.d("DcBuddyMaresPuck2Dler", "onFullDcPacketRead");
		if (packet == null || packet.length < 3) {
			Log.w("DcBuddyMaresPuck2Dler", "Packet size was invalid (<3)");
			return 0;
		}
		if (packet[0] != (byte)0xEA || packet[1] != (byte)0xAA || packet[packet.length - 1] != (byte)0xEA) {
			Log.w("DcBuddyMaresPuck2Dler",
					String.format(
							"Packet did not have a valid ACK (%02X, %02X, %02X)",
							packet[0],
							packet[1],
							packet[packet.length - 1]));
			return 0;
		}
		Log.d("DcBuddyMaresPuck2Dler", "  Handling packet in state " + state.toString());
		int length = 0;
		switch (state) {
			case ConnectionInitializer:
				// Only a reply of exactly 143 bytes advances the state. Any other length leaves
				// the state unchanged, so the next hasMorePackets call repeats the initializer.
				if (packet.length == 143) {
					state = State.DeviceHeaderFactory;
					length = packet.length;
				}
				break;
			case DeviceHeaderFactory:
				// Header blocks must arrive in one reply, because offset stays 0 in these states.
				// A shorter payload is copied but leaves the state unchanged, so the whole block
				// is requested again.
				length = Math.min(packet.length - 3, 16 - offset);
				System.arraycopy(
						packet,
					 	2,
						deviceHeader,
						0,
						length);
				if (length == 16) {
					if (readDeviceHeader()) {
						deviceStructure = new byte[76];
						state = State.DeviceHeaderStructureA;
					} else {
						failed = true;
					}
				}
				break;
			case DeviceHeaderStructureA:
			case DeviceHeaderStructureB:
				length = Math.min(packet.length - 3, 76 - offset);
				System.arraycopy(
						packet,
					 	2,
						deviceStructure,
						0,
						length);
				if (length == 76) {
					if (readDeviceStructure()) {
						historyHeader = new byte[49];
						state = State.DeviceHeaderHistoryA;
					} else if (state == State.DeviceHeaderStructureA) {
						state = State.DeviceHeaderStructureB;
					} else {
						failed = true;
					}
				}
				break;
			case DeviceHeaderHistoryA:
			case DeviceHeaderHistoryB:
				length = Math.min(packet.length - 3, 49 - offset);
				System.arraycopy(
						packet,
					 	2,
						historyHeader,
						0,
						length);
				if (length == 49) {
					if (readHistoryHeader()) {
						// Prepares the log walk. It clears offset, starts at startAddress, and
						// loads the log count read from the history block.
						offset = 0;
						nextAddress = startAddress;
						logHeader = new byte[92];
						logsRemaining = logCount;
						state = State.LogHeader;
					} else if (state == State.DeviceHeaderHistoryA) {
						state = State.DeviceHeaderHistoryB;
					} else {
						failed = true;
					}
				}
				break;
			case LogHeader:
				length = Math.min(packet.length - 3, 92 - offset);
				// Header bytes are taken from the end of the payload, just before the trailing
				// frame byte, and written into logHeader from its end backward, matching the
				// downward walk through memory.
				System.arraycopy(
						packet,
						packet.length - length - 1,
						logHeader,
						logHeader.length - offset - length,
						length);
				offset += length;
				if (offset == 92) {
					if (processLogHeader()) {
						nextAddress -= 92;
						offset = 0;
						logData = new byte[logDataSize];
						state = State.LogData;
					} else {
						failed = true;
					}
				}
				break;
			case LogData:
				length = Math.min(packet.length - 3, logData.length - offset);
				// A data reply must supply a full 256-byte block or exactly the bytes still
				// missing. Anything else returns 0 and leaves offset unchanged, so the same block
				// is requested again. With 804 bytes, three blocks fill bytes 548 to 803, 292 to
				// 547 and 36 to 291. The fourth read still asks for 256 bytes, but only its top 36
				// bytes are copied into bytes 0 to 35.
				if (length != 256 && length != logData.length - offset) {
					Log.w("DcBuddyMaresPuck2Dler", "  Unexpected data length - retrying");
					return 0;
				}
				System.arraycopy(
						packet,
						packet.length - length - 1,
						logData,
						logData.length - offset - length,
						length);
				offset += length;
				if (offset == logData.length) {
					if (processLogData()) {
						// Moves below this log's data, where the next log's header ends, and
						// returns to LogHeader for it.
						nextAddress -= logData.length;
						offset = 0;
						logHeader = new byte[92];
						logsRemaining--;
						state = State.LogHeader;
					} else {
						failed = true;
					}
				} else {
					// Progress counts bytes of the current log only, not of the whole download.
					notifyProgress(offset, logData.length);
				}
				break;
		}
		return length;
	}

	/**
	 * Must be called before any packets are handled, because it sets the state and allocates
	 * deviceHeader, which the DeviceHeaderFactory state copies into. The profile set by
	 * setDeviceType is used if present, otherwise the MaresPuck2 profile. The profile command goes
	 * out before the first request.
	 */
	@Override
	public void processLog(FingerprintManager fingerprints) {
		Log.d("DcBuddyMaresPuck2Dler", "start");
		this.fingerprintManager = fingerprints;
		this.state = State.ConnectionInitializer;
		deviceHeader = new byte[16];
		failed = false;
		if (deviceProfile != null) {
			sendCommand(deviceProfile);
		} else {
			sendCommand(DeviceProfile.profileFor(DeviceProfile.DiveComputerModel.MaresPuck2));
		}
		offset = 0;
		hasMorePackets();
	}
	
	/**
	 * Stays null until the device header has been parsed.
	 */
	@Override
	public String getDescription() {
		return deviceId;
	}
	
	protected MaresPuck2Downloader(DcBuddyCommunicationManager commMgr) {
		super(commMgr);
	}

	/**
	 * Takes effect only if called before processLog, which is when the profile command is sent;
	 * createDownloader calls it right after construction.
	 */
	public void setDeviceType(DeviceProfile deviceType) {
		this.deviceProfile = deviceType;
	}
}
