// Stand-in for the old Samsung framework BLE API (com.samsung.bluetoothle, part of 2012 Samsung
// firmware, never bundled with the app). It compiles the Samsung stack; that stack finds no device.
package com.samsung.bluetoothle;

public class BluetoothLENamespace {
    /** 0x2A29 gives "00002a29-0000-1000-8000-00805f9b34fb". */
    public static String toUuid128StringFormat(int shortUuid) {
        return String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid);
    }
}
