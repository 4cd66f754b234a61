/*
 * Decodes a dive log whose date, gas and resolution sit in a 14-byte trailer. Depths are stored as
 * signed per-sample changes, read backward from just before the trailer. The running sum of
 * changes gives each profile point and the maximum depth, both converted with
 * UnitConverter.toMeters, and time advances by the trailer's resolution per change. The result
 * also gets an AL80 tank with start and end pressures and an optional oxygen fraction, a date from
 * a two-digit year, and the water temperature, and is passed to finish.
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
import com.galrelin.common.simulation.tank.TankInformation;
import com.galrelin.common.simulation.tank.TankSpec;
import com.galrelin.common.units.UnitConverter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Parses a dive log whose dive settings are stored in a 14-byte trailer at the end of the data.
 */
public class TrailerLogParser extends DecoderBase {
	
    public TrailerLogParser(DownloadPacket packet) {
    	super(packet);
    }
    
	/**
	 * Returns the byte as 0–255, or -1 when position is outside the array.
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
	
	// big-endian
	public static int readUnsignedShort(byte[] data, int position) {
		// Bytes 0x12, 0x34 give 0x1234. Returns -1 unless both position and position + 1 are
		// inside the array.
		int retVal = -1;
		if (position >= 0 && position < data.length - 1) {
			int lowByte = data[position + 1];
			if (lowByte < 0) {
				lowByte += 256;
			}
			int highByte = data[position];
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
		
		DiveLogHeader retVal = new BlueBuddyLogHeader(DiveLogHeader.SyncState.Local);
		DiveLogProfile profile = new DiveLogProfile();
		DiveLogUserData userData = new DiveLogUserData();
		
		// The end pressure, stored in units of 2, so a byte of 30 gives 60.
		int endPressure = readUnsignedByte(data, 1) * 2;
		int temp = readUnsignedByte(data, 3);
		// The trailer fields run backward from minute at base + 0 through hour, day and month to
		// year at base + 4.
		int base = data.length - 14;
		int year = readUnsignedByte(data, base + 4);
		int month = readUnsignedByte(data, base + 3);
		int day = readUnsignedByte(data, base + 2);
		int hour = readUnsignedByte(data, base + 1);
		int minute = readUnsignedByte(data, base + 0);
		int altitude = readUnsignedByte(data, base + 5);
		int ean = readUnsignedByte(data, base + 7);
		// Stored in units of 2, like the end pressure.
		int startPressure = readUnsignedByte(data, base + 8) * 2;
		// Seconds added to the dive time for each depth change.
		int resolution = readUnsignedByte(data, base + 10);
		int diveNumber = packet.logRecord.size;
		// The two bytes are read as hours and minutes: 1 and 30 give (60 + 30) * 60 = 5400 seconds
		// of surface interval.
		int computedDuration1 = readUnsignedByte(data, base + 12);
		int computedDuration2 = readUnsignedByte(data, base + 13);
		int maxDepth = 0;
		
		List<PointF> profileSamples = new ArrayList<PointF>();
		
		// walk the depth changes from the end of the samples backward
		int currentPosition = base - 1;
		int currentDepth = 0;
		int currentTime = 0;
		while (true) {
			// Indices 0–4 are never read as samples; the walk covers base - 1 down to 5.
			if (currentPosition <= 4) {
				break;
			}
			
			byte currentByte = data[currentPosition];
			--currentPosition;
			
			// Bytes 122–127 are skipped without adding time, and 0x80 (-128) ends the walk.
			// Reading back the changes 10, 5, -3 gives depths 10, 15 and 12 at one, two and three
			// resolution steps.
			if (currentByte < -127 || currentByte > 121) {
				if (currentByte == (byte) 0x80) {
					break;
				}
				continue;
			}
			currentDepth += currentByte;
			currentTime += resolution;
			
			if (currentDepth > maxDepth) {
				maxDepth = currentDepth;
			}
			
			profileSamples.add(new PointF(currentTime, UnitConverter.toMeters(currentDepth)));
		}
		
		profile.setPoints(profileSamples);
		profile.setDepth(UnitConverter.toMeters(maxDepth));
		profile.setTime((float) currentTime);
		profile.setSurfaceInterval((float) ((computedDuration1 * 60 + computedDuration2) * 60));

		TankInformation tankInformation = new TankInformation();
		tankInformation.setTankSpec(TankSpec.forType(TankSpec.TankType.AL80));
		tankInformation.startPressure = startPressure;
		tankInformation.endPressure = endPressure;
		
		// The low six bits hold the oxygen percentage, so 0x20 gives 32, which becomes 0.32. When
		// the byte is 0, the fraction is left unset.
		if (ean > 0) {
			tankInformation.o2Fraction = (ean & 0x3F) / 100.0f;
		}
		
		profile.addTank(tankInformation);
		
		DateTime diveTime = new DateTime();
		// Two-digit years 90–99 map to 1990–1999 and 0–89 map to 2000–2089: 95 becomes 1995, 12
		// becomes 2012.
		if (year >= 90) {
			diveTime.setField(Calendar.YEAR, 1900 + year);
		}
		else {
			diveTime.setField(Calendar.YEAR, 2000 + year);
		}
		diveTime.setField(Calendar.MONTH, month - 1);
		diveTime.setField(Calendar.DAY_OF_MONTH, day);
		diveTime.setField(Calendar.HOUR_OF_DAY, hour);
		diveTime.setField(Calendar.MINUTE, minute);
		// The trailer stores no seconds.
		diveTime.setField(Calendar.SECOND, 0);
		userData.setDiveDate(diveTime);
		userData.setDiveNumber(diveNumber);
		
		userData.setWaterTemp(temp);
		retVal.setProfile(profile);
		retVal.setUserData(userData);
		
		return finish(retVal, context);
	}
	
}
