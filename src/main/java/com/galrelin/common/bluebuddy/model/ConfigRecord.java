/*
 * Holds the three values DeviceMessages.parseConfig reads from offsets 1, 3 and 5.
 */
package com.galrelin.common.bluebuddy.model;

public class ConfigRecord {

    public int mode;
    public int status;
    public int level;


}
