/*
 * Service extending the base buddy manager for the dive-computer bridge. It configures a serial
 * link port over GATT from a DeviceProfile, sends messages through that port, and passes replies,
 * buffer notifications and link state on to registered DownloadListeners. Writes run as tasks on
 * the shared handler. After reactivateLink, linkActivating stays true for activationDelay ms, and
 * queued tasks repost themselves until it clears. onCreate registers the notification's disconnect
 * receiver and publishes the singleton, and release unregisters that receiver.
 */
package com.galrelin.common.bluebuddy.communication.dcbuddy;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galrelin.common.bluebuddy.CharacteristicChangeListener;
import com.galrelin.common.bluebuddy.GattUuids;
import com.galrelin.common.bluebuddy.communication.BasicBuddyCommManager;
import com.galrelin.common.bluebuddy.model.BlueBuddyCodec.CoreMessages.FieldId;
import com.galrelin.common.bluebuddy.model.ExtendedCodec;
import com.galrelin.common.bluebuddy.model.ExtendedCodec.ExtendedMessages;

import java.util.ArrayList;
import java.util.List;

public class DcBuddyCommunicationManager extends BasicBuddyCommManager {
	/**
	 * Receives everything the bridge reports: message replies with their size and flag, buffer
	 * notifications by type, and link on/off changes.
	 */
	public interface DownloadListener {
		void onMessageReply(int replySize, int statusFlag,  byte[] replyData);

		void onBufferNotify(int messageType, byte[] replyData);

		void onLinkChanged(boolean active);

	}

	private DeviceProfile diveComputerConfig;
	private CharacteristicChangeListener commPortCallback = new CharacteristicChangeListener() {

		@Override
		public void onCharacteristicChanged(String characteristicUuid, byte[] value) {
			Log.i("DcBuddyCommsManager", "onCommPortCallback");
			try {
				// A nonzero parsed flag means the link is active.
				int flag = ExtendedMessages.parseIndex(value);
				boolean deviceLink = flag != 0;
				// It iterates over a copy, so a listener may unregister itself during the callback
				// without breaking the loop.
				for (DownloadListener listener: new java.util.ArrayList<DownloadListener>(downloadListeners)) {
					listener.onLinkChanged(deviceLink);
				}
				updateLastActivity();

			} catch (IllegalArgumentException ex) {
				// Parse failures go to handleUnexpectedResponse, and updateLastActivity is skipped
				// for them.
				handleUnexpectedResponse(ex);
			}
		}
	};

	private CharacteristicChangeListener sendMessageCallback = new CharacteristicChangeListener() {
		@Override
		public void onCharacteristicChanged(String uuid, byte[] value) {
			Log.i("DcBuddyCommsManager", "onSendMessageCallback");
			try {
				int replySize = ExtendedMessages.parseCount(value);
				byte[] reply = ExtendedMessages.parsePayload(value);
				// A payload whose length disagrees with the reported count is dropped. A count of
				// 10 with 8 payload bytes yields onMessageReply(10, 0, null).
				if (reply != null) {
					if (reply.length != replySize)
						reply = null;
				}
				for (DownloadListener listener: new java.util.ArrayList<DownloadListener>(downloadListeners)) {
					listener.onMessageReply(replySize, 0, reply);

				}
				updateLastActivity();
			} catch (IllegalArgumentException ex) {
				handleUnexpectedResponse(ex);
			}
		}
	};

	private CharacteristicChangeListener deviceBufferCallback = new CharacteristicChangeListener() {
		@Override
		public void onCharacteristicChanged(String uuid, byte[] value) {
			Log.i("DcBuddyCommsManager", "onDeviceBufferNotify");
			try {
				// A first byte equal to valueHeader's is a buffer-size report passed to onMessageReply
				// with null data. Anything else is a buffer notification with its tail.
				if (value[0] == ExtendedCodec.ExtendedMessages.valueHeader[0]) {
					int bufferSize = ExtendedMessages.parseShortValue(value);
					int flag = ExtendedMessages.parseSmallValue(value);
					for(DownloadListener listener: new java.util.ArrayList<DownloadListener>(downloadListeners)) {
						listener.onMessageReply(bufferSize, flag, null);
					}
				} else {
					int notification = ExtendedMessages.parseByteValue(value);
					byte[] tail = ExtendedMessages.parseTail(value);
					for(DownloadListener listener: new java.util.ArrayList<DownloadListener>(downloadListeners)) {
						listener.onBufferNotify(notification, tail);
					}
				}
				updateLastActivity();
			} catch (IllegalArgumentException ex) {
				handleUnexpectedResponse(ex);
			}
		}
	};

	private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("DcBuddyCommsManager", "onDisconnectNotificationReceiver");
			// Only the notification's disconnect action triggers disconnect.
			if (intent.getAction().equals("com.galrelin.bluebuddy.device.disconnect_now")) {
				disconnect();
			}
		}
	};

	//settings
	private int rwDelay = 250;
	/**
	 * Milliseconds that linkActivating stays true after a config write, and the default when
	 * neither the profile nor the preferences give a value.
	 */
	private int activationDelay = 300;

	//state vars
	private List<DownloadListener> downloadListeners = new ArrayList<DownloadListener>();
	/**
	 * True from reactivateLink until activationDelay has passed. While it is true, the send and
	 * read tasks repost themselves.
	 */
	private boolean linkActivating = false;

	//instantiation
	private static DcBuddyCommunicationManager instance;
	/**
	 * Returns null before onCreate has run and after onDestroy.
	 */
	public static DcBuddyCommunicationManager getInstance(){
		return instance;
	}
	
	//exposed methods
	public boolean isDiveComputerLinked() {
		// The link counts as linked only when a profile is set and its enabled (link mode) is nonzero.
		return diveComputerConfig !=null && diveComputerConfig.enabled!=0;
	}

	public void setDiveComputerLinkInactive() {
		Log.i("DcBuddyCommsManager", "setDiveComputerLinkInactive");
		checkConnected();
		// The all-zero config message switches the link off. Reading the port back reports the
		// new state to listeners through onLinkChanged.
		this.buddyConnection.setCharacteristic(GattUuids.commPortUuid, ExtendedMessages.configHeader);
		this.buddyConnection.readCharacteristic(GattUuids.commPortUuid, this.commPortCallback);
	}

	public void reactivateLink() {
		Log.i("DcBuddyCommsManager", "reactivateLink");
		checkConnected();
		if (this.diveComputerConfig == null) {
			throw new IllegalStateException("DCbuddy port has not been configured.");
		}
		// The whole stored profile is sent as one config packet.
		byte[] packet = ExtendedMessages.buildConfigMessage(
				this.diveComputerConfig.vendorId,
				this.diveComputerConfig.protocol,
				this.diveComputerConfig.optionFlags,
				this.diveComputerConfig.sequenceMode,
				this.diveComputerConfig.extraMode,
				this.diveComputerConfig.startOffset,
				this.diveComputerConfig.timeoutMs, 
				this.diveComputerConfig.retryDelay, 
				this.diveComputerConfig.enabled);
		this.buddyConnection.setCharacteristic(GattUuids.commPortUuid, packet);
		this.linkActivating = true;
		// Opens the activation window that the queued tasks wait out.
		this.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.i("DcBuddyCommsManager", "Link Activation Delay completed");
				linkActivating = false;
			}
			
		}, this.activationDelay);
	}
	
	public void deactivateLink() {
		Log.i("DcBuddyCommsManager", "deactivateLink");
		this.checkConnected();
		if (this.diveComputerConfig == null) {
			throw new IllegalStateException("DCbuddy port has not been activated");
		}
		// The all-zero config message switches the link off.
		this.buddyConnection.setCharacteristic(GattUuids.commPortUuid, 
				ExtendedMessages.configHeader);
		// Removes every pending task on the handler, including queued sends and reads and any
		// pending activation-clear runnable.
		this.handler.removeCallbacksAndMessages(null);
	}
	
	public void getDiveComputerBuffer() {
		Log.i("DcBuddyCommsManager", "getDiveComputerBuffer");
		this.checkConnected();
		//repost until link activation has completed
		Runnable readBufferTask = new Runnable() {

			@Override
			public void run() {
				// Reposts with no delay, so the task keeps cycling on the handler until the flag
				// clears.
				if (linkActivating) {
					handler.post(this);
				} else {

					// The request message asks the bridge for its buffer, which arrives on the
					// buffer notifications.
					buddyConnection.setCharacteristic(GattUuids.commPortUuid, ExtendedMessages.requestHeader);

				}
			}		
		};
		this.handler.post(readBufferTask);
	}
	
	public void sendMultiPageRead(int startAddress, int endAddress, int bankSize) {
		Log.i("DcBuddyCommsManager", "sendMultiPageRead");
		this.checkConnected();
		//repost until link activation has completed
		Runnable multiPageTask = new Runnable() {

			@Override
			public void run() {			
				if (linkActivating) {
					handler.post(this);
				} else {
					buddyConnection.setCharacteristic(GattUuids.commPortUuid, 
							ExtendedMessages.buildBufferSetup(startAddress, endAddress, bankSize));
				}			
			}		
		};
		this.handler.post(multiPageTask);		
	}

	@Override
	protected void runInitPhase(int phase, String uuid, byte[] received, CharacteristicChangeListener callback) {
		Log.i("DcBuddyCommsManager","onConnectionInitializePhase");
		Log.i("DcBuddyCommsManager","  Phase: "+phase);		
		// Base phases run first, and at phase 3 buffer notifications are added before the
		// Connected state is reported.
		super.runInitPhase(phase, uuid, received, callback);
		//add DcBuddy notifications.
		if (phase == 3){
			this.buddyConnection.setCharacteristicNotify(GattUuids.bufferNotifyUuid, this.deviceBufferCallback);
			this.onConnectionStateChanged(BasicBuddyCommManager.ConnectionState.Connected);
		}
	}
	
	@Override
	public void getDeviceOwnerInfo(FieldId field) {
		// Only DeviceName and SerialNumber are accepted. SerialNumber is read from the
		// OwnerFirstName field but handed on as the requested field, and any other field throws
		// IllegalArgumentException.
		FieldId readField = field;
		if (field == FieldId.SerialNumber)
			readField = FieldId.OwnerFirstName;
		else if (field != FieldId.DeviceName)
			throw new IllegalArgumentException("Invalid field - "+field.toString()+" is not available in NitroxBuddy");				
		super.getDeviceOwnerInfoWithOverride(readField, field);
	}

	@Override
	protected void onConnectionStateChanged(BasicBuddyCommManager.ConnectionState state) {
		super.onConnectionStateChanged(state);
		switch (state) {
		case Connected:
			// do connect activity
			Notification note = NotificationFactory.buildNotification(this, this.connectedDevice);
			// Id 17 keeps the service in the foreground while connected, and stopForeground(true)
			// removes the notification on disconnect.
			this.startForeground(17, note);
			break;
		case Disconnected:
			// do disconnect activity
			this.stopForeground(true);
			break;
		}
	}
	
	//additional exposed methods	
	public void registerDownloadListener(DownloadListener listener) {
		Log.i("DcBuddyCommsManager", "registerDownloadListener");
		// Duplicates are ignored, so a listener is called once per event.
		if (!this.downloadListeners.contains(listener)) {
			this.downloadListeners.add(listener);
		}
	}	
	
	/**
	 * Stores the profile and enables the link immediately.
	 */
	public void registerDeviceInfoListener(DeviceProfile diveComputerInfo) {
		this.setDiveComputerLinkActivePreset(diveComputerInfo, true);
	}

	/**
	 * Profile values above 0 win. Otherwise the stored preference is used, falling back to the
	 * current value: a profile extraFlags of 0 with no preference keeps 250. A null profile throws.
	 */
	public void setDiveComputerLinkActivePreset(DeviceProfile diveComputerProfile, boolean enable) {
		Log.i("DcBuddyCommsManager", "setDiveComputerLinkActivePreset");
		this.diveComputerConfig = diveComputerProfile;
		if (this.diveComputerConfig.extraFlags > 0)
			this.rwDelay = this.diveComputerConfig.extraFlags;
		else {
			this.rwDelay = PreferenceManager.getDefaultSharedPreferences(this).getInt("test.dcbuddy.rw_delay", this.rwDelay);
		}
		if (this.diveComputerConfig.responseTimeoutMs > 0)
			this.activationDelay = this.diveComputerConfig.responseTimeoutMs;
		else {
			this.activationDelay = PreferenceManager.getDefaultSharedPreferences(this).getInt("test.dcbuddy.activation_timer", this.activationDelay);
		}
		// Reading the port after reactivation reports the new link state to listeners through
		// onLinkChanged.
		if (enable) {
			this.reactivateLink();
			this.buddyConnection.readCharacteristic(GattUuids.commPortUuid, this.commPortCallback);
		}
	}

	public void sendDiveComputerMessage(byte[] message) {
		Log.i("DcBuddyCommsManager", "sendDiveComputerMessage");
		this.checkConnected();		
		//repost until link activation has completed
		Runnable sendMessageTask = new Runnable() {

			@Override
			public void run() {						
				if (linkActivating) {
					handler.post(this);
				} else {
					buddyConnection.setCharacteristic(GattUuids.commPortUuid, 
							ExtendedMessages.buildDataBlock(message));
					// Only with link mode (enabled) 0 is the reply read back explicitly, rwDelay ms after the
					// write.
					if (diveComputerConfig!=null && diveComputerConfig.enabled == 0) {
						Runnable replyRunnable = new Runnable() {
							@Override
							public void run() {
								// Skips the read if buddyConnection is null when the delayed task
								// fires.
								if (buddyConnection != null) {
									Log.i("DcBuddyCommsManager", "sendDiveComputerMessage: GetReply");
									buddyConnection.readCharacteristic(GattUuids.commPortUuid, sendMessageCallback);
								}
							}
						};
						handler.postDelayed(replyRunnable, rwDelay);
					}
				}			
			}		
		};
		this.handler.post(sendMessageTask);
	}
	
	@Override
	protected void createDatabase() {
		Log.i("DcBuddyCommsManager", "createDatabase");
		this.database = new DcBuddyCommunication();
	}
	
	public void unregisterDownloadListener(DownloadListener listener) {
		Log.i("DcBuddyCommsManager", "unregisterDownloadListener");
		if (this.downloadListeners.contains(listener)) {
			// Unknown listeners are ignored.
			this.downloadListeners.remove(listener);
		}
	}
		
	@Override
	public void release() {
		Log.i("DcBuddyCommsManager", "finish");
		
		super.release();
		
		//unregister the disconnect receiver
		if (instance!=null) this.getApplicationContext().unregisterReceiver(this.disconnectReceiver);
	}
	
	
    @Override
    public void onCreate() {
    	Log.i("DcBuddyCommsManager", "onCreate");
    	// Only the first instance registers the receiver and becomes the singleton.
    	if (instance==null){
    		this.getApplicationContext().registerReceiver(
    				this.disconnectReceiver, 
    				new IntentFilter("com.galrelin.bluebuddy.device.disconnect_now"));  
    		instance = this;
    	}
    	super.onCreate();
    }

    
    @Override
    public void onDestroy() {
    	Log.i("DcBuddyCommsManager", "onDestroy");
    	super.onDestroy();
    	// Cleared after the base teardown, so getInstance returns null from then on.
    	instance = null;
    }
	
    @Override
    protected boolean isBatteryCheckEnabled() {
    	// Enables the base class's battery check, which uses the two levels below.
    	return true;
    }

    @Override
    protected float getBatteryLowLevel() {
    	return 2.4F;
    }

    @Override
    protected float getBatteryOkLevel() {
    	return 2.3F;
    }

}
