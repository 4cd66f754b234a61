/*
 * Callback receiving a characteristic's UUID string and its new bytes.
 */
package com.galrelin.common.bluebuddy;

public interface CharacteristicChangeListener {
    void onCharacteristicChanged(String uuid, byte[] value);
}
