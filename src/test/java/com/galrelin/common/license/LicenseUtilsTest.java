/*
 * Checks LicenseUtils.validateLicense against a known checksum. A matching installation id gives a
 * validated license with its access level. Any other id gives validated false and access -1.
 */
package com.galrelin.common.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseUtilsTest {
    /** SHA-1 of "dev-42" followed by the level digit 2. */
    private static final String LEVEL_2 = "418A4DFB0F6930D6AF6BB683DDF15175B27BAB6B";

    @Test
    public void acceptsALevelChecksumOfTheInstallation() {
        // The id is upper case and the checksum lower case, so validation must ignore case in both
        // to accept it.
        LicenseInfo info = LicenseUtils.validateLicense("DEV-42", LEVEL_2.toLowerCase());
        assertTrue(info.validated);
        assertEquals(2, info.access);
    }

    @Test
    public void refusesAChecksumOfAnotherInstallation() {
        // The checksum is unchanged and only the id differs, so the refusal comes from the id, not
        // from the checksum's case.
        LicenseInfo info = LicenseUtils.validateLicense("dev-43", LEVEL_2);
        assertFalse(info.validated);
        assertEquals(-1, info.access);
    }
}
