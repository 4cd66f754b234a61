package com.galrelin.common.bluebuddy;

/**
 * Full 128-bit UUID strings for the device's services and characteristics, built from 16-bit short
 * forms.
 */
public class GattUuids {

    public final static String uuidFf0f = toFullUuid("ff0f");

    public final static String uuidFf15 = toFullUuid("ff15");
    public final static String uuidFf18 = toFullUuid("ff18");
    public final static String uuidFf1a = toFullUuid("ff1a");
    public final static String uuidFf1d = toFullUuid("ff1d");
    public final static String uuidFf1f = toFullUuid("ff1f");

    public final static String uuidFf19 = toFullUuid("ff19");

    public final static String uuidFf30 = toFullUuid("ff30");
    public final static String uuidFf31 = toFullUuid("ff31");
    public final static String uuidFf32 = toFullUuid("ff32");

    /**
     * Standard Device Information service.
     */
    public final static String uuidDeviceInformation = toFullUuid("180a");

    public final static String uuidFf25 = toFullUuid("ff25");

    public final static String uuid3010 = toFullUuid("3010");
    public final static String uuidFf26 = toFullUuid("ff26");

    public final static String uuidFf28 = toFullUuid("ff28");
    public final static String uuidFf29 = toFullUuid("ff29");

    /**
     * The other two stacks read FF29 into the same DeviceInfo field.
     */
    public final static String ftmsTrainerUuid = uuidFf29;

    /**
     * The DCbuddy's port to the dive computer: written, then read back, like the log channel FF28.
     */
    public final static String commPortUuid = uuidFf28;

    /**
     * The DCbuddy's buffer notifications come on the device's notify channel FF25, the one
     * characteristic the connection's initialization already requires to be notifiable.
     */
    public final static String bufferNotifyUuid = uuidFf25;

    /**
     * Standard Client Characteristic Configuration descriptor.
     */
    public static final String uuidClientConfig = toFullUuid("2902");


    // Expands a 16-bit UUID to the full Bluetooth base UUID
    public static String toFullUuid(String partialUuid) {
        // Expects four hex digits, so "2902" gives "00002902-0000-1000-8000-00805f9b34fb". The
        // result is lowercase and should be compared against lowercase UUID text.
        return String.format("0000%s-0000-1000-8000-00805f9b34fb", partialUuid);
    }

}
