/*
 * Chooses a BLE stack from the OS version and manufacturer, and builds the matching BleScanner.
 * detect checks the API level first, so on API 18 or later every phone, Samsung included, maps to
 * Android; below that only Motorola and Samsung are recognised, with Samsung split by a reflection
 * probe. getScanner first requires a default BluetoothAdapter, then switches on detect and throws
 * for Motorola as well as HTC, since neither has a case of its own.
 */
package com.galrelin.common.bluebuddy.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;

import com.galrelin.common.bluebuddy.ble.android.AndroidBLEAdapter;
import com.galrelin.common.bluebuddy.ble.gatt.BleConnector;
import com.galrelin.common.bluebuddy.ble.samsung.DiscoveryReceiver;

/**
 * The BLE stack a phone offers. From API 18 on that is the Android stack; older phones only had
 * their maker's own stack.
 */
public enum DeviceVendor {
    Motorola, HTC, Samsung, Samsung2, Android;

    /**
     * Reads only Build, so the context may be null. HTC stands for every phone without a
     * supported stack.
     */
    public static DeviceVendor detect(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return Android;
        }
        String maker = Build.MANUFACTURER;
        // Calling equalsIgnoreCase on the literal returns false for a null MANUFACTURER instead of
        // throwing.
        if ("motorola".equalsIgnoreCase(maker)) {
            return Motorola;
        }
        if ("samsung".equalsIgnoreCase(maker)) {
            // The old Samsung framework adds startLeDiscovery to BluetoothAdapter.
            try {
                BluetoothAdapter.class.getMethod("startLeDiscovery");
                return Samsung;
            } catch (NoSuchMethodException e) {
                return Samsung2;
            }
        }
        return HTC;
    }

    /**
     * @throws UnsupportedOperationException when the phone has no Bluetooth or no supported stack
     */
    public static BleScanner getScanner(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new UnsupportedOperationException("Bluetooth is not available on this device.");
        }
        switch (detect(context)) {
            case Android:
                return new AndroidBLEAdapter(adapter, context);
            case Samsung:
                return new DiscoveryReceiver(adapter, context);
            case Samsung2:
                // Unlike the other two scanners, this one is built without the adapter.
                return new BleConnector(context);
            default:
                throw new UnsupportedOperationException("Bluetooth LE is not supported on this device.");
        }
    }
}
