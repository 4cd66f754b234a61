/*
 * Lists the advertisement decoder kinds and maps each to its decoder class. DiscoveredDevice picks
 * the kind from the advertised device name.
 */
package com.galrelin.common.bluebuddy.model;

/**
 * Ids 1 and 2 identify the decoder kinds, and fromId throws for any other id.
 */
public enum ScanType {

    BlueBuddyScan(0x01),
    GasAnalyzerGen2Scan(0x02);


    private final int id;

    private ScanType(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public static ScanType fromId(int id) {
        switch (id) {
            case 1: return BlueBuddyScan;
            case 2: return GasAnalyzerGen2Scan;
        }
        throw new IllegalArgumentException("ID " + id + " not foudn in fromId()");
    }

    /**
     * Each call returns a new object. A constant added to the enum without a case here throws
     * IllegalStateException.
     */
    public ScanDecoder createDecoder() {
        switch (this) {
            case BlueBuddyScan: return new BlueBuddyScanRecord();
            case GasAnalyzerGen2Scan: return new GasAnalyzerDecoder();
        }
        throw new IllegalStateException(this.toString() + " does not support create()");
    }
}
