// Stand-in for the old Samsung framework BLE API (com.samsung.bluetoothle, part of 2012 Samsung
// firmware, never bundled with the app). It compiles the Samsung stack; that stack finds no device.
package com.samsung.bluetoothle;

/** The framework's GATT proxy. It holds no profile and discovers nothing. */
public class BluetoothLEGattProxy {
    private static final BluetoothLEGattProxy proxy = new BluetoothLEGattProxy();

    public static BluetoothLEGattProxy getProxy() { return proxy; }

    public void unregisterLEProfile() {}

    public boolean gattDiscoveryCharacteristics(String address, String servicePath, String uuid) {
        return false;
    }
}
