/*
 * Receives the callbacks of superclass c, logs each one and fans them out: operation completions
 * go straight to the registered GattClient so it can start its next queued operation, while
 * results for the app are posted through a Handler to whichever listener is set. GattProxyProvider
 * passes the one shared instance to the proxy's a method, so every connector and client shares the
 * same listener fields, and each setter replaces the previous listener. Listeners are checked
 * again inside most posted Runnables because a setter may clear them before the Runnable runs.
 */
package com.galrelin.common.bluebuddy.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.util.Log;

import com.galrelin.common.bluebuddy.CharacteristicChangeListener;
import com.galrelin.common.bluebuddy.ConnectionListener;
import com.galrelin.common.bluebuddy.ConnectionStateCallback;
import com.galrelin.common.bluebuddy.RssiListener;
import com.galrelin.common.bluebuddy.model.DiscoveredDevice;

class GattCallbackRouter extends com.samsung.a.a.a.a.c {

	private static GattCallbackRouter instance;
	/**
	 * Built with the no-argument constructor, so it posts to the Looper of the thread that first
	 * calls getInstance, and that thread must have a Looper.
	 */
	private Handler handler;
	private ConnectionStateCallback connectionListener;
	private ConnectionListener scanListener;
	private CharacteristicChangeListener notifyListener;
	private CharacteristicChangeListener readListener;
	private RssiListener rssiListener;
	private GattClient gattClient;

	private GattCallbackRouter()
	{
		handler = new Handler();
	}

	/**
	 * Creates the instance on first call and returns the same one afterwards, so a listener set
	 * through any holder is seen by all of them.
	 */
	public static GattCallbackRouter getInstance()
	{
		if(instance == null)
		{
			instance = new GattCallbackRouter();
		}
		return instance;
	}

	@Override
	public void b(final BluetoothDevice device, int status, int newState) {
		Log.d("Samsung2GattCallback", "onConnectionStateChange(" + status + "," + newState + ")");
		if(newState == BluetoothGatt.STATE_CONNECTED)
		{
			if(gattClient != null) {
				gattClient.onConnected(device);
			}
		}
		else if(newState == BluetoothGatt.STATE_DISCONNECTED && connectionListener != null)
		{
			handler.post(new Runnable() {
				public void run() {
					if (connectionListener != null) {
						connectionListener.onDisconnected(device);
					}
				}
			});
		}
	}

	@Override
	public void a(final com.samsung.a.a.a.a.d characteristic, int status) {
		Log.d("Samsung2GattCallback", "onCharacteristicRead(" + status + ")");
		// Captured before the client step because completing this read may start the next queued
		// read, whose Runnable calls setReadListener with its own callback; without the copy this
		// value would reach that later caller.
		final CharacteristicChangeListener listener = readListener;
		if(gattClient != null) {
			// Reports completion whatever the status, so a failed read still advances the queue.
			gattClient.onConnectionLost();
		}
		if(listener != null)
		{
			final String uuid = characteristic.b().toString();
			final byte[] value = characteristic.f();
			handler.post(new Runnable() {
				public void run() {
					listener.onCharacteristicChanged(uuid, value);
				}
			});
		}
	}

	@Override
	public void b(final com.samsung.a.a.a.a.d characteristic, int status) {
		Log.d("Samsung2GattCallback", "onCharacteristicWrite(" + status + ")");
		if(gattClient != null) {
			gattClient.onConnectionLost();
		}
	}

	@Override
	public void a(final com.samsung.a.a.a.a.d characteristic) {
		Log.d("Samsung2GattCallback", "onCharacteristicChanged");
		if(notifyListener != null)
		{
			final String uuid = characteristic.b().toString();
			final byte[] value = characteristic.f();
			handler.post(new Runnable() {
				public void run() {
					if (notifyListener != null) {
						notifyListener.onCharacteristicChanged(uuid, value);
					}
				}
			});
		}
	}

	@Override
	public void a(BluetoothDevice device, int status) {
		Log.d("Samsung2GattCallback", "onServicesDiscovered(" + status + ")");
		if(gattClient != null) {
			gattClient.onDisconnected(device);
		}
		if(connectionListener != null)
		{
			final BluetoothDevice tmpDevice = device;
			handler.post(new Runnable() {
				public void run() {
					if (connectionListener != null) {
						connectionListener.onConnected(tmpDevice);
					}
				}
			});
		}
	}

	@Override
	public void a(final BluetoothDevice device, final int rssiValue, final byte[] scanRecord) {
		Log.d("Samsung2GattCallback", "onScanResult");
		if(scanListener != null)
		{
			// Narrowed to short for DiscoveredDevice; a value such as -67 is unchanged.
			final short rssi = (short)rssiValue;
			handler.post(new Runnable() {
				public void run() {
					if (scanListener != null) {

						scanListener.onReadResult(new DiscoveredDevice(device, device.getAddress(), device.getName(), rssi, scanRecord));
					}
				}
			});
		}
	}

	public void setConnectionCallback(ConnectionStateCallback callback) {
		connectionListener = callback;
	}

	public void setGattClient(GattClient client) {
		gattClient = client;
	}

	public void setScanListener(ConnectionListener listener) {
		scanListener = listener;
	}

	public void setNotifyListener(CharacteristicChangeListener listener) {
		notifyListener = listener;
	}

	public void setRssiListener(RssiListener listener) { rssiListener = listener; }

	@Override
	public void a(BluetoothDevice device, final int rssiValue, int status) {
		Log.d("Samsung2GattCallback", "onReadRemoteRssi(" + status + ")");
		// Failed reads are logged and dropped, so the RssiListener receives no call for them.
		if(rssiListener != null && status == BluetoothGatt.GATT_SUCCESS)
		{
			handler.post(new Runnable() {
				public void run() {
					if (rssiListener != null) {
						rssiListener.onRssiRead(rssiValue);
					}
				}
			});
		}
	}

	@Override
	public void a(com.samsung.a.a.a.a.e descriptor, int status) {
		Log.d("Samsung2GattCallback", "onDescriptorRead(" + status + ")");
		if(gattClient != null) {
			gattClient.onConnectionLost();
		}
	}

	@Override
	public void b(com.samsung.a.a.a.a.e descriptor, int status) {
		Log.d("Samsung2GattCallback", "onDescriptorWrite(" + status + ")");
		if(gattClient != null) {
			gattClient.onConnectionLost();
		}
	}

	public void setReadListener(CharacteristicChangeListener listener) {
		readListener = listener;
	}

	/**
	 * Lets GattClient allow only one notify subscription at a time.
	 */
	public boolean hasNotifyListener() {
		return notifyListener != null;
	}
}
