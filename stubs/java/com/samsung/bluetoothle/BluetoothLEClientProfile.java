// Stand-in for the old Samsung framework BLE API (com.samsung.bluetoothle, part of 2012 Samsung
// firmware, never bundled with the app). It compiles the Samsung stack; that stack finds no device.
package com.samsung.bluetoothle;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;

/** A client profile made of services. No LE device is ever reached, so connects fail. */
public abstract class BluetoothLEClientProfile {
    protected final Context context;
    private ArrayList<BluetoothLEClientService> services = new ArrayList<BluetoothLEClientService>();
    private BluetoothDevice remoteDevice;

    public BluetoothLEClientProfile(Context context) {
        this.context = context;
    }

    public void registerLEProfile(ArrayList<BluetoothLEClientService> services) {
        this.services = services;
    }

    public void unregisterLEProfile() {
        services = new ArrayList<BluetoothLEClientService>();
    }

    public void setRemoteDevice(BluetoothDevice device) { remoteDevice = device; }
    public boolean connectLEDevice(BluetoothDevice device) { return false; }
    public boolean disconnectLEDevice(BluetoothDevice device) { return false; }
    public void discoverCharacteristics(BluetoothDevice device) {}
    public void getRssiValue(BluetoothDevice device) {}
    public void finish() { remoteDevice = null; }

    public void onDiscoverCharacteristics(BluetoothDevice device) {}
    public void onGetRssiValue(BluetoothDevice device, String value) {}
    public void onLEDeviceConnected(BluetoothDevice device) {}
    public void onLEDeviceDisconnected(BluetoothDevice device) {}
    public void onLELinkLoss(BluetoothDevice device) {}
}
