/*
 * Decodes a fixed 17-byte scan record into five unsigned little-endian 16-bit fields at offsets 6,
 * 8, 10, 12 and 14 and one unsigned byte at offset 16. encode gives the raw bytes back as a copy.
 * getField is keyed by those byte offsets, and any other index throws.
 */
package com.galrelin.common.bluebuddy.model;

import java.util.Arrays;

/**
 * Used to decode the scan record from BLE
 */
public final class BlueBuddyScanRecord implements ScanDecoder {
    private byte[] rawBytes;

    private int field6;
    private int field8;
    private int field10;
    private int field12;
    private int field14;
    private int field16;

    BlueBuddyScanRecord() {
        // Created only within this package
    }

    @Override
    public ScanType getType() { return ScanType.BlueBuddyScan; }
    @Override
    public int getField(int index) {
        switch (index) {
            case 6: return field6;
            case 8: return field8;
            case 10: return field10;
            case 12: return field12;
            case 14: return field14;
            case 16: return field16;
            default:
                throw new IndexOutOfBoundsException(
                        String.format("%d is not a valid field id", index));
        }
    }

    @Override
    public boolean decode(byte[] bytes) {
        // A failed decode leaves fields and raw bytes from any earlier decode in place.
        if (bytes == null || bytes.length != 17) return false;

        // Keeps the caller's array itself, so later changes to it show up in encode.
        rawBytes = bytes;
        field6 = ByteUtils.readUnsignedShort(rawBytes, 6);
        field8 = ByteUtils.readUnsignedShort(rawBytes, 8);
        field10 = ByteUtils.readUnsignedShort(rawBytes, 10);
        field12 = ByteUtils.readUnsignedShort(rawBytes, 12);
        field14 = ByteUtils.readUnsignedShort(rawBytes, 14);
        field16 = ByteUtils.unsignedValue(rawBytes[16]);

        return true;
    }

    @Override
    public byte[] encode() {
        // Return a copy of the raw bytes
        return Arrays.copyOf(this.rawBytes, rawBytes.length);
    }


}
