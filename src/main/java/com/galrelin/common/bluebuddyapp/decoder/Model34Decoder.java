/*
 * Reads max depth, temperature and three gas mixes from the header, then takes a depth from each
 * record, starting at byte 4 of the data. Only records with a positive depth are kept, on a fixed
 * 20-unit time grid. A closing surface point is added and each enabled gas becomes an AL80 tank in
 * header order. finish then replaces the first tank's spec with the gear-set tank.
 */
package com.galrelin.common.bluebuddyapp.decoder;

import android.content.Context;
import android.graphics.PointF;

import com.galrelin.common.bluebuddyapp.dcdownload.DownloadPacket;
import com.galrelin.common.bluebuddyapp.log.BlueBuddyLogHeader;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.divelog.log.DiveLogUserData;
import com.galrelin.common.simulation.tank.TankInformation;
import com.galrelin.common.simulation.tank.TankSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes type 34 packets. Header fields come from packet.logRecord.header and samples from
 * packet.data, which holds 8-byte records.
 */
public class Model34Decoder extends DecoderBase {
	public Model34Decoder(DownloadPacket packet) {
		super(packet);
	}

	/**
	 * Little-endian unsigned 16-bit read that returns -1 unless both bytes are inside the buffer.
	 */
	public static int readUInt16(byte[] buffer, int offset) {
		if (offset < 0 || offset >= buffer.length - 1)
			return -1;

		return (buffer[offset] & 0xFF & 0xFF) | ((buffer[offset + 1] & 0xFF & 0xFF) << 8);
	}

	/**
	 * Builds a little-endian 32-bit value from four bytes, with the fourth byte ending up in the
	 * top bits, including the sign bit.
	 */
	public static int readInt32(byte[] buffer, int offset) {
		if (offset < 0 || offset >= buffer.length - 1)
			return -1;

		return (buffer[offset] & 0xFF & 0xFF) | ((buffer[offset + 1] & 0xFF & 0xFF) << 8) | ((buffer[offset + 2] & 0xFF & 0xFF) << 16) | ((buffer[offset + 3] & 0xFF & 0xFF) << 24);
	}

	@Override
	public DiveLogHeader parse(Context context) {
		byte[] headerBuffer = packet.logRecord.header;
		byte[] buffer = packet.data; // Save some typing

		DiveLogHeader log = new BlueBuddyLogHeader(DiveLogHeader.SyncState.Local);
		DiveLogProfile profile = new DiveLogProfile();
		DiveLogUserData metadata = new DiveLogUserData();

		// Header temperature and max depth are in tenths, so 215 gives 21.5; maxDepth is raised if
		// a sample is deeper.
		float temperature = readUInt16(headerBuffer, 70) / 10.0f;
		float maxDepth = readUInt16(headerBuffer, 4) / 10.0f;
		// Each gas word holds an O2 percent in its low 15 bits, and a set bit 15 skips that tank:
		// 0x0020 gives a fraction of 0.32, while 0x8020 adds no tank.
		int tank1Percent = readUInt16(headerBuffer, 20);
		int tank2Percent = readUInt16(headerBuffer, 24);
		int tank3Percent = readUInt16(headerBuffer, 28);
		int diveNumber = packet.logRecord.size;
		int sampleRate = 2;
		int time = 0;

		List<PointF> samples = new ArrayList<PointF>();
		List<Float> temperatures = new ArrayList<Float>();
		// Records are 8 bytes long; depth is read from the record's first two bytes, in tenths.
		for (int index = 4; index < buffer.length; index += 8) {
			float depth = readUInt16(buffer, index + 0) / 10.0f;

			float temp = readUInt16(buffer, index + 2) / 10.0f;
			// Time advances before the depth check, so a dropped record still leaves a gap: depths
			// 5.0, 0 and 6.0 produce points at 20 and 60.
			time = time + (sampleRate * 10);

			if (depth <= 0)
				continue;

			if (maxDepth < depth) maxDepth = depth;
			samples.add(new PointF(time, depth));
			temperatures.add(temp);
		}

		// A closing zero-depth point one step later ends the profile at the surface; its step is
		// included in the profile time.
		time += (sampleRate * 10);
		samples.add(new PointF(time, 0));

		profile.setPoints(samples);
		profile.setDepth(maxDepth);
		profile.setTime(time);

		// Tank 1
		if((tank1Percent & 0x8000) == 0) {
			TankInformation tank = new TankInformation();
			tank.setTankSpec(TankSpec.forType(TankSpec.TankType.AL80));
			tank.o2Fraction = (tank1Percent & 0x7FFF) / 100.0f;
			profile.addTank(tank);
		}
		// Tank 2
		if((tank2Percent & 0x8000) == 0) {
			TankInformation tank = new TankInformation();
			tank.setTankSpec(TankSpec.forType(TankSpec.TankType.AL80));
			tank.o2Fraction = (tank2Percent & 0x7FFF) / 100.0f;
			profile.addTank(tank);
		}
		// Tank 3
		if((tank3Percent & 0x8000) == 0) {
			TankInformation tank = new TankInformation();
			tank.setTankSpec(TankSpec.forType(TankSpec.TankType.AL80));
			tank.o2Fraction = (tank3Percent & 0x7FFF) / 100.0f;
			profile.addTank(tank);
		}

		// Set some important stuff.
		metadata.setDiveDate(packet.logRecord.entry);
		metadata.setDiveNumber(diveNumber);
		// The header temperature fills both air and water temperature.
		metadata.setAirTemp(temperature);
		metadata.setWaterTemp(temperature);

		log.setProfile(profile);
		log.setUserData(metadata);

		return finish(log, context);
	}
}
