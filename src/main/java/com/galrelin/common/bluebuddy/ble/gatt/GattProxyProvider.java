/*
 * Hands a ServiceListener to b.a at construction and keeps the proxy that listener receives for
 * the GATT profile, passing it the shared GattCallbackRouter. getGattProxy returns null until
 * onServiceConnected has run with the GATT profile, which is why BleConnector fetches it lazily
 * and GattClient throws when it is missing.
 */
package com.galrelin.common.bluebuddy.ble.gatt;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

class GattProxyProvider {

	private static GattProxyProvider instance;
	private com.samsung.a.a.a.a.a_2 gattProxy;
	private GattCallbackRouter callbackRouter;
	private BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			// Other profile ids are ignored.
			if(profile == BluetoothProfile.GATT)
			{
				Log.d("Samsung2GattInterface", "Acquired GATT proxy");
				gattProxy = (com.samsung.a.a.a.a.a_2)proxy;
				gattProxy.a(callbackRouter);
			}
		}

		@Override
		public void onServiceDisconnected(int profile) {
		}
	};

	private GattProxyProvider(Context context)
	{
		callbackRouter = GattCallbackRouter.getInstance();
		com.samsung.a.a.a.a.b.a(context, serviceListener, BluetoothProfile.GATT);
	}

	/**
	 * The context is used only by the first call; later calls return the existing instance
	 * whatever context is passed.
	 */
	public static GattProxyProvider getInstance(Context context)
	{
		if(instance == null)
		{
			instance = new GattProxyProvider(context);
		}
		return instance;
	}

	public static com.samsung.a.a.a.a.a_2 getGattProxy()
	{
		// Null when getInstance was never called or the proxy has not arrived yet.
		return (instance != null) ? instance.gattProxy : null;
	}
}
