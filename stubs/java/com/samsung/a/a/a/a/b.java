// Stand-in for the Samsung BLE SDK 2 that the app once bundled in obfuscated form (package
// com.samsung.a.a.a.a). Only the members the Samsung2 stack calls; it never gets a GATT proxy and
// finds no device.
package com.samsung.a.a.a.a;

import android.bluetooth.BluetoothProfile;
import android.content.Context;

/** The GATT adapter. */
public class b {
    /** Asks for the profile proxy; without the Samsung stack it never arrives. */
    public static boolean a(Context context, BluetoothProfile.ServiceListener listener, int profile) {
        return false;
    }
}
