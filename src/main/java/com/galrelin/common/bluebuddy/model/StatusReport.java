/*
 * Result of DeviceMessages.parseFlags: the bit-0 enabled flag, a date built from a seconds count,
 * and three two-byte values.
 */
package com.galrelin.common.bluebuddy.model;

import com.galrelin.common.util.DateTime;

public class StatusReport {

    public boolean enabled;
    public DateTime dateValue;
    public int startValue;
    public int endValue;
    public int limitValue;

}
