/*
 * Maps each supported model to a fixed set of eleven integer communication settings. profileFor
 * switches on the model and builds a new DeviceProfile from literal values. Every listed model has
 * its own case, and only Unknown falls through to the default, which is all zeros. Each call
 * returns a fresh object with public, mutable fields, so a caller can adjust one profile without
 * changing what later lookups return.
 */
package com.galrelin.common.bluebuddy.communication.dcbuddy;

/**
 * Communication settings for the supported dive computer models.
 *
 */
public class DeviceProfile {
    /**
     * All fields are plain ints with no range checks, and the constructor fills them in the same
     * order as they are declared here.
     */
    public int vendorId;
    public int protocol;
    public int optionFlags;
    public int sequenceMode;
    public int extraMode;
    public int startOffset;
    public int timeoutMs;
    public int retryDelay;
    /**
     * Set to 1 for every model that has a case in profileFor and to 0 only in the default profile,
     * so it separates listed models from Unknown.
     */
    public int enabled;
    public int extraFlags;
    public int responseTimeoutMs;

    public DeviceProfile(int vendorId,
                          int protocol,
                          int optionFlags,
                          int sequenceMode,
                          int extraMode,
                          int startOffset,
                          int timeoutMs,
                          int retryDelay,
                          int enabled,
                          int extraFlags,
                          int responseTimeoutMs) {
        this.vendorId = vendorId;
        this.protocol = protocol;
        this.optionFlags = optionFlags;
        this.sequenceMode = sequenceMode;
        this.extraMode = extraMode;
        this.startOffset = startOffset;
        this.timeoutMs = timeoutMs;
        this.retryDelay = retryDelay;
        this.enabled = enabled;
        this.extraFlags = extraFlags;
        this.responseTimeoutMs = responseTimeoutMs;
    }

    /**
     * Passing null throws a NullPointerException, because Java cannot switch on a null enum
     * reference; any other value, Unknown included, yields a newly allocated profile.
     */
    public static DeviceProfile profileFor(DiveComputerModel computer) {
        DeviceProfile result;
        switch (computer) {
            case SuuntoDSeries:
                result = new DeviceProfile(1, 2, 0, 0, 0, 13,
                        300, 10, 1, 0, (int) (800 * 1.0));
                break;
            case SuuntoDiSeries:
                result = new DeviceProfile(1, 8, 0, 0, 0, 0,
                        79, 5, 1, 0, (int) (800 * 1.0));
                break;
            case SuuntoVyperAir:
                result = new DeviceProfile(4, 2, 0, 0, 0, 18,
                        300, 10, 1, 0, (int) (4000 * 1.0));
                break;
            case SuuntoZoop:
                // This entry and the SuuntoZoopLowSpeed entry below are identical except for
                // retryDelay, which is 20 here and 55 there.
                result = new DeviceProfile(2, 0, 0, 1, 0, 400,
                        1500, 20, 1, 0, (int) (1500 * 1.0));
                break;
            case SuuntoZoopLowSpeed:
                result = new DeviceProfile(2, 0, 0, 1, 0, 400,
                        1500, 55, 1, 0, (int) (1500 * 1.0));
                break;
            case OceanicVt3:
                result = new DeviceProfile(8, 5, 0, 0, 0, 0,
                        80, 5, 1, 0, (int) (3000 * 1.0));
                break;
            case OceanicOcx:
                result = new DeviceProfile(3, 5, 0, 0, 0, 0,
                        80, 5, 1, 0, (int) (3000 * 1.0));
                break;
            case OceanicVeo250:
                result = new DeviceProfile(7, 2, 0, 0, 0, 0,
                        1800, 25, 1, 0, (int) (3000 * 1.0));
                break;
            case PelagicAtmosAi:
                result = new DeviceProfile(5, 2, 0, 0, 0, 0,
                        511, 10, 1, 0, (int) (2000 * 1.0));
                break;
            case MaresPuck:
                result = new DeviceProfile(6, 5, 0, 0, 0, 8,
                        200, 10, 1, 0, (int) (500 * 1.0));
                break;
            case MaresPuck2:
                result = new DeviceProfile(9, 8, 0, 2, 0, 0,
                        200, 7, 1, 0, (int) (300 * 1.0));
                break;
            case ProChrono:
                // The last two models use 63 and 62 as their first setting, and all their other
                // values match except the second, which is 0 here and 1 for ShootingChrony.
                result = new DeviceProfile(63, 0, 0, 0, 0, 0,
                        1500, 25, 1, 0, (int) (350 * 1.0));
                break;
            case ShootingChrony:
                result = new DeviceProfile(62, 1, 0, 0, 0, 0,
                        1500, 25, 1, 0, (int) (350 * 1.0));
                break;
            // Only Unknown reaches this branch, because every other enum constant has its own
            // case. All eleven settings are zero, including enabled.
            default:
                result = new DeviceProfile(0, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0);
        }
        return result;
    }

    /**
     * Supported manufacturers/models.
     */
    public static enum DiveComputerModel {
        /**
         * Dive computer model not identified.
         */
        Unknown,
        SuuntoDSeries,
        SuuntoDiSeries,
        OceanicOcx,
        OceanicVt3,
        OceanicVeo250,
        SuuntoZoop,
        /**
         * SuuntoZoop with a longer retry delay.
         */
        SuuntoZoopLowSpeed,
        SuuntoVyperAir,
        PelagicAtmosAi,
        MaresPuck,
        MaresPuck2,
        ProChrono,
        ShootingChrony
    }
}
