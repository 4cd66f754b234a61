/*
 * Runs as an Android service that drives a connected buddy device over GATT characteristics and
 * passes its replies to listeners. Most requests write a command to uuidFf26 or uuidFf28, then
 * read that characteristic back with a receiver. The receiver parses the reply through
 * BlueBuddyCodec and notifies the registered sample, download, setting or raw-data listeners;
 * streamed data arrives instead as notifications on uuidFf25. While connecting, runInitPhase steps
 * through phases 3 to 6 and corrects the device clock when needed; reaching Connected puts the
 * service in the foreground. onCreate publishes the instance returned by getInstance and registers
 * a receiver that disconnects on broadcast.
 */
package com.galrelin.common.bluebuddy.communication.bluebuddy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.galrelin.common.bluebuddy.CharacteristicChangeListener;
import com.galrelin.common.bluebuddy.DeviceInfoCallback;
import com.galrelin.common.bluebuddy.GattUuids;
import com.galrelin.common.bluebuddy.communication.BasicBuddyCommManager;
import com.galrelin.common.bluebuddy.communication.DeviceRecord;
import com.galrelin.common.bluebuddy.model.BlueBuddyCodec;
import com.galrelin.common.bluebuddy.model.ConfigRecord;
import com.galrelin.common.bluebuddy.model.Reading;
import com.galrelin.common.bluebuddy.model.StatusReport;
import com.galrelin.common.util.DateTime;

import java.util.ArrayList;
import java.util.List;

public class BuddyCommsService extends BasicBuddyCommManager {
	/**
	 * Returns null before the first onCreate and after onDestroy.
	 */
	public static BuddyCommsService getInstance() {
		return instance;
	}	

	public interface SampleListener {
		void onSample(Reading record);
	}

	/**
	 * Receives log-list replies as onConfig, log headers as onStatusReport and downloaded samples
	 * as onReading, with one call per parsed reading.
	 */
	public interface DownloadListener {
		void onConfig(int mode, int range, int level);
		void onReading(Reading record);

		void onStatusReport(StatusReport report);
	}

	/**
	 * Told of setting values read from the device, of values written by applySetting and of the
	 * auto-log start.
	 */
	public interface DataRecordingListener {
		void onSettingChanged(Setting setting, int data);
	}

	public enum Setting {
		SampleInterval,
		MinimumDiveTime,
		MinimumPressureDepth,
		MinimumSurfaceInterval,
		AutoLogInProgress
	}

	private static BuddyCommsService instance;

	/**
	 * Parses each notified sample and hands it to every sample listener; a reply the codec rejects
	 * goes to handleUnexpectedResponse instead.
	 */
	private CharacteristicChangeListener sampleReceiver =
			new CharacteristicChangeListener() {
		@Override
		public void onCharacteristicChanged(String uuidStr, byte[] value) {
			try {
				Reading record = 
						BlueBuddyCodec.SampleParser.parseRecord(value);
				for (SampleListener listener : sampleListeners) {
					listener.onSample(record);
				}			
			} catch (IllegalArgumentException e) {
				handleUnexpectedResponse(e);
			}
		}
	};

	private CharacteristicChangeListener logReceiver =
			new CharacteristicChangeListener() {
		@Override
		public void onCharacteristicChanged(String uuidStr, byte[] value) {
			try {
				ConfigRecord response =
						BlueBuddyCodec.DeviceMessages.parseConfig(value);
				
				// Iterates over a copy, so a listener may unregister itself during the callback
				// without a ConcurrentModificationException. The record's status field is passed
				// as the range argument.
				for (DownloadListener listener : new ArrayList<DownloadListener>(downloadListeners)) {
					listener.onConfig(response.mode, response.status,
							response.level);
				}

				updateLastActivity();

			} catch (IllegalArgumentException e) {
				handleUnexpectedResponse(e);
			}
		}
	};

	private CharacteristicChangeListener headerReceiver =
			new CharacteristicChangeListener() {
		@Override
		public void onCharacteristicChanged(String uuidStr, byte[] value) {
			try {
				StatusReport response =
						BlueBuddyCodec.DeviceMessages.parseFlags(value);
				for (DownloadListener listener : new ArrayList<DownloadListener>(downloadListeners)) {
					listener.onStatusReport(response);
				}
				updateLastActivity();
				
			} catch (IllegalArgumentException e) {
				handleUnexpectedResponse(e);
			}
		}
	};
	
	/**
	 * Splits a reply into a leading type byte and the remaining payload: a value of {7, 1, 2}
	 * gives type 7 and data {1, 2}. An empty reply reaches no listener but still counts as
	 * activity.
	 */
	private CharacteristicChangeListener absoluteHeaderReceiver =
			new CharacteristicChangeListener() {
		@Override
		public void onCharacteristicChanged(String uuidStr, byte[] value) {
			try {
				if (value.length > 0) {
					byte type = value[0];
					byte[] data = new byte[value.length - 1];
					System.arraycopy(value, 1, data, 0, data.length);
					for (RawDataListener listener : rawDataListeners) {
						listener.onRawData(type, data);
					}
				}
				updateLastActivity();

			} catch (IllegalArgumentException e) {
				handleUnexpectedResponse(e);
			}
		}
	};
	
	/**
	 * One notification may carry several readings. Each download listener receives all of them in
	 * order before the next listener is called.
	 */
	private CharacteristicChangeListener downloadReceiver =
			new CharacteristicChangeListener() {
		@Override
		public void onCharacteristicChanged(String uuidStr, byte[] value) {
			try {
				Reading[] records = 
						BlueBuddyCodec.SampleParser.parseRecords(value);
				for (DownloadListener listener : new ArrayList<DownloadListener>(downloadListeners)) {
					for (Reading item : records) {
						listener.onReading(item);
					}
				}
				updateLastActivity();
				
			} catch (IllegalArgumentException e) {
				handleUnexpectedResponse(e);
			}
		}
	};
	
	
	/**
	 * Chooses how settingReceiver parses a reply, and requestSetting sets it before writing. If a
	 * second requestSetting comes before the first reply arrives, that reply is parsed as the second
	 * setting.
	 */
	private Setting currentSetting;
	/**
	 * Parses the read-back reply according to currentSetting and reports it to the recording
	 * listeners under that same setting.
	 */
	private CharacteristicChangeListener settingReceiver =
			new CharacteristicChangeListener() {
		@Override
		public void onCharacteristicChanged(String uuidStr, byte[] value) {
			try {
				int data = 0;
				switch (currentSetting) {
				case SampleInterval:
					data = BlueBuddyCodec.CoreMessages.parseMode(value);
					break;
				case MinimumDiveTime:
					data = BlueBuddyCodec.CoreMessages.parseSerial(value);
					break;
				case MinimumPressureDepth:
					data = BlueBuddyCodec.CoreMessages.parseStatus(value);
					break;
				case MinimumSurfaceInterval:
						data = BlueBuddyCodec.CoreMessages.parsePage(value);
					break;
				case AutoLogInProgress:
					data = BlueBuddyCodec.CoreMessages.parsePageCount(value);
					break;
				}
				for (DataRecordingListener listener : recordingListeners) {
					listener.onSettingChanged(currentSetting, data);
				}
				updateLastActivity();
				
			} catch (IllegalArgumentException e) {
				handleUnexpectedResponse(e);
			}
		}
	};

	/**
	 * Disconnects when the broadcast registered in onCreate arrives.
	 */
	private BroadcastReceiver disconnectReceiver =
			new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"com.galrelin.bluebuddy.device.disconnect_now")) {
				disconnect();
			}
		}
	};

	private List<SampleListener> sampleListeners =
			new ArrayList<SampleListener>();
	private List<DownloadListener> downloadListeners =
			new ArrayList<DownloadListener>();
	private List<DataRecordingListener> recordingListeners =
			new ArrayList<DataRecordingListener>();

	/**
	 * A stored record must be a BuddyDeviceRecord, and its lastDownloadMillis becomes the
	 * timestamp. Without a connected device, a fixed fallback DateTime is returned instead.
	 */
	private DateTime lastLogTimestamp(DeviceRecord deviceRecord) {
		DateTime lastLogTimestamp = null;
		if (deviceRecord != null) {
			BuddyDeviceRecord buddyRecord = (BuddyDeviceRecord) deviceRecord;
			Log.i("BlueBuddyCommsManager", "millis : " 
					+ buddyRecord.lastDownloadMillis);
			lastLogTimestamp = 
					new DateTime(buddyRecord.lastDownloadMillis);
		} else {
			lastLogTimestamp = new DateTime(2000, 0, 1);
		}
		return lastLogTimestamp;
	}	
	
	public DateTime getLastLogTimestamp() {
		Log.i("BlueBuddyCommsManager", "getCurrentDeviceLastLogTimestamp");
		return lastLogTimestamp(connectedDevice);		
	}

	/**
	 * The write selects the request and the following read delivers the reply to logReceiver, so
	 * the two calls must stay in this order.
	 */
	public void requestAllLogsList() {
		Log.i("BlueBuddyCommsManager", "getAllLogsList");
		checkConnected();
		buddyConnection.setCharacteristic(GattUuids.uuidFf28, 
				BlueBuddyCodec.DeviceMessages.timeSyncHeader);

		/* it's done in log receiver */
		buddyConnection.readCharacteristic(GattUuids.uuidFf28, logReceiver);
	}

	/**
	 * Ends the notifications on uuidFf25, which the water sample monitor also uses.
	 */
	public void finishLogDownload() {
		Log.i("BlueBuddyCommsManager", "finishLogDownload");
		checkConnected();
		buddyConnection.removeCharacteristicNotify(GattUuids.uuidFf25);
	}

	/**
	 * Notifications are enabled before the start command is written. The flag is set without
	 * waiting for the device to answer.
	 */
	public void startWaterSampleMonitor() {
		Log.i("BlueBuddyCommsManager", "startWaterSampleMonitor");
		checkConnected();
		waterSampleMonitorActive = true;
		buddyConnection.setCharacteristicNotify(GattUuids.uuidFf25, 
				sampleReceiver);
		buddyConnection.setCharacteristic(GattUuids.uuidFf26, 
				BlueBuddyCodec.CoreMessages.pageAckHeader);
	}

	/**
	 * Reverses startWaterSampleMonitor: the stop command is written before the notifications on
	 * uuidFf25 are removed.
	 */
	public void stopWaterSampleMonitor() {
		Log.i("BlueBuddyCommsManager", "stopWaterSampleMonitor");
		checkConnected();
		waterSampleMonitorActive = false;
		buddyConnection.setCharacteristic(GattUuids.uuidFf26, 
				BlueBuddyCodec.CoreMessages.pageHeader);
		buddyConnection.removeCharacteristicNotify(GattUuids.uuidFf25);
	}	

	private boolean waterSampleMonitorActive;
	public boolean isWaterSampleMonitorActive() {
		return waterSampleMonitorActive;
	}

	/**
	 * Listeners hear AutoLogInProgress with value 1 right after the write, without any device
	 * reply.
	 */
	public void startAutoLog() {
		Log.i("BlueBuddyCommsManager", "startAutoLog");
		checkConnected();
		buddyConnection.setCharacteristic(GattUuids.uuidFf26, 
				BlueBuddyCodec.CoreMessages.passwordResultHeader);

		for (DataRecordingListener listener : recordingListeners) {
			listener.onSettingChanged(Setting.AutoLogInProgress, 1);
		}
	}

	public void startMemoryFlash() {
		Log.i("BlueBuddyCommsManager", "startMemoryFlash");
		checkConnected();
		buddyConnection.setCharacteristic(GattUuids.uuidFf26, 
				BlueBuddyCodec.CoreMessages.signatureHeader);
	}

	/**
	 * Returns false only when the revision reads FW followed by a number at or above the threshold
	 * below. A failed lookup, a missing revision, another prefix or an unparsable number all count
	 * as outdated. For example, FW 123 trims to 123 and is outdated.
	 */
	public boolean isFirmwareOutdated() {
		checkConnected();
		final DeviceInfoCallback.DeviceInfo deviceInfo = 
				new DeviceInfoCallback.DeviceInfo();
		DeviceInfoCallback callback = new DeviceInfoCallback() {
			@Override
			public void onDeviceInfo(DeviceInfo source) {
				deviceInfo.firmwareRevision = source.firmwareRevision;
			}
		};
		if (buddyConnection.getDeviceInfo(callback) && 
				(deviceInfo.firmwareRevision != null)) {
			if (deviceInfo.firmwareRevision.startsWith("FW")) {
				try {
					int value = 
							Integer.parseInt(
									deviceInfo.firmwareRevision.substring(2).trim());
					return (value < 20130531);

				} catch (NumberFormatException e) {
				}
			}
		}
		return true;
	}

	/**
	 * Selects the log id, then reads the reply into headerReceiver, which reports it as a
	 * StatusReport.
	 */
	public void requestLogHeader(int id) {
		Log.i("BlueBuddyCommsManager", "getLogHeader");
		checkConnected();
		buddyConnection.setCharacteristic(GattUuids.uuidFf28, 
				BlueBuddyCodec.DeviceMessages.buildIdMessage(id));

		/* it's done in header receiver */
		buddyConnection.readCharacteristic(GattUuids.uuidFf28, headerReceiver);
	}

	/**
	 * Extends the base connection phases. The listener passed in is given each reply, and phase 5
	 * parses value as the device clock.
	 */
	@Override
	protected void runInitPhase(int phaseNo, String uuid, byte[] value,
			final CharacteristicChangeListener listener) {
		super.runInitPhase(phaseNo, uuid, value, listener);
		switch (phaseNo) {
		// The page ack request is sent only while the device is still connected.
		case 3:
			if (isConnected()) {
				buddyConnection.setCharacteristic(GattUuids.uuidFf26, 
						BlueBuddyCodec.CoreMessages.buildPageAck(100));
				buddyConnection.readCharacteristic(GattUuids.uuidFf26, listener);
			}
			break;

		case 4:
			buddyConnection.setCharacteristic(GattUuids.uuidFf26, 
					BlueBuddyCodec.CoreMessages.endHeader);
			buddyConnection.readCharacteristic(GattUuids.uuidFf26, listener);
			break;

		case 5:
			DateTime date = BlueBuddyCodec.CoreMessages.parseDate(value);
			// A drift beyond 30 minutes (1,800,000 ms) in either direction resets the device
			// clock; 45 minutes behind is 2,700,000 ms, so the time is set. Otherwise a change
			// with a null uuid and value is posted to the listener, so it proceeds without a
			// device reply.
			if (Math.abs(date.toMillis() - DateTime.now()) > (30 * 60 * 1000L)) {
				buddyConnection.setCharacteristic(GattUuids.uuidFf26, 
						BlueBuddyCodec.CoreMessages.buildTimeSet(new DateTime()));
				buddyConnection.readCharacteristic(GattUuids.uuidFf26, listener);
			} else {
				/* clock is close enough, continue with the next phase */
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onCharacteristicChanged(null, null);
					}
				});
			}
			break;

		// Reaching the last phase marks the connection as Connected, which starts the foreground
		// notification.
		case 6:
			onConnectionStateChanged(ConnectionState.Connected);
			break;
		}
	}

	/**
	 * Connected promotes the service to the foreground with notification id 16, built from the
	 * connected device; Disconnected removes it. Other states only reach the base class.
	 */
	@Override
	protected void onConnectionStateChanged(ConnectionState state) {
		super.onConnectionStateChanged(state);
		switch (state) {
		case Connected:
			startForeground(16,
					NotificationHelper.buildNotification(
							this, (BuddyDeviceRecord) connectedDevice));
			break;

		case Disconnected:
			stopForeground(true);
			break;
		}
	}

	/**
	 * Duplicate registrations are ignored, so each listener is called once per event.
	 */
	public void registerDataRecordingListener(DataRecordingListener listener) {
		Log.i("BlueBuddyCommsManager", "registerDataRecordingListener");
		if (!recordingListeners.contains(listener)) {
			recordingListeners.add(listener);
		}
	}
	
	/**
	 * Every Setting maps to a request header. currentSetting is set before the write, so
	 * settingReceiver parses the reply as this setting.
	 */
	public void requestSetting(Setting setting) {
		byte[] packet = null;
		switch (setting) {
		case AutoLogInProgress:
			packet = BlueBuddyCodec.CoreMessages.passwordHeader;
			break;
		case SampleInterval:
			packet = BlueBuddyCodec.CoreMessages.pinHeader;
			break;
		case MinimumDiveTime:
			packet = BlueBuddyCodec.CoreMessages.clockHeader;
			break;
		case MinimumSurfaceInterval:
			packet = BlueBuddyCodec.CoreMessages.serialHeader;
			break;
		case MinimumPressureDepth:
			packet = BlueBuddyCodec.CoreMessages.idHeader;
			break;
		}
		
		if (packet != null) {
			currentSetting = setting;
			buddyConnection.setCharacteristic(GattUuids.uuidFf26, 
					packet);
			buddyConnection.readCharacteristic(GattUuids.uuidFf26, 
					settingReceiver);
		}
	}

	/**
	 * AutoLogInProgress has no packet, so applying it writes nothing and notifies no one. Other
	 * settings are written without reading back, and listeners hear the given data at once.
	 */
	public void applySetting(Setting setting, int data) {
		byte[] packet = null;
		switch (setting) {
		case SampleInterval:
			packet = BlueBuddyCodec.CoreMessages.buildAckMessage(data);
			break;
		case MinimumDiveTime:
			packet = BlueBuddyCodec.CoreMessages.buildPinAckMessage(data);
			break;
		case MinimumSurfaceInterval:
			packet = BlueBuddyCodec.CoreMessages.buildSerialAck(data);
			break;
		case MinimumPressureDepth:
			packet = BlueBuddyCodec.CoreMessages.buildIdStatus(data);
			break;
		}
		
		if (packet != null) {
			buddyConnection.setCharacteristic(GattUuids.uuidFf26, 
					packet);
			for (DataRecordingListener listener : recordingListeners) {
				listener.onSettingChanged(setting, data);
			}
		}
	}	
	
	public void registerDownloadListener(
			DownloadListener listener) {
		Log.i("BlueBuddyCommsManager", "registerDownloadListener");
		if (!downloadListeners.contains(listener)) {
			downloadListeners.add(listener);
		}
	}

	public void registerSampleListener(SampleListener listener) {
		Log.i("BlueBuddyCommsManager", "registerSampleListener");
		if (!sampleListeners.contains(listener)) {
			sampleListeners.add(listener);
		}
	}

	/**
	 * Supplies the DeviceTable used as database, through which setCurrentDeviceLastLogTimestamp
	 * saves.
	 */
	@Override
	protected void createDatabase() {
		Log.i("BlueBuddyCommsManager", "createDatabase");
		database = new DeviceTable();
	}

	/**
	 * Subscribes downloadReceiver on uuidFf25 before writing the mode message for the log id;
	 * finishLogDownload ends the subscription.
	 */
	public void startLogDownload(int id) {
		Log.i("BlueBuddyCommsManager", "startLogDownload");
		checkConnected();
		buddyConnection.setCharacteristicNotify(GattUuids.uuidFf25, 
				downloadReceiver);
		
		/* the records arrive in download receiver */
		buddyConnection.setCharacteristic(GattUuids.uuidFf28, 
				BlueBuddyCodec.DeviceMessages.buildModeMessage(id));
	}

	public void unregisterDataRecordingListener(DataRecordingListener listener) {
		Log.i("BlueBuddyCommsManager", "unregisterDataRecordingListener");
		if (recordingListeners.contains(listener)) {
			recordingListeners.remove(listener);
		}
	}


	public void unregisterDownloadListener(DownloadListener listener) {
		Log.i("BlueBuddyCommsManager", "unregisterDownloadListener");
		if (downloadListeners.contains(listener)) {
			downloadListeners.remove(listener);
		}
	}
	
	public void unregisterSampleListener(SampleListener listener) {
		Log.i("BlueBuddyCommsManager", "unregisterSampleListener");
		if (sampleListeners.contains(listener)) {
			sampleListeners.remove(listener);
		}
	}

	

	/**
	 * Only moves the stored timestamp forward, then saves the record: with 1000 stored, 900 is
	 * ignored and 1200 is kept. Does nothing without a connected device.
	 */
	public void setCurrentDeviceLastLogTimestamp(DateTime logTimestamp) {
		Log.i("BlueBuddyCommsManager", "setCurrentDeviceLastLogTimestamp");
		if (connectedDevice != null) {
			BuddyDeviceRecord deviceRecord = (BuddyDeviceRecord)connectedDevice;

			long millis = logTimestamp.toMillis();
			Log.i("BlueBuddyCommsManager", "millis : " + millis);
			if (millis > deviceRecord.lastDownloadMillis) {
				Log.i("BlueBuddyCommsManager", "more recent : accepted");
				deviceRecord.lastDownloadMillis = millis;
				database.save(connectedDevice);
			}
		}		
	}

	/**
	 * The broadcast receiver is unregistered only while an instance is published, matching the
	 * registration in onCreate.
	 */
	@Override
	public void release() {
		Log.i("BlueBuddyCommsManager", "finish");
		super.release();

		if (instance != null) {
			getApplicationContext().unregisterReceiver(
					disconnectReceiver);
		}
	}
	
	/**
	 * Writes the id request to uuidFf28 and reads the reply into absoluteHeaderReceiver for the
	 * raw-data listeners.
	 */
	public void requestAbsoluteHeader(int id) {
		Log.i("BlueBuddyCommsManager", "getAbsoluteHeader");
		checkConnected();
		buddyConnection.setCharacteristic(GattUuids.uuidFf28, 
				BlueBuddyCodec.DeviceMessages.buildAckMessage(id));

		buddyConnection.readCharacteristic(GattUuids.uuidFf28, 
				absoluteHeaderReceiver);
	}
	
	/**
	 * Asks for the logs after the given time; the list arrives through logReceiver as onConfig
	 * calls.
	 */
	public void requestNewLogsList(DateTime sinceTimestamp) {
		Log.i("BlueBuddyCommsManager", "getNewLogsList");
		checkConnected();
		buddyConnection.setCharacteristic(GattUuids.uuidFf28, 
				BlueBuddyCodec.DeviceMessages.buildTimeMessage(
						sinceTimestamp));

		/* it's done in log receiver */ 
		buddyConnection.readCharacteristic(GattUuids.uuidFf28, logReceiver);
	}

	/**
	 * Only the first instance registers the disconnect receiver and becomes the published
	 * instance, and both happen before the base onCreate runs.
	 */
	@Override
	public void onCreate() {
		Log.i("BlueBuddyCommsManager", "onCreate");
		if (instance == null) {
			getApplicationContext().registerReceiver(
					disconnectReceiver,
					new IntentFilter("com.galrelin.bluebuddy.device.disconnect_now"));
			instance = this;
		}
		super.onCreate();
	}	
	
	/**
	 * Clears the published instance after the base teardown.
	 */
	@Override
	public void onDestroy() {
		Log.i("BlueBuddyCommsManager", "onDestroy");
		super.onDestroy();
		instance = null;
	}

	@Override
	protected boolean isBatteryCheckEnabled() {
		return true;
	}

	/**
	 * Battery thresholds handed to the base check; the ok level sits just above the low level.
	 */
	@Override
	protected float getBatteryOkLevel() {
		return 2.4F;
	}

	@Override
	protected float getBatteryLowLevel() {
		return 2.3F;
	}

	/**
	 * Blanks every text field except SerialNumber, with one write per field to uuidFf26.
	 */
	@Override
	protected void clearDeviceName() {
		for (BlueBuddyCodec.CoreMessages.FieldId field : 
				BlueBuddyCodec.CoreMessages.FieldId.values()) {
			if (field != BlueBuddyCodec.CoreMessages.FieldId.
					SerialNumber) {
				buddyConnection.setCharacteristic(GattUuids.uuidFf26, 
						BlueBuddyCodec.CoreMessages.buildFieldText(
								field, ""));
			}
		}		
	}
}
