// Stand-in for the Samsung BLE SDK 2 that the app once bundled in obfuscated form (package
// com.samsung.a.a.a.a). Only the members the Samsung2 stack calls; it never gets a GATT proxy and
// finds no device.
package com.samsung.a.a.a.a;

import android.bluetooth.BluetoothDevice;

/** The GATT callback; an application overrides the events it handles. */
public abstract class c {
    /** Connection state changed. */
    public void b(BluetoothDevice device, int status, int newState) {}
    /** Characteristic read. */
    public void a(d characteristic, int status) {}
    /** Characteristic written. */
    public void b(d characteristic, int status) {}
    /** Characteristic changed. */
    public void a(d characteristic) {}
    /** Services discovered. */
    public void a(BluetoothDevice device, int status) {}
    /** Scan result. */
    public void a(BluetoothDevice device, int rssi, byte[] scanRecord) {}
    /** RSSI read. */
    public void a(BluetoothDevice device, int rssi, int status) {}
    /** Descriptor read. */
    public void a(e descriptor, int status) {}
    /** Descriptor written. */
    public void b(e descriptor, int status) {}
}
