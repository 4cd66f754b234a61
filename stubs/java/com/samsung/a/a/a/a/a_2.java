// Stand-in for the Samsung BLE SDK 2 that the app once bundled in obfuscated form (package
// com.samsung.a.a.a.a). Only the members the Samsung2 stack calls; it never gets a GATT proxy and
// finds no device.
package com.samsung.a.a.a.a;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;
import java.util.List;

/** The GATT profile proxy. With no device every request fails. */
public class a_2 {
    /** Registers the application callback; with no device it is never called. */
    public void a(c callback) {}
    /** Starts an LE scan. */
    public boolean a() { return false; }
    /** Stops the LE scan. */
    public void b() {}
    /** Whether the device is an LE device. */
    public boolean e(BluetoothDevice device) { return false; }
    /** Connects. */
    public boolean a(BluetoothDevice device, boolean autoConnect) { return false; }
    /** Cancels a connection. */
    public void a(BluetoothDevice device) {}
    /** Discovers services. */
    public boolean b(BluetoothDevice device) { return false; }
    /** The discovered services. */
    public List<h> c(BluetoothDevice device) { return new ArrayList<h>(); }
    /** Reads the RSSI. */
    public boolean d(BluetoothDevice device) { return false; }
    /** Reads a characteristic. */
    public boolean a(d characteristic) { return false; }
    /** Writes a characteristic. */
    public boolean b(d characteristic) { return false; }
    /** Turns local notification delivery on or off. */
    public boolean a(d characteristic, boolean enable) { return false; }
    /** Writes a descriptor. */
    public boolean a(e descriptor) { return false; }
    /** Connection state of a device; with no device always disconnected. */
    public int getConnectionState(BluetoothDevice device) { return BluetoothProfile.STATE_DISCONNECTED; }
}
