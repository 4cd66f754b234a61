// Stand-in for the Samsung BLE SDK 2 that the app once bundled in obfuscated form (package
// com.samsung.a.a.a.a). Only the members the Samsung2 stack calls; it never gets a GATT proxy and
// finds no device.
package com.samsung.a.a.a.a;

import java.util.UUID;

/** A descriptor. */
public class e {
    /** Client configuration value that enables notifications. */
    public static final byte[] a = {0x01, 0x00};
    /** Client configuration value that disables notifications. */
    public static final byte[] c = {0x00, 0x00};

    private final UUID uuid;

    public e(UUID uuid) {
        this.uuid = uuid;
    }

    /** UUID. */
    public UUID b() { return uuid; }
    /** Sets the value. */
    public boolean a(byte[] value) { return true; }
}
