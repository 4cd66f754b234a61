/*
 * Adapts a Samsung LE client profile to the BlueBuddyConnection interface: requests go to the
 * profile as method calls, and results come back as broadcast intents handled in onReceive.
 * connect registers this receiver, bonds if needed and starts the LE connection. onReceive then
 * moves connectState from 0, through 1 (connected, discovery requested), to 2 (characteristics
 * discovered, listener told). Reads, watches and RSSI requests park their UUID and callback in
 * fields until the matching intent arrives, and characteristic values arrive as ASCII hex that
 * HexUtils decodes. Two Handlers run the connect and disconnect timeouts and the read retries, all
 * of which act on the same fields.
 */
package com.galrelin.common.bluebuddy.ble.samsung;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.galrelin.common.bluebuddy.BlueBuddyConnection;
import com.galrelin.common.bluebuddy.CharacteristicChangeListener;
import com.galrelin.common.bluebuddy.ConnectionStateCallback;
import com.galrelin.common.bluebuddy.DeviceInfoCallback;
import com.galrelin.common.bluebuddy.GattUuids;
import com.galrelin.common.bluebuddy.RssiListener;
import com.galrelin.common.bluebuddy.model.BlueBuddyCodec;
import com.samsung.bluetoothle.BluetoothLEClientChar;
import com.samsung.bluetoothle.BluetoothLENamespace;

import java.util.ArrayList;

public class SamsungBleConnection extends BroadcastReceiver implements BlueBuddyConnection
{
	//----- PRIVATE DATA ------------------------------------------------------------
	private Context context;
	/**
	 * Replaced with the device instance carried by the intent on connect and on link loss, so
	 * later calls use that instance.
	 */
	private BluetoothDeviceReflection deviceHolder;
	private DeviceInfoCallback deviceInfoCallback;
	private ConnectionStateCallback connectionStateListener;
    /**
     * Created in connect; hasCharacteristic, canNotifyCharacteristic and getDeviceInfo use it
     * without a null check, so connect must have run first.
     */
    private SamsungBLEClientProfile clientProfile;

    /**
     * connectHandler runs the connect and disconnect timeouts, while readHandler runs the read
     * refresh and the read timeout chain.
     */
    private Handler connectHandler;
    private Handler readHandler;

    /**
     * Set true on LE_DEVICE_CONNECTED and false on link loss or disconnect; read, write, watch and
     * RSSI calls refuse while it is false.
     */
    private boolean connected;
    /**
     * Only the step that matches the current value acts, so duplicate connected or discovery
     * intents do not repeat discovery or call onConnected twice.
     */
    private int connectState;
    /**
     * Set by each readCharacteristic so that the first non-null discovery result is discarded and
     * one more refresh is made before a value is delivered.
     */
    private boolean awaitingRefresh;

    /**
     * Only one characteristic can be watched at a time; setCharacteristicNotify refuses while this
     * is non-null.
     */
    private String watchedCharUuid;
    private CharacteristicChangeListener watcherCallback;

    /**
     * Non-null while a read is pending; a second readCharacteristic returns false until this is
     * cleared.
     */
    private String readCharUuid;
    private CharacteristicChangeListener readCallback;
    private RssiListener rssiCallback;


	//----- OVERRIDDEN METHODS ------------------------------------------------------
	@Override
	public boolean canNotifyCharacteristic(String serviceUUID)
	{
		// True only when the characteristic exists and carries a client configuration descriptor.
		BluetoothLEClientChar blecc = clientProfile.getCharByUuid(deviceHolder.getDevice(), serviceUUID);
		return(blecc != null && blecc.getClientConfigDesc() != null);
	}


	@Override
	public void cancelReadOperation()
	{
	    Log.i("SamsungBleConnection", "readCharacteristic");
        // Removes both the pending refresh and the latest timeout task, then clears the read slot
        // so that later discovery results are ignored; it does nothing while disconnected.
        if(connected)
        {
            if(readCharUuid != null)
            {
                readHandler.removeCallbacks(readTimeoutTask);
                readHandler.removeCallbacks(refreshTask);
            }
            readCharUuid = null;
            readCallback = null;
        }
	}


	@Override
	public boolean connect(String deviceAddress)
	{
		boolean status = false;
		// Returns false without acting if already connected.
		if(!connected)
		{
			//- Connect to remote device
			//----------------------------------------------------------------------
		    Log.i("SamsungBleConnection", "connect(): Registering receiver intents");
			// This object receives every profile and service event; only the
			// LE_DEVICE_DISCONNECTED branch of onReceive unregisters it.
			context.registerReceiver(this, new IntentFilter("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientProfile.LE_DEVICE_CONNECTED"));
			context.registerReceiver(this, new IntentFilter("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientProfile.LE_DEVICE_DISCONNECTED"));
			context.registerReceiver(this, new IntentFilter("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientProfile.LE_DEVICE_LINKLOSS"));
			context.registerReceiver(this, new IntentFilter("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientProfile.DISCOVER_CHARACTERISTICS"));
			context.registerReceiver(this, new IntentFilter("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientProfile.GET_RSSI"));
			context.registerReceiver(this, new IntentFilter("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientService.DISCOVER_CHARACTERISTICS"));
			context.registerReceiver(this, new IntentFilter("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientService.WATCHER_VALUE_CHANGED"));
			context.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));
						
			//- Create SamsungBLEClientProfile to setup interface
			//----------------------------------------------------------------------
			clientProfile = new SamsungBLEClientProfile(context, deviceHolder, deviceAddress);
			clientProfile.setRemoteDevice(deviceHolder.getDevice());

	        //- Create bond with remote device
	        //----------------------------------------------------------------------
		    boolean proceed;
	        // Any state other than BOND_NONE, bonding or bonded, counts as ready; otherwise
	        // createBond must succeed before the connection is attempted.
	        if(deviceHolder.getDevice().getBondState() != BluetoothDevice.BOND_NONE)
	        {
	            proceed = true;
	        }
	        else
	        {
	            Log.i("SamsungBleConnection", "connect(): createBond");
	            proceed = deviceHolder.createBond();
	        }
			
			//- Connect to LE device
			//----------------------------------------------------------------------
			if(proceed)
			{
			    Log.i("SamsungBleConnection", "connect(): connectLEDevice");
			    // Resetting to 0 lets the next LE_DEVICE_CONNECTED intent act.
			    connectState = 0;
			    status = clientProfile.connectLEDevice(deviceHolder.getDevice());
			    // If discovery has not finished within 15 s, connectTimeoutTask has the profile
			    // treat the device as disconnected. The returned status only reflects whether
			    // connectLEDevice accepted the request.
			    connectHandler.postDelayed(connectTimeoutTask, 15 * 1000);
			}
		}
		return(status);
	}


	@Override
	public boolean disconnect()
	{
		boolean status = false;

		// close runs whether or not the device is connected.
		if(clientProfile != null)
		{
    		clientProfile.close();
		}
		
		// When not connected, the method only finishes the profile and returns false.
		if(!connected)
		{
			if(clientProfile != null) clientProfile.finish();
		}
		else
		{
			//- If device is connected, send page end before disconnecting
			//----------------------------------------------------------------------
		    if(deviceHolder.isLeDeviceConnected())
		    {
		        // The page end header is written to ff26 before the disconnect request, and the
		        // status is whatever disconnectLEDevice returns.
		        setCharacteristic(GattUuids.uuidFf26, BlueBuddyCodec.CoreMessages.pageEndHeader);
		        status = clientProfile.disconnectLEDevice(deviceHolder.getDevice());
		    }
		    else
		    {
	            status = false;
		    }
			clientProfile.finish();
			// Cleared on both branches, so the connection counts as down even when the device was
			// no longer LE-connected.
			connected = false;
		}
		return(status);
	}


	@Override
	public byte[] getCharacteristicValue(String serviceUUID)
	{
		byte[] value = (byte[])null;
		if(connected)
		{
			try
			{
				BluetoothLEClientChar blecc = clientProfile.getCharByUuid(deviceHolder.getDevice(), serviceUUID);
				if(blecc != null)
				{
					// The stored value is ASCII hex. Any exception here, such as a null value
					// reaching asciiHexToBytes, is swallowed and yields null, and an odd digit
					// count also yields null.
					value = HexUtils.asciiHexToBytes(blecc.getCharVaule());
				}
			}
			catch (Exception e) {}
		}
		return(value);
	}


	@Override
	public String getDeviceAddress()
	{
		return(deviceHolder.getDevice().getAddress());
	}


	@Override
	public boolean getDeviceInfo(DeviceInfoCallback callback)
	{
		boolean success = false;
		// With nothing discovered yet, discovery is requested and the callback is stored. The
		// profile DISCOVER_CHARACTERISTICS intent later calls this method again with it, so true
		// here means the result is still pending.
		ArrayList<BluetoothLEClientChar> list = clientProfile.getAllChars(deviceHolder.getDevice());
		if(list == null || list.size() == 0)
		{
			//- Haven't discovered services or characteristics yet, request a rediscovery
			//--------------------------------------------------------------------------
			clientProfile.discoverCharacteristics(deviceHolder.getDevice());
			deviceInfoCallback = callback;
			success = true;
		}
		else
		{
			int numSet = 0;
			DeviceInfoCallback.DeviceInfo deviceInfo = new DeviceInfoCallback.DeviceInfo();
			for (BluetoothLEClientChar clientChar : list)
			{
				String suuid = clientChar.getCharUUID();
				byte[] value = clientChar.getCharVaule();
				if(suuid == null || value == null)
				{
					// One characteristic lacking a UUID or value abandons this pass and retries
					// after a fresh discovery.
					clientProfile.discoverCharacteristics(deviceHolder.getDevice());
					deviceInfoCallback = callback;
					return(true);
				}
				
				//- Populate the correct item in the deviceInfo structure based on UUID
				//----------------------------------------------------------------------
				byte[] bytes = HexUtils.asciiHexToBytes(value);
				// Uses the platform default charset on the decoded bytes.
				String stringVal = new String(bytes,0,bytes.length);
				// 0x2A27: Hardware Revision String
				if(suuid.equals(BluetoothLENamespace.toUuid128StringFormat(10791)))
				{
					// When a UUID repeats, the first value found is kept and counted only once.
					if(deviceInfo.hardwareRevision == null)
					{
					    deviceInfo.hardwareRevision = stringVal;
						numSet++;
					}
				}
				// 0x2A26: Firmware Revision String
				else if(suuid.equals(BluetoothLENamespace.toUuid128StringFormat(10790)))
				{
					if(deviceInfo.firmwareRevision == null)
					{
					    deviceInfo.firmwareRevision = stringVal;
						numSet++;
					}
				}
				// 0x2A28: Software Revision String
				else if(suuid.equals(BluetoothLENamespace.toUuid128StringFormat(10792)))
				{
					if(deviceInfo.softwareRevision == null)
					{
					    deviceInfo.softwareRevision = stringVal;
						numSet++;
					}
				}
				// 0x2A29: Manufacturer Name String
				else if(suuid.equals(BluetoothLENamespace.toUuid128StringFormat(10793)))
				{
					if(deviceInfo.manufacturerName == null)
					{
					    deviceInfo.manufacturerName = stringVal;
						numSet++;
					}
				}
				// 0x2A24: Model Number String
				else if(suuid.equals(BluetoothLENamespace.toUuid128StringFormat(10788)))
				{
					if(deviceInfo.modelNumber == null)
					{
					    deviceInfo.modelNumber = stringVal;
					    numSet++;
					}
				}
				// 0x2A25: Serial Number String
				else if(suuid.equals(BluetoothLENamespace.toUuid128StringFormat(10789)))
				{
					if(deviceInfo.serialNumber == null)
					{
					    deviceInfo.serialNumber = stringVal;
						numSet++;
					}
				}
				else if(suuid.equals(GattUuids.ftmsTrainerUuid))
				{
				    // The value of ftmsTrainerUuid is stored as vendorInfo.
				    if(deviceInfo.vendorInfo == null)
				    {
				        deviceInfo.vendorInfo = stringVal;
				        numSet++;
				    }
				}
			}
			
			//- Deliver results
			//----------------------------------------------------------------------
			deviceInfo.address = deviceHolder.getDevice().getAddress();
			
			// Callback should be set to null before making the actuall call here to 
			// prevent a possible recursive loop (The callback code can issue the same 
			// method call again if it wishes to verify new information). Callback 
			// must be set to null first, else a recursive loop can occur.
			//----------------------------------------------------------------------
			deviceInfoCallback = null;
			// The callback always receives whatever fields were found, with unmatched ones left
			// null.
			callback.onDeviceInfo(deviceInfo);
			// Success requires all seven fields to be set; the address is not counted.
			success = (numSet == 7);
		}
		return(success);
	}


	@Override
	public String getDeviceName()
	{
		return(deviceHolder.getDevice().getName());
	}


	@Override
    public boolean getRssi(RssiListener callback)
    {
	    boolean status;
        if(connected)
        {
            // The value arrives with the GET_RSSI intent. The callback is never cleared, so any
            // later GET_RSSI intent also reaches it.
            rssiCallback = callback;
            clientProfile.getRssiValue(deviceHolder.getDevice());
            status = true;
        }
        else
        {
            status = false;
        }
        return(status);
    }


	@Override
	public boolean hasCharacteristic(String serviceUUID)
	{
		return(clientProfile.getCharByUuid(deviceHolder.getDevice(), serviceUUID) != null);
	}


	@Override
	public boolean isConnected()
	{
		return(connected);
	}


	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if(action.equals("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientProfile.LE_DEVICE_CONNECTED"))
		{
			BluetoothDevice device = intent.getParcelableExtra("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientProfile.BLUETOOTH_DEVICE");
			// Events about other devices are ignored.
			if(device.getAddress().equals(deviceHolder.getDevice().getAddress()))
			{
			    // Only a connection that connect started (state 0) is acted on.
			    if(connectState == 0)
			    {
			        // Use the device instance from the intent from now on
			        //--------------------------------------------------------------
			        connected = true;
			        deviceHolder = new BluetoothDeviceReflection(device);
			        connectState = 1;
			        // The profile DISCOVER_CHARACTERISTICS intent that follows moves the state to
			        // 2.
			        clientProfile.discoverCharacteristics(device);
			    }
			}
		}
		else if(action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST))
		{
		    //- Pairing requests are ignored
		    //----------------------------------------------------------------------
		}
		else if(action.equals("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientProfile.LE_DEVICE_DISCONNECTED"))
		{
		    BluetoothDevice device = intent.getParcelableExtra("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientProfile.BLUETOOTH_DEVICE");
			if(device.getAddress().equals(deviceHolder.getDevice().getAddress()))
			{
			    // Tears the connection down, tells the listener, then unregisters this receiver
			    // from every action and drops the pending timeouts and any read. After this,
			    // connect must be called again before any events are received.
			    disconnect();
			    if(connectionStateListener != null)
			    {
			        connectionStateListener.onDisconnected(device);
			    }
				
				//- Unregister for messages from the client profile
				//----------------------------------------------------------------------
	            this.context.unregisterReceiver(this);
	            connectHandler.removeCallbacks(connectTimeoutTask);
	            connectHandler.removeCallbacks(disconnectTimeoutTask);
	            cancelReadOperation();
			}
		}
		else if(action.equals("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientProfile.LE_DEVICE_LINKLOSS"))
		{
		    BluetoothDevice device = intent.getParcelableExtra("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientProfile.BLUETOOTH_DEVICE");
			if(device.getAddress().equals(deviceHolder.getDevice().getAddress()))
			{
			    //- Mark as no longer connected before notifying the listener
			    //------------------------------------------------------------------
			    connected = false;
			    deviceHolder = new BluetoothDeviceReflection(device);
			    if(connectionStateListener != null)
                {
                    connectionStateListener.onServicesDiscovered(device);
                }

			    //- Setup a disconnect timeout task
                //------------------------------------------------------------------
			    connectHandler.postDelayed(disconnectTimeoutTask, 10000);
			}
		}
		else if(action.equals("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientService.DISCOVER_CHARACTERISTICS"))
		{
		    //- Ignore callbacks if we are not discovering for a characteristic
		    //--------------------------------------------------------------------------
		    if(readCharUuid != null)
		    {
                // There are three outcomes: a result for another UUID is logged and dropped; a
                // null result, or the first result of a read, schedules a refresh in 200 ms;
                // otherwise the value is delivered.
                try {Thread.sleep(10);} catch (InterruptedException e) {}
                SamsungBLEClientCharParcel clientCharParcel = intent.getParcelableExtra("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientService.CLIENT_CHARACTERISTIC");
                BluetoothLEClientChar clientChar = clientCharParcel.getClientChar();
                if(clientChar != null && !clientChar.getCharUUID().equals(readCharUuid))
                {
                    Log.w("SamsungBleConnection", "onReceive ACTION_DISCOVER_CHARACTERISTICS: Incorrect characteristic received");
                }
                else if(clientChar == null || awaitingRefresh)
                {
                    //- We have not successfully read the characteristic yet. Retry.
                    //----------------------------------------------------------------------
                    readHandler.postDelayed(refreshTask, 200);
                    // The old timeout is removed before a new one is posted, so only one timeout
                    // chain runs per read.
                    readHandler.removeCallbacks(readTimeoutTask);
                    // onConnectionLost builds a fresh task with tickCount 0, so each retry
                    // restarts the five-tick budget.
                    readHandler.postDelayed(onConnectionLost(), 8000);
                    if(clientChar == null)
                    {
                        Log.i("SamsungBleConnection", "onReceive ACTION_DISCOVER_CHARACTERISTICS: Null Value Workaround");
                    }
                    else
                    {
                        Log.i("SamsungBleConnection", "onReceive ACTION_DISCOVER_CHARACTERISTICS: Secondary Refresh Workaround");
                        // Cleared so that the next non-null result is delivered; a read therefore
                        // always needs at least two results.
                        awaitingRefresh = false;
                    }
                }
                else
                {
                    Log.i("SamsungBleConnection", "onReceive ACTION_DISCOVER_CHARACTERISTICS: Done");
                    if(readCallback != null)
                    {
                        // The UUID and callback are copied before cancelReadOperation nulls the
                        // fields. Clearing them first also lets the callback start another read.
                        String uuid = readCharUuid;
                        CharacteristicChangeListener callback = readCallback;
                        cancelReadOperation();
                        callback.onCharacteristicChanged(uuid, HexUtils.asciiHexToBytes(clientChar.getCharVaule()));
                    }
                    else
                    {
                        // With no callback stored, the read slot is simply freed.
                        readCharUuid = null;
                    }
                }
		    }
		}
		else if(action.equals("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientProfile.DISCOVER_CHARACTERISTICS"))
		{
		    // Runs once, moving state 1 to 2, cancelling the connect timeout and firing
		    // onConnected. Later discovery events, such as those requested by getDeviceInfo, skip
		    // this step.
		    if(connectState == 1)
		    {
		        connectHandler.removeCallbacks(connectTimeoutTask);
		        connectState = 2;
		        if(connectionStateListener != null)
		        {
    		        connectionStateListener.onConnected(deviceHolder.getDevice());
		        }
		    }
			// getDeviceInfo clears deviceInfoCallback when it delivers, or sets it again if it has
			// requested another discovery.
			if(deviceInfoCallback != null) {getDeviceInfo(deviceInfoCallback);}
		}
		else if(action.equals("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientService.WATCHER_VALUE_CHANGED"))
		{
		    if(watchedCharUuid != null && watcherCallback != null)
		    {
		        SamsungBLEClientCharParcel clientCharParcel = intent.getParcelableExtra("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientService.CLIENT_CHARACTERISTIC");
		        BluetoothLEClientChar clientChar = clientCharParcel.getClientChar();
		        // A null characteristic is passed to the watcher as a null value.
		        if(clientChar != null && !clientChar.getCharUUID().equals(watchedCharUuid))
		        {
                    Log.w("SamsungBleConnection", "onReceive ACTION_WATCHER_VALUE_CHANGED: Incorrect characteristic received");
		        }
		        else
		        {
	                byte[] value = (clientChar != null) ? HexUtils.asciiHexToBytes(clientChar.getCharVaule()) : null;
	                watcherCallback.onCharacteristicChanged(watchedCharUuid, value);
		        }
		    }
		}
		else if(action.equals("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientProfile.GET_RSSI"))
		{
		    if(rssiCallback != null)
		    {
		        String valueStr = intent.getStringExtra("com.galrelin.common.bluebuddy.ble.samsung.SamsungBLEClientProfile.RSSI");
                // For example, "65486" minus 65535 gives -49. A missing or non-numeric extra makes
                // parseInt throw.
                int rssiValue = Integer.parseInt(valueStr) - 0xFFFF;
		        rssiCallback.onRssiRead(rssiValue);
		    }
		}
	}


	@Override
	public boolean readCharacteristic(String serviceUuid, CharacteristicChangeListener callback)
	{
	    boolean status = true;
	    Log.i("SamsungBleConnection", "readCharacteristic");
	    if(connected)
	    {
            // Only one read may be pending at a time.
            if(readCharUuid == null)
            {
                readCharUuid = serviceUuid;
                readCallback = callback;
                awaitingRefresh = true;
                // The value arrives through the service DISCOVER_CHARACTERISTICS intent in
                // onReceive.
                clientProfile.discoverCharacteristicsDelayed(deviceHolder.getDevice(), readCharUuid);
                // The first timeout tick comes after 8 s and repeats every 6 s. Ticks 1 to 5 call
                // discoverCharacteristicsWorkaround, and the sixth, at about 38 s, ends the read
                // with a null value.
                readHandler.postDelayed(onConnectionLost(), 8000);
            }
            else
            {
                status = false;
            }
	    }
	    else
	    {
	        status = false;
	    }
	    return(status);
	}


	@Override
	public boolean removeCharacteristicNotify(String serviceUUID)
	{
	    boolean status;
		// Only the characteristic currently watched can be unwatched.
		if(connected  && watchedCharUuid != null && watchedCharUuid.equals(serviceUUID))
		{
			BluetoothLEClientChar blecc = clientProfile.getCharByUuid(deviceHolder.getDevice(), serviceUUID);
			if(blecc != null)
			{
				byte[] clientCharConfigDesc = blecc.getClientConfigDesc();
				// An empty descriptor returns false and keeps the watch in place.
				if(clientCharConfigDesc == null || clientCharConfigDesc.length == 0)
				{
					return(false);
				}				
				else if(clientCharConfigDesc.length == 4)
				{
					// Four bytes are ASCII hex, decode them
					clientCharConfigDesc = HexUtils.asciiHexToBytes(clientCharConfigDesc);
				}
				
				// A four-byte ASCII descriptor such as "0100" has already been decoded to {0x01,
				// 0x00} by this point. For other lengths the write is skipped, but the watch is
				// still dropped.
				if(clientCharConfigDesc.length == 2)
				{
					// Clears bit 0 of the first byte, the notification bit of a GATT client
					// configuration descriptor: {0x01, 0x00} becomes {0x00, 0x00}.
					clientCharConfigDesc[0] &= ~0x01;
					blecc.setClientConfigDesc(clientCharConfigDesc);
					clientProfile.writeClientConfigDescDelayed(blecc);
				}
				clientProfile.unregisterWatcher();
				watchedCharUuid = null;
				watcherCallback = null;
			}
			// True even when the characteristic was not found, in which case the watch fields stay
			// set.
			status = true;
		}
		else
		{
		    status = false;
		}
		return(status);
	}


	@Override
	public boolean setCharacteristic(String serviceUUID, byte[] value)
	{
		boolean success = false;
		if(connected)
		{
			BluetoothLEClientChar blecc = clientProfile.getCharByUuid(deviceHolder.getDevice(), serviceUUID);
			if(blecc != null)
			{
				//- Set the new value for the characteristic
				//----------------------------------------------------------------------
				blecc.setCharValue(value);
				// True only means the write was handed to the profile, not that the device
				// acknowledged it.
				clientProfile.writeCharValueDelayed(blecc, 0);
				success = true;
			}
		}
		return(success);
	}


	@Override
	public boolean setCharacteristicNotify(String serviceUUID, CharacteristicChangeListener listener)
	{
		if(connected && watchedCharUuid == null)
		{
			BluetoothLEClientChar blecc = clientProfile.getCharByUuid(deviceHolder.getDevice(), serviceUUID);
			if(blecc != null)
			{
				clientProfile.registerWatcher();
				byte[] clientCharConfigDesc = blecc.getClientConfigDesc();
				if(clientCharConfigDesc == null || clientCharConfigDesc.length == 0)
				{
					return(false);
				}				
				else if(clientCharConfigDesc.length == 4)
				{
					// Four bytes are ASCII hex, decode them
					clientCharConfigDesc = HexUtils.asciiHexToBytes(clientCharConfigDesc);
				}
				
				if(clientCharConfigDesc.length == 2)
				{
					// Sets bit 0 of the first byte: {0x00, 0x00} becomes {0x01, 0x00}.
					clientCharConfigDesc[0] |= 0x01;
					blecc.setClientConfigDesc(clientCharConfigDesc);
					clientProfile.writeClientConfigDescDelayed(blecc);
				}
				// The watch is recorded even when the descriptor length is not 2 and no descriptor
				// write was made.
				watchedCharUuid = serviceUUID;
				watcherCallback = listener;
				return(true);
			}
		}
		return(false);
	}


	@Override
    public void setOnConnectionStateChangedCallback(ConnectionStateCallback l)
    {
        this.connectionStateListener = l;
    }


	//----- PRIVATE METHODS ---------------------------------------------------------
    private Runnable disconnectTimeoutTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Posted 10 s after link loss and removed when LE_DEVICE_DISCONNECTED arrives.
            clientProfile.onLEDeviceDisconnected(deviceHolder.getDevice());
        }
    };


    private Runnable connectTimeoutTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Posted by connect and removed when discovery first completes or the device
            // disconnects.
            clientProfile.onLEDeviceDisconnected(deviceHolder.getDevice());
        }
    };


    private Runnable refreshTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Asks for the pending read UUID again; it does nothing once the connection is down.
            if(isConnected())
            {
                clientProfile.discoverCharacteristicsDelayed(deviceHolder.getDevice(), readCharUuid);
            }
        }
    };


    private Runnable onConnectionLost()
    {
        // Stored in readTimeoutTask so that cancelReadOperation and the retry path can remove the
        // newest chain; the caller posts the returned task.
        readTimeoutTask = new Runnable()
        {
            private int tickCount = 0;

            @Override
            public void run()
            {
                tickCount++;
                // On the sixth run the callback gets a null value and the read slot is cleared.
                if(tickCount > 5)
                {
                    Log.w("SamsungBleConnection", "Could not successfully read within five ticks - timing out read operation");
                    if(readCallback != null) readCallback.onCharacteristicChanged(readCharUuid, null);
                    readCharUuid = null;
                    readCallback = null;
                    cancelReadOperation();
                }
                else
                {
                    clientProfile.discoverCharacteristicsWorkaround(deviceHolder.getDevice(), readCharUuid);
                    // Reposts itself, so the chain continues until cancelled or timed out.
                    readHandler.postDelayed(this, 6000);
                }
            }
        };
        return(readTimeoutTask);
    }


	private final String TAG = "SamsungBleConnection";
	/**
	 * Null until the first readCharacteristic call.
	 */
	private Runnable readTimeoutTask;
    private final String pairingAction = BluetoothDevice.ACTION_PAIRING_REQUEST;


	//----- MAIN METHODS ------------------------------------------------------------
	public SamsungBleConnection(Context context, BluetoothDevice device)
	{
        this.context = context;
        this.deviceHolder = new BluetoothDeviceReflection(device);
        this.connected = false;
        // A Handler created without a Looper binds to the calling thread's Looper, so the
        // constructor must run on a thread that has one.
        this.readHandler = new Handler();
        this.connectHandler = new Handler();
	}
}
