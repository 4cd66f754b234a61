/*
 * Decodes a log whose temperature and max depth come from packet.logRecord.header and whose
 * samples come from packet.data. Each sample is a masked 16-bit depth, with an extra temperature
 * byte when the state is 0x13. parse puts the samples on a fixed time grid, adds a final surface
 * point, pads temperatures to the sample count and hands the log to finish.
 */
package com.galrelin.common.bluebuddyapp.decoder;

import android.content.Context;
import android.graphics.PointF;

import com.galrelin.common.bluebuddyapp.dcdownload.DownloadPacket;
import com.galrelin.common.bluebuddyapp.log.BlueBuddyLogHeader;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.divelog.log.DiveLogUserData;

import java.util.ArrayList;
import java.util.List;

public class Model33Decoder extends DecoderBase {
	public Model33Decoder(DownloadPacket packet) {
		super(packet);
	}

	/**
	 * Unsigned byte read that returns -1 when the offset is out of range.
	 */
	public static int readByte(byte[] buffer, int offset) {
		return (offset >= 0 && offset < buffer.length)
			? buffer[offset] < 0 ? (buffer[offset] + 256) : buffer[offset]
			: -1;
	}

	/**
	 * Little-endian unsigned 16-bit read that returns -1 unless both bytes are inside the buffer.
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
		byte[] headerBuffer = packet.logRecord.header;
		byte[] buffer = packet.data; // Save some typing

		DiveLogHeader log = new BlueBuddyLogHeader(DiveLogHeader.SyncState.Local);
		DiveLogProfile profile = new DiveLogProfile();
		DiveLogUserData metadata = new DiveLogUserData();

		int temperature = readByte(headerBuffer, 0);
		// Stored in tenths, so 500 gives 50.0; the value is raised if any sample is deeper.
		float maxDepth = readUInt16(headerBuffer, 1) / 10.0f;
		int diveNumber = packet.logRecord.size;
		// Each sample adds sampleRate * 10 = 20 to time.
		int sampleRate = 2;
		int time = 0;

		// Record stride is 3 bytes for state 0x13 (depth plus temperature) and 2 bytes otherwise.
		int bstep = 2;
		if (packet.state == 0x07) bstep = 2;
		else if (packet.state == 0x13) bstep = 3;

		List<PointF> samples = new ArrayList<PointF>();
		List<Float> temperatures = new ArrayList<Float>();
		// Records start at byte 2, and the loop stops once fewer than two bytes remain, so the
		// depth read stays in range. For state 0x13 the temperature byte can fall past the end,
		// and then readByte's -1 is dropped by the temp <= 0 check.
		for (int index = 2; index < buffer.length - 1; index += bstep) {
			// Only the low 11 bits hold depth, in tenths: 0x0A3C & 0x07FF = 572, which gives 57.2.
			float depth = (readUInt16(buffer, index + 0) & 0x07FF) / 10.0f;

			// Time advances before the point is added, so the first sample sits at 20, not 0.
			time = time + (sampleRate * 10);
			if (maxDepth < depth) maxDepth = depth;
			samples.add(new PointF(time, depth));
			if (packet.state == 0x13) {
				float temp = readByte(buffer, index + 2);
				// Zero and -1 are skipped; a positive value is copied back over earlier samples
				// that had none.
				if (temp <= 0) {
					// Do nothing
				}
				else {
					// Fill in the last temperature if necessary.
					while (temperatures.size() < samples.size())
						temperatures.add(temp);
				}
			}
		}

		// A closing zero-depth point one step after the last sample; its step is included in the
		// profile time.
		time += (sampleRate * 10);
		samples.add(new PointF(time, 0));

		profile.setPoints(samples);

		if(temperatures.size() > 0) {
			// The last temperature is repeated for the remaining samples, including the surface
			// point; with no temperatures at all, none are set on the profile.
			float temperature2 = temperatures.get(temperatures.size() - 1);
			// Pad added missing samples.
			while (temperatures.size() < samples.size())
				temperatures.add(temperature2);

			profile.setWaterTemperatures(temperatures);
		}

		profile.setDepth(maxDepth);
		profile.setTime(time);

		// Set some important stuff.
		metadata.setDiveDate(packet.logRecord.entry);
		metadata.setDiveNumber(diveNumber);
		// The header temperature fills both fields, so finish's fallback from the samples only
		// runs when this value is 0.
		metadata.setAirTemp(temperature);
		metadata.setWaterTemp((float) temperature);

		log.setProfile(profile);
		log.setUserData(metadata);

		return finish(log, context);
	}
}
