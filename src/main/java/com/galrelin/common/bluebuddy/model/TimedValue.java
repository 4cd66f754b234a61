/*
 * Holds what DeviceMessages.parseSummary reads: the raw four bytes at offset 3 and the sequence at
 * offset 7.
 */
package com.galrelin.common.bluebuddy.model;

public class TimedValue {

    public long timestamp;
    public int sequence;

}
