/*
 * Decodes a one-byte advertisement payload into a single field, id 0, and re-encodes it by copying
 * the stored bytes. Instances are created through ScanType.createDecoder.
 */
package com.galrelin.common.bluebuddy.model;

import java.util.Arrays;

public final class GasAnalyzerDecoder implements ScanDecoder {

    private int value;
    private byte[] payload;


    GasAnalyzerDecoder() {
    }

    public int getField(int fieldId) {
        switch(fieldId) {
            case 0:
                return this.value;
            default:
                throw new IndexOutOfBoundsException(String.format("%d is not a valid field id", new Object[]{Integer.valueOf(fieldId)}));
        }
    }

    public boolean decode(byte[] data) {
        // Only a non-null one-byte array is accepted. The array itself is kept, not copied, while
        // value is fixed at this point.
        if (data != null && data.length == 1) {
            this.payload = data;

            this.value = ByteUtils.readUnsignedByte(this.payload, 0);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Needs a prior successful decode. Before that, payload is null and this line throws
     * NullPointerException.
     */
    public byte[] encode() {
        return Arrays.copyOf(this.payload, this.payload.length);
    }


    public ScanType getType() {
        return ScanType.GasAnalyzerGen2Scan;
    }
}
