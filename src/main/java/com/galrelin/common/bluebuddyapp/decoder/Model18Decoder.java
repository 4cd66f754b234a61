/*
 * Decodes a dive log from packet.data, where a fixed header holding max depth, bottom time,
 * timestamp, recording rate and surface interval comes before a stream of readings. parse shifts
 * the header offsets by packet.state and by a three-byte signature that also turns on per-reading
 * pressure. It then walks the stream, where temperature bytes separate groups of blockSize
 * readings and a run of readings ends when a counter, reloaded by escape records, runs out. Depth,
 * temperature and pressure go into parallel lists before finish applies the shared defaults.
 */
package com.galrelin.common.bluebuddyapp.decoder;

import android.content.Context;
import android.graphics.PointF;

import com.galrelin.common.bluebuddyapp.dcdownload.DownloadPacket;
import com.galrelin.common.bluebuddyapp.log.BlueBuddyLogHeader;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.divelog.log.DiveLogUserData;
import com.galrelin.common.util.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Model18Decoder extends DecoderBase {
	public Model18Decoder(DownloadPacket packet) {
		super(packet);
	}

	/**
	 * Unsigned byte read: a negative Java byte gets 256 added, so 0xF0 (stored as -16) returns
	 * 240. Returns -1 when the offset is out of range.
	 */
	public static int readByte(byte[] buffer, int offset) {
		return (offset >= 0 && offset < buffer.length)
				? buffer[offset] < 0 ? (buffer[offset] + 256) : buffer[offset]
				: -1;
	}

	/**
	 * Little-endian unsigned 16-bit read, so bytes 0x10, 0x27 give 0x2710 = 10000. Returns -1
	 * unless both bytes are inside the buffer.
	 */
	public static int readUInt16(byte[] buffer, int offset) {
		if (offset < 0 || offset >= buffer.length - 1)
			return -1;

		int value1 = buffer[offset];
		if (value1 < 0)
			value1 += 256;
		int value2 = buffer[offset + 1];
        if (value2 < 0)
            value2 += 256;

		return (value1 & 0xFF) | ((value2 & 0xFF) << 8);
	}

	@Override
	public DiveLogHeader parse(Context context) {
		byte[] buffer = packet.data; // Save some typing

		DiveLogHeader log = new BlueBuddyLogHeader(DiveLogHeader.SyncState.Local);
		DiveLogProfile profile = new DiveLogProfile();
		DiveLogUserData metadata = new DiveLogUserData();

		// Really ugly way to get the following properties...
		int depth = readUInt16(buffer, 13);
		// State 0x12 stores bottom time as it is. State 0x15 reads it two bytes later and every
		// other state reads it at byte 15, and both of those multiply it by 60, so 45 becomes
		// 2700.
		int bottomTime;
		if(packet.state == 0x12) bottomTime = readUInt16(buffer, 15);
		else if(packet.state == 0x15) bottomTime = readUInt16(buffer, 17) * 60;
		else bottomTime = readUInt16(buffer, 15) * 60;

		int offset = 0;
		// State 0x15 moves the timestamp, rate and surface-interval fields six bytes later.
		if(packet.state == 0x15) offset = 6;
		int second = readByte(buffer, 21 + offset);
		int minute = readByte(buffer, 22 + offset);
		int hour = readByte(buffer, 23 + offset);
		int year = readUInt16(buffer, 24 + offset);
		int month = readByte(buffer, 26 + offset);
		int day = readByte(buffer, 27 + offset);
		int recordingRate = readByte(buffer, 28 + offset);
		// These two bytes are combined at the end as (timeClose * 60 + someClose) * 60, so 1 and
		// 30 give 5400.
		int someClose = readByte(buffer, 31 + offset);
		int timeClose = readByte(buffer, 32 + offset);

		// Offset for the header tail: 0 for state 0x12, 0x49 for 0x15 and -1 for any other state.
		int baseIndex; switch(packet.state)
		{
			case 0x12: baseIndex = 0x00; break;
			case 0x15: baseIndex = 0x49; break;
            default: baseIndex = -1; break;
		}
		int test1 = readByte(buffer, 63 + baseIndex);
		int test2 = readByte(buffer, 64 + baseIndex);
		int test3 = readByte(buffer, 68 + baseIndex);

		// These signature bytes mark logs whose samples also carry a pressure value
		boolean complex = (test1 == 0x03) && (test2 == 0x07) && (test3 == 0x68);
		// When the signature is present, every later field moves three bytes; this happens before
		// the 0x0C shift for state 0x15, so the two shifts add up.
		if(complex) baseIndex += 0x03; // Ignore the arbitrary 3 bytes

		int blockSize = readByte(buffer, 69 + baseIndex);

		// The 0x0C shift comes after blockSize has been read, so it moves only extCounter and the
		// start of the sample stream.
		if(packet.state == 0x15) baseIndex += 0x0C;
		int extCounter = readUInt16(buffer, 74 + baseIndex);

		int time = 0;
		int temperature = 0;
		// Starting one below blockSize means the stream opens with a single reading before the
		// first temperature byte. After that, each temperature byte is followed by blockSize
		// readings.
		int block = blockSize - 1;

		List<PointF> samples = new ArrayList<PointF>();
		List<Float> temperatures = new ArrayList<Float>();
		List<Float> airPressures = new ArrayList<Float>();
		int start = 76 + baseIndex;
		while (start < buffer.length) {
			int currentDepth = 0;
			int currentPressure = 0;

			if (block >= blockSize) {
				// Each block starts with a temperature byte
				temperature = readByte(buffer, start);
				block = 0;
				++start;
			}
			else if(extCounter > 0) {
				// Each reading is a 2-byte depth, followed by a 2-byte pressure only when the
				// signature is present. Both counters advance even if the depth turns out to be 0.
				currentDepth = readUInt16(buffer, start);
				start += 2;
				if (complex) {
					currentPressure = readUInt16(buffer, start);
					start += 2;
				}

				block++;
				extCounter--;
			}
			else {
				// Once the counter is used up, escape records are skipped until one tagged 0x01.
				// That record is 5 bytes and reloads extCounter from its last two bytes, while
				// 0x04 records are 5 bytes and any other tag is 3 bytes. continue then goes back
				// round the loop without adding a sample.
				int i;
				do {
					i = readByte(buffer, start++);
					if(i == 0x04) start += 4;
					else if(i == 0x01) {
						start += 2;
						extCounter = readUInt16(buffer, start);
						start += 2;
					}
					else start += 2;
				} while(start < buffer.length && i != 0x01);
				continue;
			}

			// A zero depth is dropped without advancing time.
			if(currentDepth == 0)
				continue; // Invalid reading...

			// Depth is stored in hundredths, so 1234 becomes 12.34.
			samples.add(new PointF(time, currentDepth / 100.0f));
			if(temperature != 0) {
				// A non-zero temperature is copied back over earlier samples that had none; while
				// temperature is 0 nothing is added, so the list can be shorter than samples.
				while (temperatures.size() < samples.size())
					temperatures.add(temperature * 1.0f); // Add any missing samples...
			}
			// 0 and 65535 mean no pressure; valid values are divided by 100 and copied back over
			// earlier samples the same way temperatures are.
			if(currentPressure != 0 && currentPressure != 65535) {
				while (airPressures.size() < samples.size())
					airPressures.add(currentPressure / 100.0f); // Add any missing samples...
			}

			time += recordingRate;
		}

		profile.setPoints(samples);
		profile.setWaterTemperatures(temperatures);

		if(airPressures.size() > 0) {
			while (airPressures.size() < samples.size())
				airPressures.add(airPressures.get(airPressures.size() - 1));

			profile.setAirPressures(airPressures);
		}

		profile.setDepth(depth / 100.0f);
		// Duration is the larger of the header bottom time and the summed sample time.
		profile.setTime(Math.max(bottomTime, time));
		profile.setSurfaceInterval((timeClose * 60 + someClose) * 60);

		DateTime dateTime = new DateTime();
		dateTime.setField(Calendar.YEAR, year);
		// Calendar.MONTH counts from zero, so a stored 3 becomes 2.
		dateTime.setField(Calendar.MONTH, month - 1);
		dateTime.setField(Calendar.DATE, day);
		dateTime.setField(Calendar.HOUR_OF_DAY, hour);
		dateTime.setField(Calendar.MINUTE, minute);
		dateTime.setField(Calendar.SECOND, second);

		metadata.setDiveDate(dateTime);
		metadata.setDiveNumber(packet.logRecord.size);

		log.setProfile(profile);
		log.setUserData(metadata);

		return finish(log, context);
	}


}
