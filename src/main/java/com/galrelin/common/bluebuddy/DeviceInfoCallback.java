/*
 * Declares a one-method callback whose argument, DeviceInfo, is a mutable holder of public String
 * fields with no constructor logic or validation, so receivers get only what was assigned.
 */
package com.galrelin.common.bluebuddy;

/**
 * Receives the Device Information values a connection has read from the device.
 */
public interface DeviceInfoCallback {
    void onDeviceInfo(DeviceInfo info);

    /**
     * Device Information service strings (2A29, 2A24, 2A25, 2A27, 2A26, 2A28, FF29) and the
     * device address. Fields the device did not report stay null.
     */
    public static class DeviceInfo {
        public String manufacturerName;
        public String modelNumber;
        public String serialNumber;
        public String hardwareRevision;
        public String firmwareRevision;
        public String softwareRevision;
        public String vendorInfo;
        public String address;
    }
}
