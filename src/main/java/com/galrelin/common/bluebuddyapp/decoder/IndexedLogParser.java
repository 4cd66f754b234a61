/*
 * Decodes one downloaded dive log into a header holding the profile points, water temperatures,
 * optional air pressures and the dive date. Header values are read at fixed offsets, with the date
 * and sample-rate fields shifted 4 bytes when packet.state is 28. The state then sets where the
 * log header starts, and a 3-byte signature decides whether each sample carries an air-pressure
 * word. Samples are read in blocks, each block's count coming from the header or from a 0x01 event
 * record, and other event records between blocks are skipped. The result is passed to finish.
 */
package com.galrelin.common.bluebuddyapp.decoder;

import android.content.Context;
import android.graphics.PointF;

import com.galrelin.common.bluebuddyapp.dcdownload.DownloadPacket;
import com.galrelin.common.bluebuddyapp.log.BlueBuddyLogHeader;
import com.galrelin.common.util.DateTime;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.divelog.log.DiveLogUserData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Parses a single downloaded dive log whose samples are grouped in blocks
 * separated by event records.
 */
public class IndexedLogParser extends DecoderBase {

	private static final byte[] SIGNATURE_BYTES = new byte[] { 0x03, 0x07, 0x68 };

	public IndexedLogParser(DownloadPacket packet) {
		super(packet);
	}
	
	/**
	 * Returns the byte as 0–255, or -1 when position is outside the array. For example, 0xF0 is
	 * stored as -16 and becomes 240.
	 */
	public static int readUnsignedByte(byte[] data, int position) {
		int retVal = -1;
		if (position >= 0 && position < data.length) {
			retVal = data[position];
			if (retVal < 0) {
				retVal += 256;
			}
		}
		return retVal;
	}
	
	/**
	 * Little-endian: low byte first. Bytes 0x34, 0x12 give 0x1234 = 4660. Returns -1 unless both
	 * position and position + 1 are inside the array.
	 */
	public static int readUnsignedShort(byte[] data, int position) {
		int retVal = -1;
		if (position >= 0 && position < data.length - 1) {
			int lowByte = data[position];
			if (lowByte < 0) {
				lowByte += 256;
			}
			int highByte = data[position + 1];
			if (highByte < 0) {
				highByte += 256;
			}
			retVal = (lowByte & 0xFF) | ((highByte & 0xFF) << 8);
		}
		return retVal;
	}

	@Override
	public DiveLogHeader parse(Context context) {
		byte[] data = packet.data;
		// State 28 logs place the date and sample-rate fields 4 bytes later than other states.
		int extra = (packet.state == 28) ? 4 : 0;
		
		DiveLogHeader retVal = new BlueBuddyLogHeader(DiveLogHeader.SyncState.Local);
		DiveLogProfile profile = new DiveLogProfile();
		DiveLogUserData userData = new DiveLogUserData();
		
		int mode = readUnsignedByte(data, 6);
		int depth = readUnsignedShort(data, 13);
		int duration = readUnsignedShort(data, 17);
		int year = readUnsignedShort(data, extra + 23);
		int month = readUnsignedByte(data, extra + 25);
		int day = readUnsignedByte(data, extra + 26);
		int hour = readUnsignedByte(data, extra + 27);
		int minute = readUnsignedByte(data, extra + 28);
		int second = readUnsignedByte(data, extra + 29);
		int sampleRate = readUnsignedByte(data, extra + 34);
		int position = 0;
		
		// Start of the log header for each state. Any other state starts at 0.
		if (packet.state == 25 || packet.state == 26) {
			position = 0;
		}
		else if (packet.state == 27) {
			position = 82;
		}
		else if (packet.state == 28) {
			position = 158;
		}
		else if (packet.state == 30) {
			position = 8;
		}
		
		if (packet.state == 26) {
			// the header length depends on the mode byte
			if (mode == 0x63) {
				position += 12;
			}
			else {
				position += 6;
			}
		}
		
		// this header signature marks logs whose samples carry an extra word (air pressure);
		// their header is 3 bytes longer
		byte[] testBytes = new byte[] {
				data[position + 105],
				data[position + 106],
				data[position + 110]
		};
		final boolean hasExtraFirstWord = Arrays.equals(testBytes, SIGNATURE_BYTES);
		if (hasExtraFirstWord) {
			position += 3;
		}
		
		// The sample count of the first block sits just before the samples, which begin at
		// position + 118.
		int currentSampleCountdown = readUnsignedShort(data, position + 116);
		int currentTime = 0;
		position += 118;
		
		List<PointF> profileSamples = new ArrayList<PointF>();
		List<Float> waterTemps = new ArrayList<Float>();
		List<Float> airPressures = new ArrayList<Float>();
		
		// Each sample holds a 2-byte depth in hundredths, an optional 2-byte pressure word and a
		// 1-byte temperature. A depth of 1234 becomes 12.34.
		while (position < data.length) {
			int currentDepth = readUnsignedShort(data, position);
			position += 2;
			
			int airPressure = 0;
			if (hasExtraFirstWord) {
				airPressure = readUnsignedShort(data, position);
				position += 2;
			}
			
			int temp = readUnsignedByte(data, position);
			++position;
			
			// Sample times step by sampleRate: with a rate of 10, the samples fall at 0, 10, 20
			// and so on.
			int nextTime = currentTime + sampleRate;

			// The countdown reaches 0 after the last sample of a block, and only then are event
			// records read.
			--currentSampleCountdown;
			if (currentSampleCountdown <= 0) {
				// the sample block is done: skip event records until a 0x01 record
				// gives the number of samples in the next block
				while (true) {
					int loggedCmd = readUnsignedByte(data, position);
					++position;
					
					// A 0x04 record carries 4 data bytes. A 0x01 record has 2 bytes skipped
					// followed by the next block's count. Any other record carries 2 bytes.
					if (loggedCmd == 0x04) {
						position += 4;
					}
					else if (loggedCmd == 0x01) {
						position += 2;
						currentSampleCountdown = readUnsignedShort(data, position);
						position += 2;
					}
					else {
						position += 2;
					}
					
					// Stops once the next block count is read or the data runs out.
					if (position >= data.length || loggedCmd == 0x01) {
						break;
					}
				}
			}
			
			profileSamples.add(new PointF(currentTime, currentDepth / 100.0f));
			waterTemps.add((float) temp);

			// A pressure of 0 adds nothing, and 0xFFFF adds nothing either. A valid value fills
			// every sample still lacking a pressure: if samples 1–3 read 0 and sample 4 reads
			// 2000, four entries of 200.0 are added.
			if (airPressure != 0) {
				while (airPressures.size() < profileSamples.size() && airPressure != 0xFFFF) {
					airPressures.add(airPressure / 10f);
				}
			}
			
			currentTime = nextTime;
		}
		
		profile.setPoints(profileSamples);
		profile.setWaterTemperatures(waterTemps);
		// Repeating the last pressure pads the list to one entry per sample. Pressures are stored
		// only if at least one was read.
		if (airPressures.size() > 0) {
			while (airPressures.size() < profileSamples.size()) {
				airPressures.add(airPressures.get(airPressures.size() - 1));
			}
			profile.setAirPressures(airPressures);
		}
		profile.setDepth(depth / 100.0f);
		// The longer of the header duration and the summed sample time is used.
		profile.setTime(Math.max((float) duration, (float) currentTime));
		DateTime diveTime = new DateTime();
		diveTime.setField(Calendar.YEAR, year);
		// The log stores months 1–12, while Calendar counts from 0.
		diveTime.setField(Calendar.MONTH, month - 1);
		diveTime.setField(Calendar.DAY_OF_MONTH, day);
		diveTime.setField(Calendar.HOUR_OF_DAY, hour);
		diveTime.setField(Calendar.MINUTE, minute);
		diveTime.setField(Calendar.SECOND, second);
		userData.setDiveDate(diveTime);
		// The dive number is taken from packet.logRecord.size.
		userData.setDiveNumber(packet.logRecord.size);

		retVal.setProfile(profile);
		retVal.setUserData(userData);
		
		return finish(retVal, context);
	}
	
}
