// Stand-in for the old Samsung framework BLE API (com.samsung.bluetoothle, part of 2012 Samsung
// firmware, never bundled with the app). It compiles the Samsung stack; that stack finds no device.
package com.samsung.bluetoothle;

/** A characteristic of a remote service, addressed by its object path. */
public class BluetoothLEClientChar {
    private final String path;
    private String uuid;
    private byte[] value;
    private byte[] clientConfig;

    public BluetoothLEClientChar(String path) {
        this.path = path;
    }

    public String getCharPath() { return path; }
    public String getCharUUID() { return uuid; }
    public void setcharUUID(String uuid) { this.uuid = uuid; }
    public byte[] getCharVaule() { return value; }
    public void setCharValue(byte[] value) { this.value = value; }
    public byte[] getClientConfigDesc() { return clientConfig; }
    public void setClientConfigDesc(byte[] value) { this.clientConfig = value; }
}
