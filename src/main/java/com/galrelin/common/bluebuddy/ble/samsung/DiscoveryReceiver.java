/*
 * Scans for BLE devices by calling a hidden startLeDiscovery on the adapter through reflection. It
 * turns the adapter's discovery broadcasts into listener callbacks: a start broadcast becomes
 * onConnected, a finish broadcast becomes onDisconnected, and each found device becomes
 * onReadResult with a DiscoveredDevice. startScan registers this receiver before it starts
 * discovery, so the start broadcast cannot arrive unheard. The receiver unregisters itself when
 * discovery finishes. The listener may be null; events then still update nothing and are dropped.
 */
package com.galrelin.common.bluebuddy.ble.samsung;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galrelin.common.bluebuddy.ConnectionListener;
import com.galrelin.common.bluebuddy.ble.BleScanner;
import com.galrelin.common.bluebuddy.model.DiscoveredDevice;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * DiscoveryReceiver implements startLeDiscovery functionality for compatible
 * Android devices.
 */
public class DiscoveryReceiver extends BroadcastReceiver implements BleScanner {

    private BluetoothAdapter adapter;

    private Context context;

    private ConnectionListener listener;

    /**
     * Shared by all instances and looked up only once, by the first constructor that finds it.
     */
    private static Method startLeDiscoveryMethod;

    /**
     * The adapter is required, but context is not checked; startScan and onReceive both use it to
     * register and unregister.
     */
    public DiscoveryReceiver(BluetoothAdapter adapter, Context context) {
        if (adapter == null) throw new IllegalArgumentException("adapter cannot be null");
        this.adapter = adapter;
        this.context = context;
        try {

            if (startLeDiscoveryMethod == null) {
                startLeDiscoveryMethod = BluetoothAdapter.class.getMethod("startLeDiscovery");
            }

        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(
                    "BluetoothAdapter does not support Samsung BLE extensions", e);
        }
    }

    @Override
    public void setCallback(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean startScan() {

        // The same receiver is registered for all three actions. It is unregistered when
        // ACTION_DISCOVERY_FINISHED arrives, or here when discovery does not start.
        context.registerReceiver(this, new IntentFilter(
                BluetoothAdapter.ACTION_DISCOVERY_STARTED));

        context.registerReceiver(this, new IntentFilter(
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        context.registerReceiver(this, new IntentFilter(
                BluetoothDevice.ACTION_FOUND));

        // A thrown reflection error and a false result both fall through to the unregister below.
        // One unregisterReceiver call removes this receiver from all three filters it was
        // registered with.
        try {
            if ((Boolean) startLeDiscoveryMethod.invoke(adapter)) return true;
        } catch (InvocationTargetException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) { }
        context.unregisterReceiver(this);
        return false;
    }

    @Override
    public boolean stopScan() {
        // Cancelling discovery leads to the finished broadcast, and onReceive unregisters the
        // receiver when that broadcast arrives.
        return adapter.cancelDiscovery();
    }

    @Override
    public boolean isScanning() {
        // Reports the adapter's own discovery flag, so it is true for discovery started by any
        // caller, not only by startScan.
        return adapter.isDiscovering();
    }

    @Override
    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
            if (listener != null) {
                listener.onConnected();
            }
        } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
            if (listener != null) {
                listener.onDisconnected();
            }
            // Uses the field, not the parameter, so the receiver is unregistered from the same
            // Context it was registered on.
            this.context.unregisterReceiver(this);
        } else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
            BluetoothDevice remoteDevice = null;
            // These defaults reach the listener when the intent lacks extras: "N/A" for address
            // and name, -1 for RSSI, and a null device.
            String address = "N/A";
            String name = "N/A";
            short rssi = -1;

            if (intent.hasExtra(BluetoothDevice.EXTRA_DEVICE)) {
                remoteDevice = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                address = remoteDevice.getAddress();
            }

            // The name in the broadcast takes precedence. The device's cached name is used only
            // when the extra is absent and the cached name is non-null.
            if (intent.hasExtra(BluetoothDevice.EXTRA_NAME)) {
                name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
            } else if (remoteDevice != null && remoteDevice.getName() != null) {
                name = remoteDevice.getName();
            }

            if (intent.hasExtra(BluetoothDevice.EXTRA_RSSI)) {
                rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short)-1);
            }

            if (listener != null) {
                // Sent even when no device extra was present, so the DiscoveredDevice may hold a
                // null device with address "N/A".
                listener.onReadResult(new DiscoveredDevice(remoteDevice, address, name, rssi));
            }

        }
    }

}
