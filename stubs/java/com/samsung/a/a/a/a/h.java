// Stand-in for the Samsung BLE SDK 2 that the app once bundled in obfuscated form (package
// com.samsung.a.a.a.a). Only the members the Samsung2 stack calls; it never gets a GATT proxy and
// finds no device.
package com.samsung.a.a.a.a;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A service. */
public class h {
    private final UUID uuid;
    private final List<d> characteristics = new ArrayList<d>();

    public h(UUID uuid) {
        this.uuid = uuid;
    }

    /** UUID. */
    public UUID b() { return uuid; }
    /** Characteristic by UUID, or null. */
    public d a(UUID uuid) {
        for (d characteristic : characteristics) {
            if (characteristic.b().equals(uuid)) return characteristic;
        }
        return null;
    }
    /** All characteristics. */
    public List<d> e() { return characteristics; }
}
