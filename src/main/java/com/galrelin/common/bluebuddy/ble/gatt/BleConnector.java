package com.galrelin.common.bluebuddy.ble.gatt;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.galrelin.common.bluebuddy.ConnectionListener;
import com.galrelin.common.bluebuddy.ble.BleScanner;

/**
 * Scanner-side entry point. The GATT proxy arrives asynchronously, so the constructor only starts
 * acquiring it through GattProxyProvider and does not wait for it.
 */
public class BleConnector implements BleScanner {

	private boolean active;
	private Context context;
	private ConnectionListener listener;
	private GattCallbackRouter callbackRouter;
	private com.samsung.a.a.a.a.a_2 gattProxy;

	public BleConnector(Context context)
	{
		this.context = context;
		callbackRouter = GattCallbackRouter.getInstance();
		GattProxyProvider.getInstance(context);
	}

	@Override
	public void setCallback(ConnectionListener listener) {
		this.listener = listener;
		callbackRouter.setScanListener(listener);
	}

	@Override
	public boolean startScan() {
		boolean rc = true;

		// Fetched lazily because the proxy stays null until the profile service connects. Until
		// then startScan returns false.
		if(gattProxy == null)
		{
			gattProxy = GattProxyProvider.getGattProxy();
		}

		// Returns false when already active, so a second startScan is ignored.
		if (!active && gattProxy != null) {
			active = true;
			if(gattProxy.a()) {
				listener.onConnected();
			} else {
				active = false;
				rc = false;
			}
		} else {
			rc = false;
		}
		return rc;
	}

	@Override
	public boolean stopScan() {
		boolean rc = false;
		if(gattProxy == null)
		{
			gattProxy = GattProxyProvider.getGattProxy();
		}
		// Returns true only while active, so repeated stopScan calls after the first return false.
		if (active && gattProxy != null) {
			gattProxy.b();
			listener.onDisconnected();
			active = false;
			rc = true;
		}
		return rc;
	}

	@Override
	public BluetoothAdapter getAdapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	public boolean isScanning() {
		return active;
	}
}
