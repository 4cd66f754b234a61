/*
 * Wraps one BlueBuddy log in a dive log header. The main constructor copies the log's number, dive
 * time, start time and device strings into fields, then builds a profile and user data from the
 * samples through updateProfile, which runs again whenever setSite supplies a new site.
 * writeHeaderFields writes a compact "bluebuddy_header_info" element, and writeFields adds the
 * full log under "bluebuddy_data"; readFields reads both back, so the key names must match on both
 * sides. The user-data field methods handle the "bb_" device keys here and pass every other key to
 * the superclass.
 */
package com.galrelin.common.bluebuddyapp.log;

import android.graphics.PointF;

import com.galrelin.common.bluebuddy.model.Reading;
import com.galrelin.common.bluebuddy.model.StatusReport;
import com.galrelin.common.bluebuddyapp.AppResources;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.divelog.log.DiveLogUserData;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.SerialArchive;
import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.util.DateTime;
import com.galrelin.common.util.StreamUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class BlueBuddyLogHeader extends DiveLogHeader {

	/**
	 * BlueBuddy log.
	 */
	private BlueBuddyLogData logData;
	
	/**
	 * Null when the "start" attribute fails to parse or the header element is absent; a null value
	 * makes buildHeaderInfo return null.
	 */
	private DateTime startTime;
	
	/**
	 * -1 marks an unknown log number; buildHeaderInfo and the fallback branch of writeHeaderFields
	 * only run when it is 0 or more.
	 */
	private int logNumber;
	
	/**
	 * Copied from the log header's endValue, or set to -1 when readFields finds no header info
	 * element.
	 */
	private int diveTime;
	
	/**
	 * The fallback branch of writeHeaderFields writes nothing unless this is non-null.
	 */
	private String deviceId;
	
	private String deviceType;
	
	private String deviceName;
	
	/**
	 * Constructor.
	 */
	public BlueBuddyLogHeader(BlueBuddyLogData logData) {
		// Passing a null site makes updateProfile fall back to a default DiveSite.
		this(logData, null);
	}
	
	/**
	 * logData and its header must be non-null, because getHeader() is dereferenced without a
	 * check.
	 */
	public BlueBuddyLogHeader(BlueBuddyLogData logData, DiveSite site) {
		super(SyncState.Local);
		
		this.logData = logData;
		this.logNumber = logData.getHeader().startValue;
		this.diveTime = logData.getHeader().endValue;
		this.startTime = logData.getHeader().dateValue;
		this.deviceId = logData.getSource();
		this.deviceType = logData.getSourceType();
		this.deviceName = logData.getSourceName();
		
		// Only the time is set here; updateProfile fills in the points, maximum depth and
		// temperatures.
		DiveLogProfile profile = new DiveLogProfile();
		profile.setTime(logData.getHeader().endValue);
		setProfile(profile);
		
		// Set basic header info
		DiveLogUserData userData = new DiveLogUserData();
		userData.setDiveDate(logData.getHeader().dateValue);
		userData.setBottomTime(logData.getHeader().endValue);
		userData.setDiveNumber(logData.getHeader().startValue);
		userData.setSummary("Recently Imported Log");
		userData.setLogType(4);					// Mark as imported log.
		userData.setSite(site);
		
		setUserData(userData);
		// Must run after setUserData, because updateProfile writes temperatures into the user data
		// it reads back.
		updateProfile(site);
	}
	
	/**
	 * Construct with sync state.
	 * @param syncState
	 */
	public BlueBuddyLogHeader(SyncState syncState) {
		// Leaves logData null, so updateProfile does nothing until readFields loads
		// "bluebuddy_data".
		super(syncState);
	}
	
	/**
	 * Update profile data.
	 */
	private void updateProfile(DiveSite site) {
		DiveLogProfile profile = getProfile();
		if (profile == null || logData == null) {
			return;
		}
		
		// A default site still supplies the pressure and density that the depth conversion needs.
		if (site == null) {
			site = new DiveSite();
		}
		
		// minTemp and lastTemp start at 100 as sentinels, so a log with no samples stores 100 for
		// both the water and air temperature.
		float maxDepth = 0;
		float minTemp = 100;
		float lastTemp = 100;
		List<PointF> profilePoints = new ArrayList<PointF>();
		List<Float> tempList = new ArrayList<Float>();
		
		// Scale surface pressure and water density by standard gravity
		float surfacePressure = site.getPressureAtElevation() * 980.66504f;		
		float waterDensity = site.getWaterDensity() * 980.66504f;
		float depth;
		
		for (Reading sample : logData.getSamples()) {
			// Subtracts the surface pressure and divides by the density to get depth. For example,
			// with a scaled surface pressure of 1000 and a density of 100, a raw value of 2000
			// gives (2000 - 1000) / 100 = 10.
			depth = (sample.rawDepth - surfacePressure) / waterDensity;
			profilePoints.add(new PointF(sample.sequence, depth));
			// The sample's depth field is used as the temperature value here, in line with the
			// "temp" key under which the log data stores it.
			tempList.add(sample.depth);
			
			if (depth > maxDepth) {
				maxDepth = depth;
			}
			if (sample.depth < minTemp) {
				minTemp = sample.depth;
			}
			
			// lastTemp changes only while it still holds the sentinel, so it keeps the first
			// sample value below 100 and later samples leave it alone.
			if (lastTemp >= 100) {
				lastTemp = sample.depth;
			}
		}
		
		profile.setDepth(maxDepth);
		profile.setPoints(profilePoints);
		profile.setWaterTemperatures(tempList);
		setProfile(profile);		// Commit profile back

		// Update user data with min and first temp values
		DiveLogUserData userData = getUserData();
		if (userData != null) {
			userData.setWaterTemp(minTemp);
			// The first captured sample temperature is stored as the air temperature, and the
			// minimum is stored as the water temperature.
			userData.setAirTemp(lastTemp);
			setUserData(userData);
		}
	}
	
	/**
	 * @return the header info built from the stored fields, or null if incomplete
	 */
	public StatusReport buildHeaderInfo() {
		StatusReport result = null;
		
		// Both a known log number and a parsed start time are required. The result is always
		// marked enabled and given a limitValue of 0, because the sample count is not kept in the
		// fields.
		if ((logNumber >= 0) && (startTime != null)) {
			result = new StatusReport();
			
			result.enabled = true;
			result.endValue = diveTime;
			result.startValue = logNumber;
			result.limitValue = 0;
			result.dateValue = startTime;
		}
		
		return result;
	}
	
	
	/* (non-Javadoc)
	 * @see com.galrelin.common.divelog.log.DiveLogHeader#getIconResource()
	 */
	@Override
	public int getIconResource() {
		int result = 0;
		
		// The match is exact and case-sensitive, so any other spelling falls through to the cache
		// lookup.
		if (!StreamUtil.isEmpty(deviceType)) {
			if (deviceType.equals("GalreLin-bluebuddy")) {
				result = AppResources.ComputerModelIds.ic_computer_bluebuddy_128;
			} else if (deviceType.equals("GalreLin-techbuddy")) {
				result = AppResources.ComputerModelIds.ic_computer_techbuddy_128;
			} else if (deviceType.equals("maxtec dive buddy")) {
				result = AppResources.ComputerModelIds.ic_computer_maxtec_128;
			} else if (deviceType.equals("GalreLin-DCbuddy")) {
				result = AppResources.ComputerModelIds.ic_computer_dcbuddy_128;
			} else if (deviceType.equals("GalreLin-SmartBuddy") || deviceType.equals("SmartDiveBuddy")) {
				result = AppResources.ComputerModelIds.ic_computer_sdb_128;
			}
		}
		
		// The cache is consulted only when it is open; otherwise the superclass icon is used.
		if (result == 0) {
			// Look up this log in the cache to resolve the computer type.
			if (LocalDiveLogStore.getInstance().getCache().isOpen()) {
				FingerprintRecord record = LocalDiveLogStore.getInstance().getCache().findByLogId(getLocalId());
				if (record != null) {
					// Attempt to resolve the computer type.
					result = record.resolveComputerType();
				}
			}
		}

		// Default to super if still not found.
		if (result == 0) {
			result = super.getIconResource();
		}
		
		return result;
	}

	/* (non-Javadoc)
	 * @see com.galrelin.common.divelog.log.DiveLogHeader#getUserDataField(java.lang.String)
	 */
	@Override
	public String getUserDataField(String fieldName) {
		String result = null;
		
		// Sending a null name to the superclass avoids calling equals on null.
		if (fieldName == null) {
			result = super.getUserDataField(fieldName);
		} else if (fieldName.equals("bb_device_name")) {
			result = deviceName;
		} else if (fieldName.equals("bb_device_type")) {
			result = deviceType;
		} else if (fieldName.equals("bb_device_id")) {
			result = deviceId;
		} else if (fieldName.equals("DiveLogHeader.computer_id") && (deviceType != null)) {
			// Emulate returning the dive computer id.
			if (deviceType.equals("GalreLin-bluebuddy")) {
				result = "339";
			} else if (deviceType.equals("GalreLin-techbuddy")) {
				result = "340";
			} else {
				// Computer types other than the two listed fall through to the superclass value.
				result = super.getUserDataField(fieldName);
			}
		} else {
			result = super.getUserDataField(fieldName);
		}
		
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.galrelin.common.divelog.log.DiveLogHeader#setSite(com.galrelin.common.divelog.log.DiveSite)
	 */
	@Override
	public void setSite(DiveSite site) {
		super.setSite(site);
		// Recomputes depths and temperatures, because the depth conversion depends on the site's
		// pressure and water density.
		updateProfile(site);
	}

	/* (non-Javadoc)
	 * @see com.galrelin.common.serialize.Serializable#writeFields(com.galrelin.common.serialize.SerialArchive)
	 */
	@Override
	public void writeFields(SerialArchive arc) throws SerializeException {

		super.writeFields(arc);
		
		if (this.logData != null) {
			// readFields reads this element back under the same "bluebuddy_data" key.
			arc.writeElement("bluebuddy_data", logData);
		}
	}
	
	/**
	 * @return the deviceId
	 */
	public String getDeviceId() {
		return deviceId;
	}

	/* (non-Javadoc)
	 * @see com.galrelin.common.divelog.log.DiveLogHeader#setUserDataField(java.lang.String, java.lang.String)
	 */
	@Override
	public void setUserDataField(String fieldName, String fieldData) {
		// The three "bb_" keys are stored only in these fields and are never passed to the
		// superclass.
		if (fieldName == null) {
			super.setUserDataField(fieldName, fieldData);
		} else if (fieldName.equals("bb_device_name")) {
			deviceName = fieldData;
		} else if (fieldName.equals("bb_device_type")) {
			deviceType = fieldData;
		} else if (fieldName.equals("bb_device_id")) {
			deviceId = fieldData;
		} else {
			super.setUserDataField(fieldName, fieldData);
		}
	}

	/* (non-Javadoc)
	 * @see com.galrelin.common.serialize.Serializable#readFields(com.galrelin.common.serialize.PropertyStore)
	 */
	@Override
	public boolean readFields(PropertyStore store) {
		boolean result = false;
		// The fields below are read only when the superclass read succeeds, and the result
		// reflects only that read.
		if (super.readFields(store)) {
			result = true;
			
			Holder<Integer> intHolder = new Holder<Integer>();
			Holder<String> stringHolder = new Holder<String>();
						
			if (store.startElement("bluebuddy_header_info")) {
				
				// A missing id is stored as -1, so buildHeaderInfo and writeHeaderFields treat the
				// log number as unknown.
				if (store.readOptionalInt("id", intHolder)) {
					logNumber = intHolder.getValue();
				} else {
					logNumber = -1;
				}
				
				store.readOptionalInt("length", intHolder);
				diveTime = intHolder.getValue();

				if (store.readOptionalString("source", stringHolder)) {
					deviceId = stringHolder.getValue();
				} else {
					deviceId = null;
				}

				if (store.readOptionalString("source_type", stringHolder)) {
					deviceType = stringHolder.getValue();
				} else {
					deviceType = null;
				}
				
				if (store.readOptionalString("source_name", stringHolder)) {
					deviceName = stringHolder.getValue();
				} else {
					deviceName = null;
				}
				
				store.readOptionalString("start", stringHolder);
				SimpleDateFormat sdf = DateTime.createFormat("yyyy-MM-dd HH:mm:ss");
				try {
					// A parse failure leaves startTime null instead of using a default date.
					startTime = new DateTime(sdf.parse(stringHolder.getValue()));
				} catch (ParseException e) {
					startTime = null;
				}
				
				store.endElement();
			} else {
				// With no header element, every field returns to its unknown sentinel.
				logNumber = -1;
				diveTime = -1;
				deviceId = null;
				deviceType = null;
				deviceName = null;
				startTime = null;
			}
			
			// Read the log data if it exists.
			logData = new BlueBuddyLogData();
			// A false result drops the empty object, so this header then carries no samples.
			if (!store.readObject("bluebuddy_data", logData)) {
				logData = null;
			}
			
			// If the profile is loaded and doesn't have temps, set them from the log data.
			if ((logData != null) && (getProfile() != null) && !getProfile().hasWaterTemperatures()) {
				// Backfills the temperatures from each sample's depth field, in the same way
				// updateProfile builds its temperature list.
				List<Float> temps = new ArrayList<Float>();
				Reading[] logSamples = logData.getSamples();
				for (Reading sample : logSamples) {
					temps.add(sample.depth);
				}
				
				getProfile().setWaterTemperatures(temps);
			}
		}
		
		return result;
	}

	/* (non-Javadoc)
	 * @see com.galrelin.common.divelog.log.DiveLogHeader#writeHeaderFields(com.galrelin.common.serialize.SerialArchive)
	 */
	@Override
	public void writeHeaderFields(SerialArchive arc) throws SerializeException {
		super.writeHeaderFields(arc);
		
		// The log data's own header takes priority; the stored fields are written only when there
		// is no log data and both a log number and a device id exist.
		if ((logData != null) && (logData.getHeader() != null)) {
			arc.startElement("bluebuddy_header_info");
			arc.writeAttribute("id", logData.getHeader().startValue);
			arc.writeAttribute("length", logData.getHeader().endValue);
			// Uses the same pattern that readFields parses, so the two must stay in step.
			arc.writeAttribute("start", logData.getHeader().dateValue.formatWith("yyyy-MM-dd HH:mm:ss"));
			arc.writeAttribute("source", logData.getSource());
			arc.writeAttribute("source_type", logData.getSourceType());
			arc.writeAttribute("source_name", logData.getSourceName());
			arc.endElement();
		} else if ((logNumber >= 0) && (deviceId != null)) {
			arc.startElement("bluebuddy_header_info");
			arc.writeAttribute("id", logNumber);
			arc.writeAttribute("length", diveTime);
			arc.writeAttribute("source", deviceId);
			arc.writeAttribute("source_name", deviceName);
			// The start time and device type are optional in this branch, because readFields may
			// have left them null.
			if (startTime != null) {
				arc.writeAttribute("start", startTime.formatWith("yyyy-MM-dd HH:mm:ss"));
			}
			if (deviceType != null) {
				arc.writeAttribute("source_type", deviceType);
			}
			arc.endElement();
		}
	}

	/* (non-Javadoc)
	 * @see com.galrelin.common.divelog.log.DiveLogHeader#removeUserDataField(java.lang.String)
	 */
	@Override
	public void removeUserDataField(String fieldName) {
		// Removing a "bb_" key only clears the local field; other keys go to the superclass.
		if (fieldName == null) {
			super.removeUserDataField(fieldName);
		} else if (fieldName.equals("bb_device_name")) {
			deviceName = null;
		} else if (fieldName.equals("bb_device_type")) {
			deviceType = null;
		} else if (fieldName.equals("bb_device_id")) {
			deviceId = null;
		} else {
			super.removeUserDataField(fieldName);
		}
	}

}
