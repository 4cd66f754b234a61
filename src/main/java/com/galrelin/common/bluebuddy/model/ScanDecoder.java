/*
 * Contract for advertisement payload decoders. DiscoveredDevice keeps a decoder only when decode
 * returns true.
 */
package com.galrelin.common.bluebuddy.model;

public interface ScanDecoder {

    int getField(int filedId);
    boolean decode(byte[] payload);
    byte[] encode();
    ScanType getType();

}
