/*
 * Checks a license string against an installation ID by recomputing SHA-1 digests for each access
 * level and comparing them, and supplies hashing helpers that LicenseCache reuses. validateLicense
 * hashes the lowercased ID followed by one level digit, tries levels 1, 2, 3 and then 0, and
 * returns the first match. toHexString renders those digests in uppercase, while md5Hex renders
 * MD5 fingerprints in lowercase. getDeviceId2 builds a UUID string from the Android ID and, when
 * READ_PHONE_STATE is granted, the telephony device ID.
 */
package com.galrelin.common.license;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.galrelin.common.util.PermissionUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/** Utility methods for SHA1 validation. */
public class LicenseUtils {
  /** Generates the SHA1 digests for the installation ID, and compares the license to the ones
      generated for it.
      @param installationId is the ID of the device installation.
      @param license is the license to check.
      @return the validation status and the access level matching the license, or access -1
      if the license doesn't match the install ID.
  */
  public static LicenseInfo validateLicense(String installationId,  String license) {
    LicenseInfo result = new LicenseInfo();
    // Null input gives access -1 and validated false instead of throwing.
    if (installationId == null || license == null) {
      result.access = -1;
      result.validated = false;
      return result;
    }

    MessageDigest m = null;
    try {
      // If SHA-1 is unavailable, every license fails with access -1.
      m = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException nsae) {
      // Fail to verify the license.
      result.access = -1;
      result.validated = false;
      return result;
    }

    // Get sum for access level 1.
    byte[] sumTmp = new byte[installationId.length() + 1];
    // Lowercasing makes the ID case-insensitive: "AbC" and "abc" both hash the bytes "abc1" for
    // level 1.
    final String sumAlgorithm = installationId.toLowerCase();
    System.arraycopy(sumAlgorithm.getBytes(), 0, sumTmp, 0, installationId.length());
    sumTmp[sumTmp.length - 1] = '1';
    m.update(sumTmp);
    String present = toHexString(m.digest());
    // Both sides are uppercased, so a license entered in lowercase hex still matches.
    if (present.toUpperCase().equals(license.toUpperCase())) {
      result.access = 1;
      result.validated = true;
      return result;
    }

    // Get sum for access level 2.
    m.reset();
    sumTmp[sumTmp.length - 1] = '2';
    m.update(sumTmp);
    present = toHexString(m.digest());
    if (present.toUpperCase().equals(license.toUpperCase())) {
      result.access = 2;
      result.validated = true;
      return result;
    }

    // Get sum for access level 3.
    m.reset();
    sumTmp[sumTmp.length - 1] = '3';
    m.update(sumTmp);
    present = toHexString(m.digest());
    if (present.toUpperCase().equals(license.toUpperCase())) {
      result.access = 3;
      result.validated = true;
      return result;
    }

    // Get sum for access level 0.
    m.reset();
    // Level 0 is tried last, so when several digests could match, the higher levels above win.
    sumTmp[sumTmp.length - 1] = '0';
    m.update(sumTmp);
    present = LicenseUtils.toHexString(m.digest());
    if (present.toUpperCase().equals(license.toUpperCase())){
      result.access = 0;
      result.validated = true;
      return result;
    }

    // No level matched, so the result is the same failure value as for null input.
    result.access = -1;
    result.validated = false;
    return result;
  }

  /** Builds a device UUID from the Android ID and, if permitted, the telephony device ID.
   * @return the device UUID as a string. */
  public static String getDeviceId2(Context context) {
    // Concatenating with "" turns a null Android ID into the text "null", so hashCode is never
    // called on null.
    String androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(),
        android.provider.Settings.Secure.ANDROID_ID);
    // Without the permission this literal stays, and the UUID then varies only with the Android
    // ID.
    String deviceUniqueIdentifier = "null";
    if (PermissionUtil.hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
      TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      deviceUniqueIdentifier = "" + tm.getDeviceId();
    }
    // Each 32-bit hashCode is widened to a long and fills one half of the UUID, so the same inputs
    // always give the same string.
    UUID deviceUuid = new UUID(deviceUniqueIdentifier.hashCode(),
  		  androidId.hashCode());
    return deviceUuid.toString();
  }

  /** Perform a MD5 digest and returns a hexadecimal string representation. */
  public static String md5Hex(String toFingerprint) {
    String result = null;
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      // The digest is taken over the UTF-8 bytes. The 16-byte result becomes 32 lowercase hex
      // characters.
      byte[] array = md.digest(toFingerprint.getBytes("UTF-8"));
      result = "";
      for (byte b : array) {
        // %02x prints a byte as its unsigned two-digit value, for example -1 as "ff" and 10 as
        // "0a".
        result += String.format("%02x", b);
      }
    } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
      // Ignore, return null.
    }
    // Null only when MD5 or UTF-8 is unavailable.
    return result;
  }

  /** Converts a byte array into an uppercase hexadecimal string. */
  public static String toHexString(byte[] data) {
    String result = "";
    for (byte b : data) {
      // Two uppercase digits per byte, so a 20-byte SHA-1 digest becomes the 40-character form
      // compared in validateLicense.
      result += String.format("%02X", b);
    }

    return result;
  }
}
