package com.galrelin.common.bluebuddyapp.logdownload;

import android.content.Context;
import android.util.Log;

import com.galrelin.common.bluebuddy.communication.BasicBuddyCommManager;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BuddyCommsService;
import com.galrelin.common.bluebuddy.model.BlueBuddyCodec.CoreMessages;
import com.galrelin.common.bluebuddy.model.Reading;
import com.galrelin.common.bluebuddy.model.StatusReport;
import com.galrelin.common.bluebuddyapp.AppPreferences;
import com.galrelin.common.bluebuddyapp.log.BlueBuddyLogData;
import com.galrelin.common.bluebuddyapp.log.BlueBuddyLogHeader;
import com.galrelin.common.bluebuddyapp.log.LocalDiveLogStore;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.DiveLogPrefs;
import com.galrelin.common.simulation.tank.TankInformation;
import com.galrelin.common.util.DateTime;
import com.galrelin.common.util.StreamUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages retrieving dive logs from BlueBuddy.
 * 
 * Client classes must instantiate this class and call one of the startDownload methods.
 * Once the listing is complete, this class will notify each time the entire dive log and
 * header has been received.
 * 
 * When we are done receiving log information, call the saveLogs() method to finish up.
 */
public class BlueBuddyLogDownloader implements BasicBuddyCommManager.OwnerInfoListener, BuddyCommsService.DownloadListener {
	
	/** The communication manager */
	private BuddyCommsService communication;

	
	/** Current state of the download. */
	private int state;
	
	/** Used to store the filter that we are requesting the logs from. */
	private DateTime startFilter, endFilter;
	
	
	/** Listener to be notified on progress & completion. */
	private LogDownloadListener listener;

	
	/** The last log index to request. */
	private int logCount;
	
	
	/** Index of the dive that we are currently waiting for the header for */
	private int logIndex;
	
	
	/** Reported to the listener with each progress update. */
	private int totalLogs, requestCount;

	
	/** The dive that we are currently downloading */
	private BlueBuddyLogData currentLog;
	
	/** The number of samples expected for the log being downloaded. */
	private int sampleCount;
	
	
	/** The number of samples we have received for the current dive */
	private int samplesRead;
	
	
	/** List of the logs that passed the filters. */
	private List<BlueBuddyLogData> logs;
	
	
	/** First name of the owner of the BlueBuddy we're downloading logs from */
	private String ownerFirstName = "";
	
	
	/** Last name of the owner of the BlueBuddy we're downloading logs from */
	private String ownerLastName = "";
	
	
	/** Set when the last sample read was added to the current log, cleared when it was already present. */
	private boolean sampleSkippedFlag;
	
	
	// Set whenever a sample arrives and cleared by each timeout check, so that a
	// stalled sample download can be detected.
	private boolean sampleReceived;

	
	/** State of the object before any download has been started. */
	private static final int LOG_ENUM_NOT_STARTED = 0;
	
	/**
	 * State of the object while headers are being requested one index at a time.
	 */
	private static final int LOG_HEADER_REQUESTED = 2;
	
	/** State of the object when we have received a list of logs but are waiting for the owner info */
	private static final int LOG_ENUM_COMPLETE = 3;
	
	/** State of the object when we have received a list of logs and we got the owner's first name */
	private static final int LOG_ENUM_FIRST_NAME_RECEIVED = 4;
	
	/** State of the object when we have received a list of logs and we got the owner's first and last name */
	private static final int LOG_ENUM_FULL_NAME_RECEIVED = 5;
	
	/** State of the object when we are downloading the samples for a log. */
	private static final int SAMPLE_DOWNLOAD_IN_PROGRESS = 6;
	
	/** State of the object after a sample download has finished or timed out. */
	private static final int AWAITING_LOG_STORAGE = 7;
	
	/** State of the object when requesting list of logs 
	 * (either complete list or incremental update to existing list)
	 */
	private static final int REQUESTING_LOG_LIST = 1;
	
	/** State of the object when logs have been saved to permanent storage. */
	private static final int LOGS_STORED = 8;
	
	
	/** The constructor.
	 *
	 * @param comms
	 */
	public BlueBuddyLogDownloader(BuddyCommsService comms) {
		// Listen to callbacks from the communication manager
		communication = comms;	
		// The service keeps this downloader registered until saveLogs() unregisters it, so an
		// instance that is never saved stays reachable from the service.
		communication.registerDownloadListener(this);		
			
		logs = new ArrayList<BlueBuddyLogData>();
		
		sampleSkippedFlag = false;
		
		state = LOG_ENUM_NOT_STARTED;
	}
	
	
	/** Helper method to get the next log's header.  If we have finished, get the user's
	 * first and last name.
	 */
	private void requestNextLog() {
		// Indices run from the announced start index up to logCount inclusive; with a start index
		// of 1 and a count of 3, headers 1, 2 and 3 are requested.
		logIndex++;
		if (logIndex <= logCount) {
			requestCount++;
			if (listener != null) {
				listener.onProgress(logIndex, requestCount, totalLogs);
			}
			
			// Look in the local database first.
			StatusReport data = LocalDiveLogStore.getInstance().findBlueBuddyData(logIndex,
					BuddyCommsService.getInstance().getCurrentDeviceId());
			if (data == null) {
				communication.requestLogHeader(logIndex);
			} else {
				// A cached header is handled at once, which calls requestNextLog() again, so a run
				// of cached logs is processed recursively within this one call.
				onStatusReport(data);
			}
			
		} else {
			state = LOG_ENUM_COMPLETE;
			
			// Next, request the owner's first name
			communication.registerOwnerInfoListener(this);
			// Owner info is requested only after the last header; onOwnerInfo() then asks for the
			// last name and finally delivers the list.
			communication.getDeviceOwnerInfo(CoreMessages.FieldId.OwnerFirstName);
		}
	}
	
	
	/**
	 * The owner info for this bluebuddy has been completely downloaded.
	 * This method will notify the listener of the full logs list.
	 */
	private void deliverLogs() {
		if (listener != null) {
			
			StatusReport[] headers = new StatusReport[logs.size()];
			for (int i = 0; i < headers.length; i++) headers[i] = logs.get(i).getHeader();
			
			// Only reached with a listener set; without one the state stays at
			// LOG_ENUM_FIRST_NAME_RECEIVED and nothing is delivered.
			state = LOG_ENUM_FULL_NAME_RECEIVED;
			if (listener != null) {
				listener.onLogsListed(headers);
			}
			
		}
	}
	
	/** Finishes and cleans up the details of a log download. */
	private void finishLogDownload() {
		Log.d("BlueBuddyDownloader", "finishLogDownload");
		try {
			// The exception is swallowed so that the local reset below always happens, even when
			// the service has no download to finish.
			communication.finishLogDownload();
		} catch (IllegalStateException ise) {
			// Ignore this.
		}

		currentLog = null;
		
		state = AWAITING_LOG_STORAGE;
		
		sampleReceived = false;
	}
	
	/** Starts an asynchronous listing of all logs. 
	 * 
	 * After the device owner information is retrieved, then onLogsListed() will be
	 * called with an array of the log headers retrieved.     
	 */
	public void startDownload() {
		// Each new listing replaces the list, so downloadLog() can only find headers from the most
		// recent listing.
		logs = new ArrayList<BlueBuddyLogData>();
		state = REQUESTING_LOG_LIST;
		
		startFilter = endFilter = null; // No filters applied to fetch logs. 
		
		communication.requestAllLogsList();
	}
	
	
	/** Saves the logs that have been downloaded. 
	 * After calling this method, the BlueBuddyLogDownloader should be discarded.
	 */
	public void saveLogs(Context context) {
		
		// communication is nulled below, so without this check a second call would fail; later
		// downloadLog() calls also do nothing once it is null.
		if (state != LOGS_STORED) {

			// This way we only store logs once.
			if (communication.isConnected()) {
				try {
					communication.finishLogDownload();
				} catch (IllegalStateException ise) {
					// Ignore this.
				}
			}
			communication.unregisterDownloadListener(this);
			communication.unregisterOwnerInfoListener(this);
			communication = null;
			
			// Determine the name we want to use for whom this log is for.
			String logSourceName;
			boolean hf = !StreamUtil.isEmpty(ownerFirstName.trim());
			boolean hl = !StreamUtil.isEmpty(ownerLastName.trim());
			if (hf && hl) {
				logSourceName = ownerFirstName + " " + ownerLastName;
			} else if (hf) {
				logSourceName = ownerFirstName;
			} else if (hl) {
				logSourceName = ownerLastName;
			} else {
				logSourceName = "John Doe";
			}
			
			for (BlueBuddyLogData data : logs) {
				BlueBuddyLogHeader header;
				// Logs with no downloaded samples are listed but never stored.
				if (data.getSampleCount() != 0) {
					if (DiveLogGlobals.logCache != null) {
						header = (BlueBuddyLogHeader) DiveLogGlobals.logCache.headerFromObject(data);
					} else {
						header = new BlueBuddyLogHeader(data);
					}
					
					// Write the user data for the log.
					DiveLogPrefs.GearSet gear = DiveLogPrefs.loadDefaultGearSet(context);
					header.getUserData().setBcdBrand(gear.bcdModel);
					header.getUserData().setBcdType(gear.bcdType);
					header.getUserData().setExposureBrand(gear.suitBrand);
					header.getUserData().setSuitStyle(gear.suitForm);
					header.getUserData().setExposureType(gear.suitType);
					header.getUserData().setExposureThickness(gear.suitThickness);
					// The stored weight is the gear-set value scaled by 1000, e.g. 5.5 becomes
					// 5500.
					header.getUserData().setGearWeights(gear.weights * 1000.0f);
					
					// Write the user data for the dive profile
					TankInformation tv = new TankInformation();
					tv.setTankSpec(gear.tank);
					tv.o2Fraction = gear.airMix;
					tv.heFraction = 0.0f;
					// The start pressure is the tank's working pressure, so every stored dive
					// starts from a full tank.
					tv.startPressure = gear.tank.workingPressure;
					tv.endPressure = gear.endPressure;						
					header.getProfile().addTank(tv);
					header.getProfile().setConservativism(AppPreferences.getConservatism(context));
					
					
					header.setUserDataField("sci_diver", logSourceName);
					
					if (DiveLogGlobals.logCache != null) {
						DiveLogGlobals.logCache.saveHeader(header);
						DiveLogGlobals.logCache.removeHeader(context, header);
					}
					
					// Updated for each stored log in list order, so the last stored log decides
					// the final timestamp, whatever its date.
					BuddyCommsService.getInstance().setCurrentDeviceLastLogTimestamp(data.getHeader().dateValue);
				}
			}
			
			
			if (DiveLogGlobals.logCache != null) {
				DiveLogGlobals.logCache.openStore(context);
			}
			
			state = LOGS_STORED;
		}
	}
	
	/** Notification that the log header for the current log has arrived.
	 * 
	 *  @param data - the device's header data.
	 */
	@Override
	public void onStatusReport(StatusReport data) { 
		
    	// Disabled headers are dropped but still advance to the next index.
    	if (data.enabled) {
    		boolean validDate, validStart;
    		// Is the log date not after the start filter?
    		if (startFilter != null) {    				    				    				    			
    			validDate = !(data.dateValue.compareWith(startFilter) > 0);
    		} else {
    			validDate = true;
    		}
    		// Is the log date after the end filter?
    		if (endFilter != null) {
    			validStart = !(data.dateValue.compareWith(endFilter) <= 0);
    		} else {
    			validStart = true;
    		}
    		
    		// limitValue is later used as the sample count, so headers announcing no samples are
    		// never listed.
    		boolean validLimit = data.limitValue > 0;
    		// The kept window is endFilter < date <= startFilter; a null filter leaves that side
    		// open.
    		boolean validLog = validDate && validStart && validLimit;
    		
    		// Keep the log only if it passes all checks.
    		if (validLog) {
    			currentLog = new BlueBuddyLogData();
    			currentLog.setHeader(data);
    			currentLog.setSource(BuddyCommsService.getInstance().getCurrentDeviceId());
    			currentLog.setSourceType(BuddyCommsService.getInstance().getCurrentDeviceHardwareName());
    			currentLog.setSourceName(BuddyCommsService.getInstance().getCurrentDeviceFriendlyName());
    			
    			logs.add(currentLog);
    			// Cleared so that samples arriving before downloadLog() are ignored by
    			// onReading().
    			currentLog = null;    			
    		}
    		requestNextLog();
    	} else {
    		requestNextLog();
    	}
	}

	
	/**
	 * Adds each sample downloaded to the current log, and notifies the listener
	 * once all samples of the log have been received.
	 */
	@Override
	public void onReading(Reading sample) {
		Log.d("BlueBuddyDownloader", "onLogSampleRead");

		if (currentLog != null) {			

			// Only add samples that the log does not have yet.
			if (currentLog.hasRecentSample(sample)) {
				sampleSkippedFlag = false;
			} else {		
				sampleSkippedFlag = true;
				// Only new samples count as activity, so repeated duplicates do not keep a stalled
				// download from timing out.
				sampleReceived = true;
				currentLog.addSample(sample);
				samplesRead++;
				Log.d("BlueBuddyDownloader", "onLogSampleRead: " + samplesRead + "/" + sampleCount);
				// Completion needs an exact match; duplicates are not counted toward sampleCount.
				if (samplesRead == sampleCount) {
					// Kept locally because finishLogDownload() clears currentLog.
					BlueBuddyLogData cl = currentLog;
					finishLogDownload();
					// Overrides AWAITING_LOG_STORAGE so another listed log can be downloaded; a
					// timed-out download keeps that state and reports nothing.
					state = LOG_ENUM_FULL_NAME_RECEIVED;
					if (listener != null) {
						listener.onLogReceived(cl);
					}
				}
			}
		}

	}
	
	
	/** Set the listener to receive progress updates. 
	 * 
	 * @param listener
	 */
	public void setListener(LogDownloadListener listener) {
		this.listener = listener;
	}

	
	/** Starts listing logs newer than a specified time. 
	 *  
	 * @param lastEndDate The date of the most recently downloaded log.        
	 */
	public void startDownloadSince(DateTime lastEndDate) {

		logs = new ArrayList<BlueBuddyLogData>();
		state = REQUESTING_LOG_LIST;

		// The end date is an exclusive lower bound here, so a log dated exactly at lastEndDate is
		// dropped even if the device returns it.
		this.endFilter = lastEndDate;
		this.startFilter = null;
		
		communication.requestNewLogsList(lastEndDate);
	}

	
	/** Starts listing logs from between two dates. 
	 * 
	 * @param lastEndDate
	 * @param lastStartDate
	 */
	public void startDownloadRange(DateTime lastEndDate, DateTime lastStartDate) {
		logs = new ArrayList<BlueBuddyLogData>();
		state = REQUESTING_LOG_LIST;

		this.endFilter = lastEndDate;
		this.startFilter = lastStartDate;
		
		// The device is asked only for logs newer than lastEndDate; the upper bound is applied
		// locally by startFilter in onStatusReport().
		communication.requestNewLogsList(lastEndDate);		
	}

	
	@Override
	public void onOwnerInfo(String data, CoreMessages.FieldId field) {
		// Owner info arrives as a chain: first name, then last name, then the headers are
		// delivered.
		switch (field) {
		case OwnerFirstName:
			this.ownerFirstName = data;
			state = LOG_ENUM_FIRST_NAME_RECEIVED;
			communication.getDeviceOwnerInfo(CoreMessages.FieldId.OwnerLastName);
			break;
		case OwnerLastName:
			this.ownerLastName = data;
			communication.unregisterOwnerInfoListener(this);
			deliverLogs();			
			break;
		default:
			Log.w("BlueBuddyDownloader", "Unexpected owner info field received: " + field.toString());			
		}
	}
	
	@Override
	public void onConfig(int totalLogCount, int startIndex, int count) {
		if (totalLogCount == 0) {
			// No logs!
			if (listener != null) {
				// A null array, not an empty one, signals no logs; owner info is never requested
				// in this case and the state stays REQUESTING_LOG_LIST.
				listener.onLogsListed((StatusReport[])null);
			}
		} else {
			// One less than the start index because requestNextLog() increments before requesting.
			logIndex = startIndex - 1;
			logCount = count;
			requestCount = 0;
			totalLogs = totalLogCount;
			requestNextLog();
			// Assigned after requestNextLog(), so it replaces any state set during that call.
			state = LOG_HEADER_REQUESTED;			
		}
	}
	
	
	/** Downloads a log that was previously listed. 
	 * This is done asynchronously.  When the log download is complete, the
	 * client will be notified via the specified listener.         
	 */
	public void downloadLog(StatusReport log) {
		
		// Verify we have a previous list of logs to download.
		if (communication != null && logs != null && log != null) {

			// Find the listed log matching the requested header.
			BlueBuddyLogData data = null;
			for (BlueBuddyLogData d : logs) {
				if (d.getHeader().equals(log)) {
					data = d;
					break;
				}
			}				
			
			if (data != null) {
				state = SAMPLE_DOWNLOAD_IN_PROGRESS;
				// Counts as activity so the next checkLogTimeout() call cannot cancel the download
				// before a sample has had a chance to arrive.
				sampleReceived = true;
				
				// Initialize the log download
				currentLog = data;
				samplesRead = 0;
				// The header's limitValue is the number of samples to expect.
				sampleCount = log.limitValue;
				
				// Request the samples if the log has any
				if (samplesRead < sampleCount) {
					communication.startLogDownload(log.startValue);
				} else {
					currentLog = null;
					sampleReceived = false;
					state = LOG_ENUM_FULL_NAME_RECEIVED;
					if (listener != null) {
						// Listeners must accept null, which means the matched log has no samples.
						listener.onLogReceived(null);
					}
				}
			}
		}
	}

	
	/** Returns true if the last sample read was new and was added to the current log.
	 *
	 * @return
	 */
	public boolean isSampleSkipped() {
		return sampleSkippedFlag;
	}

	/** Returns true if this instance is downloading samples at the time.
	 *   
	 * @return True if the current state is downloading samples.
	 */	
	public boolean isDownloadingSamples() {
		return state == SAMPLE_DOWNLOAD_IN_PROGRESS;
	}
	
	public int getSampleCount() {
		return sampleCount;
	}
	
	public int getSamplesRead() {
		return samplesRead;
	}
	
	/** Cancels the current log download if no sample has been received since the
	 * previous call of this method.  It is meant to be called periodically.
	 */
	public void checkLogTimeout() {
		Log.d("BlueBuddyDownloader", "logTimeoutCheck");
		// Cancels when no new sample arrived since the previous call, so a stall is detected after
		// one to two call periods; the listener is not notified.
		if (isDownloadingSamples() && !sampleReceived) {
			Log.d("BlueBuddyDownloader", "logTimeoutCheck: Timed out");
			finishLogDownload();
		}
		sampleReceived = false;
	}
	
	
	public interface LogDownloadListener {
		
		/** Called when the list of logs has been downloaded from the device.
		 * Logs requested with downloadLog() will be reported by onLogReceived() as
		 * they are downloaded.
		 * @param status - the status report.  If status==null, no logs have been downloaded.
		 * For example, if there are no logs on the device.
		 */
		void onLogsListed(StatusReport[] status);
		
		/** Called when an individual log has been completely downloaded. */
		void onLogReceived(BlueBuddyLogData log);				

		// Used to report log listing progress.  The parameters are the index of the log
		// being requested, the number of logs requested so far and the total number of logs.
		void onProgress(int currentIndex, int numLogs, int totalLogs);
	}
}
