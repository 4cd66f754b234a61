/*
 * Implemented once per BLE stack, with DeviceVendor.getScanner choosing which implementation a
 * phone gets; the listener given to setCallback is where the scan events are delivered.
 */
package com.galrelin.common.bluebuddy.ble;

import android.bluetooth.BluetoothAdapter;

import com.galrelin.common.bluebuddy.ConnectionListener;

/**
 * LE scan over one BLE stack. Scan start and stop reach the callback as onConnected and
 * onDisconnected, and each sighting as onReadResult.
 */
public interface BleScanner {
    void setCallback(ConnectionListener callback);
    boolean startScan();
    boolean stopScan();
    boolean isScanning();
    BluetoothAdapter getAdapter();
}
