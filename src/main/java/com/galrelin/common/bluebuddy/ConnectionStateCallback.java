package com.galrelin.common.bluebuddy;

import android.bluetooth.BluetoothDevice;

public interface ConnectionStateCallback {
    /** Called any time BLE connection state changes */
    void onConnected(BluetoothDevice device);
    /** Called any time BLE connection state changes */
    void onDisconnected(BluetoothDevice device);

    /**
     * Unlike onConnected and onDisconnected, these two callbacks carry no device.
     */
    void onConnectionFailed();
    void onConnectionLost();

    /** Called when services have been discovered */
    void onServicesDiscovered(BluetoothDevice device);
}
