/*
 * Runs as an abstract Android Service that holds one BlueBuddyConnection at a time, keeps a
 * DeviceRecord per device address in a DeviceDatabase, and passes parsed results to registered
 * listener lists. Connect calls end in initializeDeviceConnection, which creates the connection
 * and installs connectionCallback; onConnected picks a starting phase, and each read response then
 * runs the next step of runInitPhase through initListener. Most request methods call
 * checkConnected, write a request to uuidFf26 and read that characteristic back into a listener
 * that parses the reply. All state changes go through onConnectionStateChanged, and the idle
 * check, RSSI polling and toasts run on the shared handler.
 */
package com.galrelin.common.bluebuddy.communication;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.galrelin.common.bluebuddy.BlueBuddyConnection;
import com.galrelin.common.bluebuddy.BlueBuddyConnectionFactory;
import com.galrelin.common.bluebuddy.R;
import com.galrelin.common.bluebuddy.CharacteristicChangeListener;
import com.galrelin.common.bluebuddy.ConnectionStateCallback;
import com.galrelin.common.bluebuddy.DeviceInfoCallback;
import com.galrelin.common.bluebuddy.DeviceInfoCallback.DeviceInfo;
import com.galrelin.common.bluebuddy.GattUuids;
import com.galrelin.common.bluebuddy.RssiListener;
import com.galrelin.common.bluebuddy.model.BlueBuddyCodec.CoreMessages;
import com.galrelin.common.bluebuddy.model.BlueBuddyCodec.CoreMessages.FieldId;
import com.galrelin.common.bluebuddy.model.ByteUtils;
import com.galrelin.common.bluebuddy.model.DiscoveredDevice;
import com.galrelin.common.util.ActivityUtil;
import com.galrelin.common.util.StreamUtil;
import com.galrelin.common.util.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Provides the application level interaction with the Bluetooth connection to 
 * a BlueBuddy. This class is just the common basis of a Service to manage 
 * bluetooth communications.
 */
public abstract class BasicBuddyCommManager extends Service {

	// Client Interface Classes
	
	/**
	 * Notified when the Bluetooth connection changes status.
	 */
	public interface ConnectionListener {
		/**
		 * Notified when the connection state changes
		 * @param eConnectionState Current connection state
		 */
		void onConnectionState(ConnectionState eConnectionState);
		
		/**
		 * Notifies when the RSSI of the active connection has been read.
		 * @param rssi RSSI in dBm
		 */
		void onRssi(int rssi);
	}
	
	/**
	 * Fed by deviceInfoCallback after getDeviceInfo is called.
	 */
	public interface DeviceInfoListener {
		/**
		 * Notified on read of device information.
		 * @param deviceInfo Composite DeviceInfo structure.
		 */
		void onDeviceInfo(DeviceInfo deviceInfo);
	}
	
	/**
	 * Receives text parsed for ownerInfoType, labelled with ownerInfoSubType, which matches the
	 * requested field unless getDeviceOwnerInfoWithOverride supplied another.
	 */
	public interface OwnerInfoListener {
		/**
		 * Notified on read of owner info.
		 * Parameters echo back the FieldId for which the information was requested as well as the owner data.
		 * @param text Field data from device.
		 * @param field Field for the type of information that was retrieved.
		 */
		void onOwnerInfo(String text, FieldId field);
	}
	
	/**
	 * Added and removed through registerRawDataListener and unregisterRawDataListener.
	 */
	public interface RawDataListener {
		/**
		 * Notified of the Raw Data from the Bluebuddy GATT characteristics.
		 * @param characteristic The specific Characteristic
		 * @param value The block of data
		 */
		void onRawData(byte characteristic, byte[] value);
	}
	
	/**
	 * Notified of a date value read from the device.
	 */
	public interface DateListener {
		/**
		 * Notified of a date.
		 * @param date The DateTime value read from the device.
		 */
		void onDate(DateTime date);
	}
	
	/**
	 * Set only through onConnectionStateChanged; isConnected counts only Initializing and
	 * Connected as live.
	 */
	public enum ConnectionState {
		Disconnected,
		Connecting,
		Initializing,
		Connected,
		LinkLoss,
		Dropped,
		BuddyConnectionState
	}
	
	// Internal Notification Classes
	
	/**
	 * Monitors the state of the device connection and runs the initialization phases once connected.
	 * 
	 * The class keeps the current phase of the initialization sequence and as each read is received, it calls 
	 * the code for the next phase by calling into the methods that set the characteristic value or do a read.
	 * Those reads then call back into initListener.
	 */
	private ConnectionStateCallback connectionCallback = new ConnectionStateCallback() {
		// Current initialization step, set in onConnected and advanced by one after each
		// initListener run; negative values are the password and master reset steps.
		private int phase;
		// Reports LinkLoss first, then disconnect reports Disconnected if a connection object
		// still exists.
		@Override public void onServicesDiscovered(BluetoothDevice device) {
			onConnectionStateChanged(ConnectionState.LinkLoss);
			disconnect();
		}
		@Override public void onConnected(final BluetoothDevice device) {
			// Set before any init read, because isConnected accepts Initializing, so the
			// checkConnected calls in initListener and getBatteryLevel pass during setup.
			onConnectionStateChanged(ConnectionState.Initializing);
			
			// Locate defaults for known devices or create a DB Device Record.
			connectedDevice = database.findByAddress(device.getAddress());
			// Unknown addresses get a new record built from the BluetoothDevice, which is saved
			// below.
			if (connectedDevice == null) connectedDevice = database.fromBluetoothDevice(device);
			// The restore password is used once and cleared, so later connects fall back to the
			// stored record's password.
			if (!StreamUtil.isEmpty(restorePassword)) {
				Log.i("BasicBuddyCommManager", "RestorePassword was set");
				connectedDevice.password = restorePassword;
				restorePassword = null;
			}
			connectedDevice.lastSeen = Calendar.getInstance().getTimeInMillis();
			// deviceInfo comes from applyDiscoveredDevice and is cleared by the posted UI runnable
			// once the state reaches Connected or Disconnected.
			if (deviceInfo != null)	connectedDevice.manufacturerData = deviceInfo.payload;
			database.save(connectedDevice);
			
			// Initialization sequence
			if (!StreamUtil.isEmpty(masterResetPassword)) {
				// Master reset
				phase = -2;
			} else if (!StreamUtil.isEmpty(connectedDevice.password)) {
				// Password Check if protected
				phase = -1;
			} else if (!buddyConnection.canNotifyCharacteristic(GattUuids.uuidFf25)) {
				// Check Log Ready
				phase = 0; 
			} else if (getBatteryLevel() == 0) { 
				// Check Battery
				phase = 1; 
			} else {
				// Read Device Name
				phase = 2;
			}
			// The phase chosen above follows a priority order: master reset -2, stored password
			// -1, Ff25 not notifiable 0, zero battery 1, otherwise 2. This null call runs that
			// phase at once, and each later read response runs the next one. For example, with a
			// stored password, -1 sends a password verify, its response runs phase 0, which reads
			// Ff25, then 1 reads 3010, 2 requests the name and 3 stores it.
			initListener.onCharacteristicChanged(null, null); // start on the current phase
		}
		// Disconnects on the device's disconnect callback; disconnect sends Disconnected only when
		// a connection object still exists.
		@Override public void onDisconnected(BluetoothDevice device) {
			disconnect();
		}

		@Override public void onConnectionFailed() {
			// Acts only when disconnectPending is set, and clears the flag after disconnecting.
			if (disconnectPending) {
				disconnect();
				disconnectPending = false;
			}
		}
		// Ignored here; the connection state is left unchanged.
		@Override public void onConnectionLost() {}
		
		// Passed as the read callback for every init read, so each device response drives the
		// sequence forward.
		private CharacteristicChangeListener initListener = new CharacteristicChangeListener() {
			@Override public void onCharacteristicChanged(String characteristicUUID, byte[] value) {
				try {
					// A link lost mid-sequence stops initialization and tears down the connection
					// instead of running a phase.
					checkConnected();
				} catch (IllegalStateException ise) {
					Log.w("BasicBuddyCommManager", "onInitializeCharacteristic - Device disconnected during initialization");
					Log.w("BasicBuddyCommManager", ise);
					disconnect();
					return;
				}
				// Responses for UUIDs the connection does not know are dropped without advancing
				// the phase; a null UUID, used for direct starts and posted continuations, always
				// passes.
				if (characteristicUUID != null && !buddyConnection.hasCharacteristic(characteristicUUID)) return; // wrong UUID
				Log.d("BasicBuddyCommManager", "onInitializeCharacteristic");
				Log.d("BasicBuddyCommManager", "    phase:  " + phase);
				Log.d("BasicBuddyCommManager", "    charid: " + characteristicUUID);
				// The phase is incremented only after runInitPhase returns, so any Runnable posted
				// inside it runs with the next phase already in place.
				runInitPhase(phase,characteristicUUID,value,this);
				++phase;
			}
		};
	};

	/**
	 * Begin a phase of the connection initialization stages.
	 * @param phase Integer phase number.  Negative numbers are used for security operations.
	 * @param characteristicUUID Provided from listener.
	 * @param value Provided from listener and used to check reads.
	 * @param listener Provided for calling back to confirm your reads.
	 */
	protected void runInitPhase(int phase, String characteristicUUID, byte[] value,CharacteristicChangeListener listener) {
		// Phases with no case, 4 and above, do nothing, which ends the sequence.
		switch(phase) {
		case 0:
			// check LogReady
			if (hasPrivateMode() && !CoreMessages.parsePageFlag(value)) {
				connectedDevice.password = null; // Clear the stored password in the db.
				this.database.save(connectedDevice);
			}
			// The Ff25 reply runs phase 1.
			buddyConnection.readCharacteristic(GattUuids.uuidFf25, listener);
			break;
		case 1:
			// The battery characteristic reply runs phase 2.
			buddyConnection.readCharacteristic(GattUuids.uuid3010, listener);
			break;
		case 2:
			// Read Device Name (device user field)
			buddyConnection.setCharacteristic(GattUuids.uuidFf26, CoreMessages.buildFieldRequest(FieldId.DeviceName));
			buddyConnection.readCharacteristic(GattUuids.uuidFf26, listener);
			break; 
		case 3:
			// Hand the device name response to the device name listener.
			deviceNameListener.onCharacteristicChanged(characteristicUUID, value);
			break;
		case -1:
			// Phase -2 increments to -1, so with a master reset pending this case checks the reset
			// result instead of verifying a password.
			if (masterResetPassword != null) {
				Log.i("BasicBuddyCommManager", "  Master Reset completed");
				// A set page flag means the reset did not take, and the connection is dropped.
				if (CoreMessages.parsePageFlag(value)) {
					Log.w("BasicBuddyCommManager", "  Master Reset failed");
					disconnect();
				} else {
					Log.i("BasicBuddyCommManager", "  Master Reset succeeded");
					connectedDevice.password = null;
					this.database.save(connectedDevice);
					// Posted rather than called directly so it runs after initListener has
					// advanced the phase to 0. The password was already cleared, so phase 0 skips
					// parsing its null value.
					handler.post(new Runnable() { @Override public void run() { listener.onCharacteristicChanged(null, null); } });
				}
				// Cleared on both outcomes so a later connect does not repeat the reset.
				masterResetPassword=null;
				break;
			} 
			
			//
			// ConfirmPrivateMode - Verifies the password stored in the connectedDevice record with the device.
			//
			Log.i("BasicBuddyCommManager", "ConfirmPrivateMode");
			// If building the verify message throws IllegalArgumentException, the verify is
			// skipped and a posted null call moves on to phase 0.
			try {
				buddyConnection.setCharacteristic(GattUuids.uuidFf26, CoreMessages.buildPasswordVerify(connectedDevice.password));
				buddyConnection.readCharacteristic(GattUuids.uuidFf26, listener);
			} catch (IllegalArgumentException iae) {
				// Continue with the next phase.
				handler.post(new Runnable() { @Override public void run() { listener.onCharacteristicChanged(null, null); } });
			}
			break;
		case -2:
			Log.i("BasicBuddyCommManager", "MasterResetPassword was set");
			// Writes the lock message, then after 5000 ms clears the device name and reads Ff26;
			// that reply runs phase -1. The null check skips the read if disconnect ran during the
			// wait.
			buddyConnection.setCharacteristic(GattUuids.uuidFf26, CoreMessages.buildPasswordLock(masterResetPassword));
			handler.postDelayed(new Runnable() { @Override public void run() { // Check again
				if (buddyConnection != null) {
					clearDeviceName(); // Reset the device name
					buddyConnection.readCharacteristic(GattUuids.uuidFf26, listener);
				}
			}}, 5000);
			break;
		}
	}

	/**
	 * Opens the database once for this instance, because initialized is an instance field, and
	 * records the service in the static instances list.
	 */
	@Override
	public void onCreate() {
		Log.i("BasicBuddyCommManager", "onCreate, _isInitialized: " + initialized);
		super.onCreate();

		Context context = getApplicationContext();
		if( (!initialized) && (context != null) )
		{
			database.open(context);

			initialized = true;
			Log.i("BasicBuddyCommManager", "onCreate, _isInitialized: " + initialized);		
		}

		// The static list is created lazily, and the contains check keeps the same service from
		// being listed twice.
		if(instances == null) instances = new ArrayList<BasicBuddyCommManager>();
		if(!instances.contains(this))
			instances.add(this);
	}

	/**
	 * Drops the connection through release, leaves the foreground, and removes the service from
	 * instances.
	 */
	@Override
	public void onDestroy() {
		Log.i("BasicBuddyCommManager", "onDestroy");
		super.onDestroy();
		release();
		stopForeground(true);

		if( instances != null ) instances.remove(this);
	}
	
	/**
	 * Returns a snapshot array, which is empty before any service has been created.
	 */
	public static BasicBuddyCommManager[] getInstances() {
		return (instances == null) ? new BasicBuddyCommManager[] {} : instances.toArray(new BasicBuddyCommManager[]{});
	}	

	/**
	 * createDatabase runs in the constructor, so an override executes before the subclass's own
	 * field initializers.
	 */
	public BasicBuddyCommManager() {
		createDatabase();
	}

	protected void createDatabase() {
		Log.i("BasicBuddyCommManager", "createDatabase");
		database = new DeviceDatabase();
	}
	/**
	 * Created in the constructor but opened only in onCreate, so calls that use it need onCreate
	 * to have run first.
	 */
	protected DeviceDatabase database;
	protected BlueBuddyConnection buddyConnection = null;
	private static List<BasicBuddyCommManager> instances;

	/** Binding is not supported. **/
	@Override public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Set in onConnected and not cleared by disconnect, so forgetConnectedDevice and
	 * hasPrivateMode still see the last device after a drop.
	 */
	protected DeviceRecord connectedDevice;
	/**
	 * Also gates release, which only disconnects after onCreate has opened the database.
	 */
	private boolean initialized = false;
	private boolean disconnectPending = false;
	private ConnectionState connectionState = ConnectionState.Disconnected;
	/**
	 * Plain lists iterated on the calling thread; only the owner info dispatch iterates a copy.
	 */
	protected List<ConnectionListener> connectionListeners = new ArrayList<ConnectionListener>();
	protected List<DeviceInfoListener> deviceInfoListeners = new ArrayList<DeviceInfoListener>();
	protected List<OwnerInfoListener> ownerInfoListeners = new ArrayList<OwnerInfoListener>();
	protected List<RawDataListener> rawDataListeners = new ArrayList<RawDataListener>();
	protected List<DateListener> dateListeners = new ArrayList<DateListener>();
	
	// Options for leading the password with a master reset code
	private String masterResetPassword;
	
	/**
	 * onConnected sees the password and starts at phase -2; disconnect clears it again.
	 */
	public void connectWithMasterReset(BluetoothDevice device, String password) {
		masterResetPassword = password;
		this.connectToDevice(device);
	}
	
	// option for restoring a connection that is suspected to be dropped
	private String restorePassword;
	/**
	 * onConnected copies this into the device record and then clears it.
	 */
	public void connectWithRestorePassword(BluetoothDevice device, String password) {
		restorePassword = password;
		this.connectToDevice(device);
	}
	private DiscoveredDevice deviceInfo; // set by applyDiscoveredDevice
	/**
	 * A null argument is ignored; otherwise its payload is saved as manufacturerData when the
	 * connection comes up.
	 */
	public void applyDiscoveredDevice(DiscoveredDevice device) { 
		if (device != null) {
			deviceInfo = device;
			this.connectToDevice(deviceInfo.device);
		}
	}
	
	/**
	 * Writes the new time, then getDeviceDate reads it back and reports it through the
	 * DateListeners.
	 */
	public void setDeviceDate(DateTime date) {
		Log.i("BasicBuddyCommManager", "setDeviceDate");
		checkConnected();
		buddyConnection.setCharacteristic(GattUuids.uuidFf26, CoreMessages.buildTimeSet(date));
		getDeviceDate(); // Check our work
	}

	/**
	 * Shared by all parsing listeners: logs, shows a toast and drops the connection.
	 */
	protected void handleUnexpectedResponse(IllegalArgumentException iae) {
		Log.w("BasicBuddyCommManager", iae.getMessage());
		ActivityUtil.showTextToast(BasicBuddyCommManager.this, "Unexpected response from device.");
		disconnect();
	}

	/**
	 * Handler() binds to the Looper of the thread that constructs the service, so all posted work,
	 * including the idle check, RSSI polls and toasts, runs there.
	 */
	protected Handler handler = new Handler();
	/**
	 * Checks every 5000 ms. With idleTimeoutSeconds 30 the limit is 30000 ms, so a last activity
	 * 31000 ms ago disconnects, and a gap of 12000 ms reschedules. While the timeout is disabled
	 * it keeps rescheduling until disconnect removes it.
	 */
	private Runnable idleTimeoutChecker = new Runnable() {
		@Override public void run() {
			long currentTime = System.currentTimeMillis();
			long idleMillis = idleTimeoutSeconds * 1000;
			if (idleTimeoutEnabled && ((currentTime - lastActivityTime) >= idleMillis)) {
				disconnect();
			} else {
				handler.postDelayed(this, 5000);
			}
		}};

	/**
	 * Records the time of the last device activity.
	 */
	protected void updateLastActivity() {	lastActivityTime = System.currentTimeMillis();	}

	/**
	 * Refreshed by updateLastActivity whenever a parsing listener handles a reply and when a
	 * connection starts.
	 */
	private long lastActivityTime = System.currentTimeMillis();
	
	private boolean idleTimeoutEnabled;
	/**
	 * Takes effect on the next 5000 ms check, without restarting the checker.
	 */
	public void setIdleTimeout(boolean on, int seconds) {
		idleTimeoutEnabled = on;
		idleTimeoutSeconds = seconds;
	}
	private int idleTimeoutSeconds;

	/**
	 * Called by a subclass to indicate that bluetooth connectivity attempts
	 * should be made to the indicated device.
	 */
	public void connectToDevice(BluetoothDevice device) {
		// Null is ignored; devices without a Bluetooth name can connect only through a stored
		// record's name.
		if (device != null) {
			if (device.getName() == null) {
				connectByAddress(device.getAddress());
			} else {
				initializeDeviceConnection(device,device.getName());
			}
		}
	}
	
	/**
	 * Closes any previous connection directly, not through disconnect, so no Disconnected state is
	 * reported for it. A factory that returns null or throws leaves the state at Disconnected.
	 */
	public void initializeDeviceConnection(BluetoothDevice device, String expectedName) {
		Log.i("BasicBuddyCommManager", "initializeDeviceConnection");
		if (buddyConnection != null) {
			buddyConnection.disconnect();
		}
		try {
			buddyConnection = BlueBuddyConnectionFactory.create(this,device);
			if (buddyConnection == null) {
				Log.w("BasicBuddyCommManager", "Failed to create buddy connection from factory.");
				Log.w("BasicBuddyCommManager", "Probably there is no supported stack on this device.");
				onConnectionStateChanged(ConnectionState.Disconnected);
				return;
			} else {
				buddyConnection.setOnConnectionStateChangedCallback(connectionCallback);
			}
		} catch (Exception e) {
			Log.w("BasicBuddyCommManager", e);
			onConnectionStateChanged(ConnectionState.Disconnected);
			return;
		}
		
		onConnectionStateChanged(ConnectionState.Connecting);
				
		// Activity time is reset before the first check so an old timestamp cannot disconnect the
		// new link at once; run() checks now and schedules itself.
		updateLastActivity();
		idleTimeoutChecker.run();
		// A refused connect attempt goes through disconnect, which nulls the connection and
		// reports Disconnected.
		if (!buddyConnection.connect(expectedName)) {
			// Ensure we clear out connection
			disconnect();
		}
	}

	
	@SuppressWarnings("deprecation")
	public void connectByAddress(String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			Log.w("BasicBuddyCommManager", "Could not retrieve default bluetooth adatper.");
			onConnectionStateChanged(ConnectionState.Disconnected);
		} else {
			BluetoothDevice device = adapter.getRemoteDevice(address);
			if (device == null) return;
			try {
				DeviceRecord deviceRecord = this.getDeviceItemByAddress(address);
				if (deviceRecord != null) {
					initializeDeviceConnection(device,deviceRecord.name);
				} else {
					onConnectionStateChanged(ConnectionState.Disconnected);
				}
			} catch (IllegalArgumentException iae) {
				onConnectionStateChanged(ConnectionState.Disconnected);
			}
		}
	}
	
	/**
	 * Prefers the stored display name and falls back to the Bluetooth name.
	 */
	public String getKnownDeviceName(BluetoothDevice device) {
		Log.i("BasicBuddyCommManager", "getKnownDeviceName");
		DeviceRecord record = this.getDeviceItemByAddress(device.getAddress());
		return record != null ? record.getDisplayName() : device.getName();
	}
	
	public DeviceRecord getDeviceItemByAddress(String address) {
		Log.i("BasicBuddyCommManager", "getDeviceItemByAddress");
		return database.findByAddress(address);
	}
	
	/**
	 * Stores the password in the record right after the write, without reading back whether the
	 * device accepted it.
	 */
	public void setPrivateMode(String password) {
		Log.i("BasicBuddyCommManager", "setPrivateMode");
		checkConnected();
		buddyConnection.setCharacteristic(GattUuids.uuidFf26, CoreMessages.buildPasswordSet(password));
		if (connectedDevice != null) {
			connectedDevice.password = password;
			this.database.save(connectedDevice);
		}
	}
	
	/**
	 * Does nothing without a stored password, because the clear message is built from that
	 * password.
	 */
	public void clearPrivateMode() {
		Log.i("BasicBuddyCommManager", "clearPrivateMode");
		checkConnected();
		if (connectedDevice != null && !StreamUtil.isEmpty(connectedDevice.password)) {
			// Only call if we have a password.
			buddyConnection.setCharacteristic(GattUuids.uuidFf26, CoreMessages.buildPasswordClear(connectedDevice.password));
			connectedDevice.password = null;
			this.database.save(connectedDevice);
		}
	}

	/**
	 * For the DeviceName field the new value is requested and read back so the record's userName
	 * follows the device.
	 */
	public void setDeviceOwnerInfo(FieldId fieldId, String text) {
		Log.i("BasicBuddyCommManager", "setDeviceOwnerInfo");
		checkConnected();
		buddyConnection.setCharacteristic(GattUuids.uuidFf26, CoreMessages.buildFieldText(fieldId, text));
		if (fieldId == FieldId.DeviceName) { // Read back the new device name
			buddyConnection.setCharacteristic(GattUuids.uuidFf26,CoreMessages.buildFieldRequest(FieldId.DeviceName));
			buddyConnection.readCharacteristic(GattUuids.uuidFf26,deviceNameListener);
		}
	}

	/**
	 * Saves the parsed name into the current record when there is one; a bad reply goes to
	 * handleUnexpectedResponse.
	 */
	private CharacteristicChangeListener deviceNameListener = new CharacteristicChangeListener() {
		@Override public void onCharacteristicChanged(String characteristicUUID, byte[] value) {
			try {
				if (connectedDevice!= null) {
					connectedDevice.userName = CoreMessages.parseFieldText(value, FieldId.DeviceName);
					database.save(connectedDevice);
				}
				updateLastActivity();
			} catch (IllegalArgumentException iae) {
				handleUnexpectedResponse(iae);
			}
		}
	};
	
	/**
	 * Iterates a copy, so a listener may unregister itself during the callback.
	 */
	private CharacteristicChangeListener ownerInfoListener = new CharacteristicChangeListener() {
		@Override public void onCharacteristicChanged(String characteristicUUID, byte[] value) {
			try {
				String text = CoreMessages.parseFieldText(value, ownerInfoType);
				for (OwnerInfoListener ownerInfoListener : new ArrayList<OwnerInfoListener>(ownerInfoListeners)) {
					ownerInfoListener.onOwnerInfo(text, ownerInfoSubType);
				}
				updateLastActivity();
			} catch (IllegalArgumentException iae) {
				handleUnexpectedResponse(iae);
			}
		}
	};
	
	/**
	 * Shared by all owner info requests; a second request before the first reply overwrites both,
	 * and the reply is then parsed for the newer field.
	 */
	private FieldId ownerInfoType;
	private FieldId ownerInfoSubType;
	/**
	 * Parses the reply for fieldId but reports it to listeners as overrideType.
	 */
	protected void getDeviceOwnerInfoWithOverride(FieldId fieldId, FieldId overrideType) {
		Log.i("BasicBuddyCommManager", "getDeviceOwnerInfo Override");
		checkConnected();
		ownerInfoType = fieldId;
		ownerInfoSubType = overrideType;
		buddyConnection.setCharacteristic(GattUuids.uuidFf26, CoreMessages.buildFieldRequest(fieldId));
		buddyConnection.readCharacteristic(GattUuids.uuidFf26, ownerInfoListener);
	}

	public void getDeviceOwnerInfo(FieldId fieldId) {
		Log.i("BasicBuddyCommManager", "getDeviceOwnerInfo");
		checkConnected();
		ownerInfoType = fieldId;
		ownerInfoSubType = fieldId;
		buddyConnection.setCharacteristic(GattUuids.uuidFf26, CoreMessages.buildFieldRequest(fieldId));
		buddyConnection.readCharacteristic(GattUuids.uuidFf26, ownerInfoListener);
	}

	/**
	 * Clears a pending master reset even without a connection, but reports Disconnected only when
	 * a connection existed, so repeated calls report it once.
	 */
	public void disconnect() {
		Log.i("BasicBuddyCommManager", "disconnect");
		masterResetPassword = null;
		if (buddyConnection != null) {
			buddyConnection.disconnect();
			buddyConnection = null;
			handler.removeCallbacks(idleTimeoutChecker);
			this.onConnectionStateChanged(ConnectionState.Disconnected);
		}
	}

	/**
	 * Reconnects to the last connected device's address and returns true, or returns false when no
	 * device was ever connected.
	 */
	public boolean forgetConnectedDevice() {
		if (connectedDevice != null) {
			connectByAddress(connectedDevice.address);
			return true;
		} else {
			return false;
		}
	}
	

	/**
	 * Returns 0 when the battery characteristic has no value, which onConnected uses to choose
	 * phase 1.
	 */
	public float getBatteryLevel() {
		Log.i("BasicBuddyCommManager", "getBatteryLevel");
		checkConnected();
		byte[] value = buddyConnection.getCharacteristicValue(GattUuids.uuid3010);
		return (value != null) ? ByteUtils.ScaledReader.readHundredths(value) : 0f;
	}

	/**
	 * Returns True if there is an active connection.
	 * It checks our internals for ConnectionState of Initializing or Connected.  It calls
	 * buddyConnection.isConnected() to confirm before returning.
	 */
	public boolean isConnected() {
		// Requires both this class's state and the connection object to agree.
		return (buddyConnection != null) &&
				((connectionState == ConnectionState.Connected) || (connectionState == ConnectionState.Initializing)) && 
				buddyConnection.isConnected();
	}
	
	public ConnectionState getConnectionState() {
		return connectionState;
	}
	
	/**
	 * True when the current record holds a non-empty password.
	 */
	public boolean hasPrivateMode() {
		return (connectedDevice != null) && !StreamUtil.isEmpty(connectedDevice.password);
	}
	
	/**
	 * The endHeader write selects the reply that dateListener parses with parseDate.
	 */
	public void getDeviceDate() {
		Log.i("BasicBuddyCommManager", "getDeviceDate");
		checkConnected();
		buddyConnection.setCharacteristic(GattUuids.uuidFf26, CoreMessages.endHeader);
		buddyConnection.readCharacteristic(GattUuids.uuidFf26, dateListener);
	}
	
	
	/**
	 * Trigger the device to get the activation date
	 */
	public void getActivationDate() {
		// Uses pageStartHeader and parseDateValue, but reports through the same DateListeners, so
		// listeners cannot tell which date was requested.
		Log.i("BasicBuddyCommManager", "getActivationDate");
		checkConnected();
		buddyConnection.setCharacteristic(GattUuids.uuidFf26, CoreMessages.pageStartHeader);
		buddyConnection.readCharacteristic(GattUuids.uuidFf26, activationDateListener);
	}
	
	/**
	 * Called at the top of most public requests; the thrown IllegalStateException reaches the
	 * caller.
	 */
	protected void checkConnected() {
		if (!isConnected()) {
			Log.e("BasicBuddyCommManager","Failed connCheck()");
			throw new IllegalStateException("Communication Manager is not connected");
		}
	}
	
	
	/**
	 * Iterates the live list, so a listener must not unregister during the callback.
	 */
	private CharacteristicChangeListener dateListener = new CharacteristicChangeListener() {
		@Override public void onCharacteristicChanged(String characteristicUUID, byte[] value) {
			try {
				DateTime deviceTime = CoreMessages.parseDate(value);
				for (DateListener dateListener : dateListeners) {
					dateListener.onDate(deviceTime);
				}
				updateLastActivity();
			} catch (IllegalArgumentException iae) {
				handleUnexpectedResponse(iae);
			}
		}
	};

	private CharacteristicChangeListener activationDateListener = new CharacteristicChangeListener() {
		@Override public void onCharacteristicChanged(String characteristicUUID, byte[] value) {
			try {
				DateTime deviceTime = CoreMessages.parseDateValue(value);
				for (DateListener dateListener : dateListeners) {
					dateListener.onDate(deviceTime);
				}
				updateLastActivity();
			} catch (IllegalArgumentException iae) {
				handleUnexpectedResponse(iae);
			}
		}
	};
	
	/**
	 * The result comes back through deviceInfoCallback to every DeviceInfoListener.
	 */
	public void getDeviceInfo() { 
		Log.i("BasicBuddyCommManager", "getDeviceInfo");
		checkConnected();
		buddyConnection.getDeviceInfo(deviceInfoCallback);
	}

	/**
	 * Polls once a second while a connection object exists, and stops rescheduling after
	 * disconnect nulls it.
	 */
	private Runnable rssiPoller = new Runnable() { 
		@Override public void run() {
			if (buddyConnection != null) {
				buddyConnection.getRssi(rssiListener);
				handler.postDelayed(this, 1000);
			}
		}
	};

	private RssiListener rssiListener = new RssiListener() {
		@Override public void onRssiRead(int rssi) { 
			for (ConnectionListener connectionListener : connectionListeners) {
				connectionListener.onRssi(rssi);
			}
		}
	};

	private DeviceInfoCallback deviceInfoCallback = new DeviceInfoCallback() {
		@Override public void onDeviceInfo(DeviceInfo deviceInfo) { 
			for (DeviceInfoListener deviceInfoListener : deviceInfoListeners) {
				deviceInfoListener.onDeviceInfo(deviceInfo);
			}
		}
	};
	
	/**
	 * Requires a live connection; a second start before stop posts a second polling chain.
	 */
	public void startRssiMonitor() {
		Log.i("BasicBuddyCommManager", "startRssiMonitor");
		checkConnected();
		handler.post(rssiPoller);
	}

	/**
	 * Requires a live connection as well, and removeCallbacks drops every pending post of the
	 * poller.
	 */
	public void stopRssiMonitor() {
		Log.i("BasicBuddyCommManager", "stopRssiMonitor");
		checkConnected();
		handler.removeCallbacks(rssiPoller);
	}

	/**
	 * These three hooks drive only the battery toast shown when the state becomes Connected.
	 */
	protected abstract boolean isBatteryCheckEnabled();
	protected abstract float getBatteryOkLevel();
	protected abstract float getBatteryLowLevel();

	/**
	 * Writes an empty device name to the device.
	 */
	protected void clearDeviceName() {
		// Called during master reset after the lock has been written.
		buddyConnection.setCharacteristic(GattUuids.uuidFf26, CoreMessages.buildFieldText(FieldId.DeviceName, ""));
	}


	/**
	 * Called when the connection state changes to update the appropriate listeners.
	 * @param connectionState The new connection state
	 */
	protected void onConnectionStateChanged(ConnectionState connectionState) {
		// Listeners are called at once on the caller's thread. The posted UI Runnable reads
		// connectionState when it runs, so if the state changes again first, it reflects the newer
		// state.
		this.connectionState = connectionState;
		for (ConnectionListener connectionListener : connectionListeners) {
			connectionListener.onConnectionState(connectionState);
		}
		
		// Care for the UI
		handler.post(new Runnable() {
			@Override public void run() {
				switch (BasicBuddyCommManager.this.connectionState) {
				case Connected:
					// Uses connectedDevice, which onConnected sets, for the display name in the
					// toast.
					final Toast toast = Toast.makeText(BasicBuddyCommManager.this, String.format(getString(R.string.toast_connect),connectedDevice.getDisplayName()), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					
		        	// The battery check preference defaults to true when it was never set.
		        	if (PreferenceManager.getDefaultSharedPreferences(BasicBuddyCommManager.this).getBoolean("com.galrelin.common.bluebuddy.communication.DO_BATTERY_CHECK", true)) {
		    			if (isBatteryCheckEnabled()) {
		        			float batteryLevel = getBatteryLevel();
		    		    	// Display Charge Status
				        	Toast statusToast = Toast.makeText(BasicBuddyCommManager.this, R.string.batt_status_ok, Toast.LENGTH_LONG);
				        	statusToast.setGravity(Gravity.CENTER, 0, 0);
				        	// Both comparisons are strict. With an ok level of 50 and a low level
				        	// of 20, 60 shows ok, 35 shows low in orange, and 20 shows critical in
				        	// red.
				        	if (batteryLevel > getBatteryOkLevel()) { // Optimal
				        	} else if (batteryLevel > getBatteryLowLevel()) { // Low
				        		statusToast.setText(R.string.batt_status_low);
				        		statusToast.getView().setBackgroundColor(ContextCompat.getColor(BasicBuddyCommManager.this, android.R.color.holo_orange_light));
				        	} else { // Critical
				        		statusToast.setText(R.string.batt_status_critical);
				        		statusToast.getView().setBackgroundColor(ContextCompat.getColor(BasicBuddyCommManager.this, android.R.color.holo_red_light));
				        	}
				        	statusToast.show();
		    			}
		    		}
					deviceInfo = null; // Cleared after we connect/disconnect.
					break;
				case Disconnected:
					final Toast toast2 = Toast.makeText(BasicBuddyCommManager.this, R.string.toast_disconnect, Toast.LENGTH_LONG);
					toast2.setGravity(Gravity.CENTER, 0, 0);
					toast2.show();
					deviceInfo = null; // Cleared after we connect/disconnect
					break;
				default: break;
				}
			}
		});
	}
	

	/**
	 * Registering the same listener twice has no effect.
	 */
	public void registerConnectionListener(ConnectionListener listener) {
		Log.i("BasicBuddyCommManager", "registerConnectionLister");
		if (!connectionListeners.contains(listener))
			connectionListeners.add(listener);
	}
	
	public void unregisterConnectionListener(ConnectionListener listener) {
		Log.i("BasicBuddyCommManager", "unregisterConnectionLister");
		if( connectionListeners.contains(listener) ) connectionListeners.remove(listener);
	}

	public void registerDateListener(DateListener listener) {
		Log.i("BasicBuddyCommManager", "registerDateListener");
		if (!dateListeners.contains(listener))
			dateListeners.add(listener);
	}

	public void unregisterDateListener(DateListener listener) {
		Log.i("BasicBuddyCommManager", "unregisterDateListener");
		if( dateListeners.contains(listener) ) dateListeners.remove(listener);
	}

	public void registerDeviceInfoListener(DeviceInfoListener listener) {
		Log.i("BasicBuddyCommManager", "registerDeviceInfoListener");
		if (!deviceInfoListeners.contains(listener))
			deviceInfoListeners.add(listener);
	}
	
	public void unregisterDeviceInfoListener(DeviceInfoListener listener) {
		Log.i("BasicBuddyCommManager", "unregisterDeviceInfoListener");
		if( deviceInfoListeners.contains(listener) ) deviceInfoListeners.remove(listener);
	}

	public void registerOwnerInfoListener(OwnerInfoListener listener) {
		Log.i("BasicBuddyCommManager", "registerOwnerInfoListener");
		if (!ownerInfoListeners.contains(listener))
			ownerInfoListeners.add(listener);
	}
	
	public void unregisterOwnerInfoListener(OwnerInfoListener listener) {
		Log.i("BasicBuddyCommManager", "unregisterOwnerInfoListener");
		if( ownerInfoListeners.contains(listener) ) ownerInfoListeners.remove(listener);
	}

	public void registerRawDataListener(RawDataListener listener) {
		Log.i("BasicBuddyCommManager", "registerRawDataListener");
		if (!rawDataListeners.contains(listener))
			rawDataListeners.add(listener);
	}

	public void unregisterRawDataListener(RawDataListener listener) {
		Log.i("BasicBuddyCommManager", "unregisterRawDataListener");
		if( rawDataListeners.contains(listener) ) rawDataListeners.remove(listener);
	}

	/**
	 * Disconnects only after onCreate has run, and leaves connectionState and the listeners
	 * untouched.
	 */
	public void release() {
		Log.i("BasicBuddyCommManager", "finish");
		if( initialized && buddyConnection != null )
		{
			buddyConnection.disconnect();
			buddyConnection = null;
		}
	}//finish
	

	public String getCurrentDeviceHardwareName() {
		Log.i("BasicBuddyCommManager", "getCurrentDeviceHardwareName");
		checkConnected();
		return buddyConnection.getDeviceName();
	}
	
	public String getCurrentDeviceId() {
		Log.i("BasicBuddyCommManager", "getCurrentDeviceId");
		checkConnected();
		return buddyConnection.getDeviceAddress();
	}
	
	/**
	 * Returns null when the connected address has no stored record.
	 */
	public String getCurrentDeviceFriendlyName() {
		Log.i("BasicBuddyCommManager", "getCurrentDeviceFriendlyName");
		checkConnected();
		DeviceRecord record = database.findByAddress(buddyConnection.getDeviceAddress());
		return record != null ? record.getDisplayName() : null;
	}
	
	/**
	 * Needs no connection check; without a connection it does nothing.
	 */
	public void cancelReadOperation() {
		Log.i("BasicBuddyCommManager", "cancelReadOperation");
		if( buddyConnection != null )
			buddyConnection.cancelReadOperation();
	}//cancelReadOperation

}
