/*
 * The dialog default is always true; compat mode is true only for DeviceVendor.Samsung, so
 * Samsung2 phones and any phone on API 18 or later get false.
 */
package com.galrelin.common.bluebuddy.ble;

/**
 * Defaults that depend on the BLE stack in use.
 */
public class BleDefaults {

    /**
     * The connection instructions show until the user turns them off.
     */
    public static boolean getConnectionDialogShowDefault() {
        return true;
    }

    /**
     * Only the old Samsung stack needs the compatibility mode setting.
     */
    public static boolean isCompatModeRequired() {
        return DeviceVendor.detect(null) == DeviceVendor.Samsung;
    }
}
