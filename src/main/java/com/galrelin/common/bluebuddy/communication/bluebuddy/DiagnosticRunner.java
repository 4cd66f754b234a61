/*
 * Runs a staged check-and-reflash sequence on the connected device through BuddyCommsService,
 * reporting progress and the outcome to a DeviceListener. start asks for the log list, and the
 * onConfig reply triggers a header read whose contents onRawData judges. If the check passes,
 * phase 1 reads owner-info fields one by one, phase 2 starts the memory flash and waits twelve
 * one-second ticks, and phase 3 writes the saved fields back before reporting success. The
 * callbacks and Handler tasks share phase, currentField and ownerInfoMap, and chain to each other
 * with postDelayed.
 */
package com.galrelin.common.bluebuddy.communication.bluebuddy;

import android.os.Handler;
import android.util.Log;

import com.galrelin.common.bluebuddy.communication.BasicBuddyCommManager;
import com.galrelin.common.bluebuddy.communication.DeviceListener;
import com.galrelin.common.bluebuddy.model.BlueBuddyCodec;
import com.galrelin.common.bluebuddy.model.BlueBuddyCodec.CoreMessages.FieldId;
import com.galrelin.common.bluebuddy.model.Reading;
import com.galrelin.common.bluebuddy.model.StatusReport;
import com.galrelin.common.bluebuddy.model.TimedValue;
import com.galrelin.common.util.DateTime;

import java.util.HashMap;
import java.util.Map;

public class DiagnosticRunner {
	public void start() {
		Log.i("BlueBuddyDiagRunner", "start");
		this.link = BuddyCommsService.getInstance();
		// When the firmware is current, it finishes with false straight away, before any listener
		// is registered.
		if (!this.link.isFirmwareOutdated())
			postFinish(false);		
		else{
			// phase must be 0 before the header replies arrive, because onRawData acts only in
			// phase 0.
			phase = 0;
			postProgress(0, 3);
			link.registerDownloadListener(logCallback);
			// The reply arrives in logCallback.onConfig.
			link.requestNewLogsList(new DateTime(2000,0,0));
		}		
	}

	private BuddyCommsService link;
	private DeviceListener listener;
	private int phase;
	private int logCount;

	private void postProgress(int p2Id, int p2Count) {
		Log.i("BlueBuddyDiagRunner", "postProgress("+phase+","+p2Id+","+p2Count+")");
		if (listener != null) {
			listener.onPhaseProgress(phase, p2Id, p2Count);
		}
	}

	private void postFinish(boolean success) {
		Log.i("BlueBuddyDiagRunner", "postFinish("+success+")");
		if (listener != null) {
			listener.onFinished(success);
			// Listener teardown sits inside the listener check, so it happens only when a
			// DeviceListener was registered.
			link.unregisterRawDataListener(dataCallback);
			link.unregisterDownloadListener(logCallback);			
			// The owner-info listener is registered only by startFlash, which moves phase past 0.
			if (phase>0) link.unregisterOwnerInfoListener(ownerInfoCallback);			
		}
	}

	//callbacks
	private BuddyCommsService.DownloadListener logCallback = new BuddyCommsService.DownloadListener() {
		@Override
		public void onReading(Reading log) {
		}

		@Override
		public void onConfig(int count, int index, int totalLogs) {
			Log.i("BlueBuddyDiagRunner", "onNumberOfLogsRead");
			logCount = count;
			postProgress(1, 3);
			link.registerRawDataListener(dataCallback);
			// With no logs, clearing previousBlock makes onRawData read header 0 now and header
			// 512 next, and then compare the two.
			if (count==0){
				previousBlock = null;
				link.requestAbsoluteHeader(0);				
			}else{
				link.requestAbsoluteHeader(logCount-1);
			}
		}
		@Override
		public void onStatusReport(StatusReport report) {
		}
	};

	private BasicBuddyCommManager.RawDataListener dataCallback  = new BasicBuddyCommManager.RawDataListener() {
		@Override
		public void onRawData(byte recordPosition, byte[] recordHeader) {
			Log.i("BlueBuddyDiagRunner", "onDataRead");
			if (phase == 0) {
				if (logCount == 0){
					if (previousBlock==null) {
						postProgress(2, 3);
						previousBlock = recordHeader;
						link.requestAbsoluteHeader(512);
					}else{
						postProgress(3, 3);						
						// Only bytes 1 to 8 of both 9-byte headers are checked. If any of them
						// differs from 0xFF the flash starts, and if all are 0xFF the run finishes
						// with false.
						boolean allFireBytes = true;		
						byte[] b1 = previousBlock;
						byte[] b2 = recordHeader;
						if (b1 !=null && b2 !=null && b1.length==9 && b2.length==9){
							for (int i = 1; i < b1.length; i++) {
								if (b1[i] != (byte) 0xFF) allFireBytes = false;
								if (b2[i] != (byte) 0xFF) allFireBytes = false;
								if (!allFireBytes) break;
							}
							if (!allFireBytes) startFlash();
							else postFinish(false);
						}else postFinish(false);
					}
				}else{
					postProgress(3, 3);
					if (recordHeader!=null && recordHeader.length==9){
						TimedValue summary = BlueBuddyCodec.DeviceMessages.parseSummary(recordHeader);
						long logDateTime = summary.timestamp;
						int numSamples = summary.sequence;
						// End time is the timestamp plus sequence times 8, compared with 54000.
						// For example, timestamp 50000 and sequence 600 give 54800, so the flash
						// starts.
						long logDuration = numSamples * 8;
						long logEndTime = logDateTime + logDuration;
						if (logEndTime > 15*60*60){  //after 15 hours of logs allow flash to begin	
							startFlash();
						}else{
							postFinish(false);
						}
					}else{
						postFinish(false);
					}
				}
			}
		}
	};

	private BasicBuddyCommManager.OwnerInfoListener ownerInfoCallback   = new BasicBuddyCommManager.OwnerInfoListener() {
		@Override
		public void onOwnerInfo(String info, FieldId field) {
			Log.i("BlueBuddyDiagRunner", "onOwnerInfoRead");
			if (phase == 1) {
				// The value is stored under the field the reply names, and progress reports the
				// current field's byte out of SerialNumber's byte.
				ownerInfoMap.put(field, info);
				postProgress(currentField.toByte(), FieldId.SerialNumber.toByte());
				// Advances by field byte. A null from fromByte ends the reads and starts the flash
				// phase.
				currentField = FieldId.fromByte((byte)(currentField.toByte() + 1));				
				if (currentField == null) {
					phase = 2;
					link.startMemoryFlash();
					handler.postDelayed(flashTask, 1000);
				} else
					handler.postDelayed(ownerInfoTask, 1000);
			}
		}
	};

	private void startFlash() {
		//read all owner information fields before the memory flash
		Log.i("BlueBuddyDiagRunner", "startFlash");
		phase = 1;
		currentField = FieldId.DeviceName;
		link.registerOwnerInfoListener(ownerInfoCallback);
		link.getDeviceOwnerInfo(currentField);				
	}

	private BlueBuddyCodec.CoreMessages.FieldId currentField;


	//READ OWNER'S INFORMATION
	private Runnable ownerInfoTask = new Runnable() {		
		@Override
		public void run() {
			Log.i("BlueBuddyDiagRunner", "getOwnerInfo");
			link.getDeviceOwnerInfo(currentField);
		}
	};			




	//WAIT FOR DEVICE MEMORY FLASH		
	private Runnable flashTask = new Runnable() {
		// Counts the twelve one-second waits, and resets to 0 so a later run starts fresh.
		private int tick = 0;
		@Override
		public void run() {			
			Log.i("BlueBuddyDiagRunner", "onFlashTick");
			tick++;
			postProgress(tick,12);
			if (tick < 12)				
				handler.postDelayed(this, 1000);
			else {														
				tick = 0;
				phase = 3;
				// Restarts from DeviceName so the write-back covers the same fields in the same
				// order they were read.
				currentField = FieldId.DeviceName;
				handler.postDelayed(setOwnerTask, 1000);				
			}
		}
	};

	//SET DEVICE OWNER'S INFORMATION
	private Runnable setOwnerTask = new Runnable() {
		@Override
		public void run() {			
			Log.i("BlueBuddyDiagRunner", "setOwnerInfo");
			try {
				link.setDeviceOwnerInfo(currentField, ownerInfoMap.get(currentField));
			} catch (IllegalStateException ex) {
				// On IllegalStateException the connected device is forgotten and the same field is
				// retried after 1 s, without advancing.
				link.forgetConnectedDevice();
				handler.postDelayed(this, 1000);
				return;
			}
			currentField = FieldId.fromByte((byte)(currentField.toByte() + 1));									
			if (currentField != null) {
				handler.postDelayed(this, 1000);
				postProgress(currentField.toByte(), FieldId.SerialNumber.toByte());
			} else
				postFinish(true);
		}
	};

	public void registerDiagnosticListener(DeviceListener l) {
		Log.i("BlueBuddyDiagRunner", "registerDiagnosticListener");
		this.listener = l;
	}

	/**
	 * Created when the runner is constructed, so it posts to the Looper of the constructing
	 * thread.
	 */
	private Handler handler   = new Handler();
	private byte[] previousBlock;
	private Map<FieldId,String> ownerInfoMap    = new HashMap<FieldId,String>();
}
