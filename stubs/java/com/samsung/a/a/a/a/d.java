// Stand-in for the Samsung BLE SDK 2 that the app once bundled in obfuscated form (package
// com.samsung.a.a.a.a). Only the members the Samsung2 stack calls; it never gets a GATT proxy and
// finds no device.
package com.samsung.a.a.a.a;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A characteristic. */
public class d {
    private final UUID uuid;
    private final int properties;
    private final List<e> descriptors = new ArrayList<e>();
    private byte[] value;

    public d(UUID uuid, int properties) {
        this.uuid = uuid;
        this.properties = properties;
    }

    /** UUID. */
    public UUID b() { return uuid; }
    /** Value. */
    public byte[] f() { return value; }
    /** Properties. */
    public int d() { return properties; }
    /** Descriptor by UUID, or null. */
    public e a(UUID uuid) {
        for (e descriptor : descriptors) {
            if (descriptor.b().equals(uuid)) return descriptor;
        }
        return null;
    }
    /** Sets the value. */
    public boolean a(byte[] value) {
        this.value = value;
        return true;
    }
    /** The value from offset as UTF-8 text, or null without a value. */
    public String a(int offset) {
        if (value == null || offset > value.length) return null;
        return new String(value, offset, value.length - offset, Charset.forName("UTF-8"));
    }
}
