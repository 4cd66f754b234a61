package com.galrelin.common.bluebuddy;

/**
 * Connection to one BLE device. BlueBuddyConnectionFactory picks the vendor-specific
 * implementation, so callers should rely only on this interface.
 */
public interface BlueBuddyConnection {

    /**
     * Try to connect to a device
     * @param deviceAddress The device to connect with
     * @return true if connection is started
     */
    boolean connect(String deviceAddress);
    boolean disconnect();
    boolean isConnected();

    String getDeviceName();
    String getDeviceAddress();

    boolean setCharacteristic(String characteristicName, byte[] value);
    boolean readCharacteristic(String characteristicName, CharacteristicChangeListener callback);
    byte[] getCharacteristicValue(String characteristicName);
    boolean hasCharacteristic(String characteristicName);
    void cancelReadOperation();

    boolean setCharacteristicNotify(String characteristic, CharacteristicChangeListener characteristicCallback);
    boolean removeCharacteristicNotify(String characteristic);
    boolean canNotifyCharacteristic(String characteristic);

    // Diagnostic callbacks
    boolean getDeviceInfo(DeviceInfoCallback callback);
    boolean getRssi(RssiListener listener);

    // Events
    void setOnConnectionStateChangedCallback(ConnectionStateCallback cb);

}
