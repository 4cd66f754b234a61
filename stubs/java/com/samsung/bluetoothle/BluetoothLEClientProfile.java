// Stand-in for the old Samsung framework BLE API (com.samsung.bluetoothle, part of 2012 Samsung
// firmware, never bundled with the app). It compiles the Samsung stack; that stack finds no device.
package com.samsung.bluetoothle;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;

/** A client profile made of services. No LE device is ever reached, so connects fail. */
public abstract class BluetoothLEClientProfile {
    public BluetoothLEClientProfile(Context context) {
    }

    public void registerLEProfile(ArrayList<BluetoothLEClientService> services) {}
    public void unregisterLEProfile() {}
    public void setRemoteDevice(BluetoothDevice device) {}
    public boolean connectLEDevice(BluetoothDevice device) { return false; }
    public boolean disconnectLEDevice(BluetoothDevice device) { return false; }
    public void discoverCharacteristics(BluetoothDevice device) {}
    public void getRssiValue(BluetoothDevice device) {}
    public void finish() {}

    public void onDiscoverCharacteristics(BluetoothDevice device) {}
    public void onGetRssiValue(BluetoothDevice device, String value) {}
    public void onLEDeviceConnected(BluetoothDevice device) {}
    public void onLEDeviceDisconnected(BluetoothDevice device) {}
    public void onLELinkLoss(BluetoothDevice device) {}
}
