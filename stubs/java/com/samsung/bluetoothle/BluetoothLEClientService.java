// Stand-in for the old Samsung framework BLE API (com.samsung.bluetoothle, part of 2012 Samsung
// firmware, never bundled with the app). It compiles the Samsung stack; that stack finds no device.
package com.samsung.bluetoothle;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

/** A remote GATT service of the given UUID. With no device there are no characteristics. */
public abstract class BluetoothLEClientService {
    /** Result of a write that could not be sent. */
    public static final int FAILURE = -1;

    private boolean watching;

    public BluetoothLEClientService(String uuid) {
    }

    public void onDiscoverCharacteristics(BluetoothLEClientChar characteristic) {}
    public void onWatcherValueChanged(BluetoothLEClientChar characteristic) {}

    public boolean registerWatcher() {
        watching = true;
        return true;
    }

    public boolean unregisterWatcher() {
        boolean was = watching;
        watching = false;
        return was;
    }

    public BluetoothLEClientChar getCharbyUUID(BluetoothDevice device, String uuid) { return null; }

    public ArrayList<BluetoothLEClientChar> getAllChars(BluetoothDevice device) {
        return new ArrayList<BluetoothLEClientChar>();
    }

    public int writeClientConfigDesc(BluetoothLEClientChar characteristic) { return FAILURE; }
    public int writeCharValue(BluetoothLEClientChar characteristic, int writeType) { return FAILURE; }
    public void discoverCharacteristics(BluetoothDevice device, String servicePath) {}
}
