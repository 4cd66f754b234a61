/*
 * Keeps a license key and two records derived from it in static fields, and mirrors them into the
 * default shared preferences. loadCache reads the stored key and checks it against an installation
 * ID with LicenseUtils.validateLicense; only when that passes does it rebuild the two records from
 * their stored JSON. saveCache checks a new key before it replaces anything in memory or on disk,
 * and clearCache wipes both. Each record is stored as JSON with an MD5 fingerprint over its fields
 * plus the key, so toStore and fromStore must agree on field names and insertion order. All state
 * is static and shared by every caller.
 */
package com.galrelin.common.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galrelin.common.license.level.LicenseAccess;
import com.galrelin.common.license.record.LicenseRecord;

import org.json.JSONException;
import org.json.JSONObject;

/** Hold earlier validated licenses in memory and in shared preferences. */
public class LicenseCache {
  /**
   * The key last accepted by loadCache or saveCache. It also salts each record's fingerprint, so a
   * record written under one key fails the check under another.
   */
  private static String licenseKey;
  /**
   * In-memory copies of the records stored under KEY_CACHE_DCC and KEY_CACHE_DP. Each is null when
   * absent, when the key did not validate, or after clearCache.
   */
  private static LicenseRecord dccLicense;
  private static LicenseAccess divePalLicense;
  /**
   * Set to true at the end of every loadCache call; saveCache and clearCache leave it unchanged.
   */
  private static boolean loaded = false;

  /**
   * Preference key for the raw license key; the two record keys are built by adding a suffix to
   * it.
   */
  private static final String KEY_CACHE = "com.galrelin.common.security.LicenseCache";
  private static final String KEY_CACHE_DCC = KEY_CACHE + ".Dcc";
  private static final String KEY_CACHE_DP = KEY_CACHE + ".DivePal";


  /** Loads cached licenses from the user Shared preferences. They are only
   * loaded if the stored key validates against the installation ID passed
   * in. */
  public static void loadCache(Context context, String installationId) {
    Log.d("LicenseCache", "load");
    // Both records are reset first, so a missing or failing key cannot leave records from an
    // earlier load in place.
    dccLicense = null;
    divePalLicense = null;
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    licenseKey = sp.getString(KEY_CACHE, null);
    // Starts unvalidated, so a missing stored key or a null installation ID skips all record
    // loading below.
    LicenseInfo key = new LicenseInfo(false);
    if (licenseKey != null && installationId != null) {
      key = LicenseUtils.validateLicense(installationId, licenseKey);
    }

    // Records are read only under a key that matches this installation. For example, a key saved
    // for another installation ID yields access -1, and both records stay null.
    if (key.validated) {
      String dpSerialized = sp.getString(KEY_CACHE_DP, null);
      String dcSerialized = sp.getString(KEY_CACHE_DCC, null);

      if (dpSerialized != null) {
        divePalLicense = new LicenseAccess(fromStore(dpSerialized, licenseKey));
      }
      if (dcSerialized != null) {
        dccLicense = new LicenseRecord(fromStore(dcSerialized, licenseKey));
      }
    }

    loaded = true;
  }

  /** Handle a new License key or modify
   * existing ones. */
  public static void saveCache(Context context, String key,
      String installationId, LicenseAccess divePal, LicenseRecord dcc) {
    Log.d("LicenseCache", "setCache");
    // Validation runs before any field changes, so an invalid key leaves memory and preferences
    // exactly as they were.
    LicenseInfo keyResult = LicenseUtils.validateLicense(installationId, key);
    if (keyResult.validated) {
      licenseKey = key;
      dccLicense = dcc;
      divePalLicense = divePal;

      // Write this to disk.
      String dpSerialized = null;
      // A null record keeps its serialized value null. Writing null for a preference key removes
      // that entry, so a later loadCache skips it.
      String dcSerialized = null;
      if (null != divePalLicense) {
        dpSerialized = toStore(divePalLicense, licenseKey);
      }

      if (null != dccLicense) {
        dcSerialized = toStore(dccLicense, licenseKey);
      }

      // The three values go through one editor, and commit writes them synchronously, so the key
      // and its records are stored together.
      PreferenceManager.getDefaultSharedPreferences(context).edit().
          putString(KEY_CACHE, key).putString(KEY_CACHE_DCC, dcSerialized)
          .putString(KEY_CACHE_DP, dpSerialized).commit();
    }
  }

  /** Resets any previously stored key. */
  public static void clearCache(Context context) {
    Log.d("LicenseCache", "clearCache");
    licenseKey = null;
    dccLicense = null;
    divePalLicense = null;

    // Null values remove the entries, so the next loadCache finds no key and loads no records;
    // loaded is not reset here.
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString(KEY_CACHE, null).putString(KEY_CACHE_DCC, null)
        .putString(KEY_CACHE_DP, null).commit();
  }

  /** De-serializes data held in shared preferences into a LicenseInfo object.
   * Note that if the stored data has been modified by the user, this method will return null. */
  private static LicenseInfo fromStore(String data, String key) {
    LicenseInfo result = null;
    Log.d("LicenseCache", "convertFromStore");

    // Read components from JSON.
    try {
      JSONObject json = new JSONObject(data);
      boolean validated = json.getBoolean("validated");
      long expiration = json.getLong("expiration");
      int access = json.getInt("access");
      String digest = json.getString("fingerprint");

      // Make sure the data hasn't been modified by creating
      // a similar JSON object.
      JSONObject comparison = new JSONObject();
      comparison.put("access", access);
      comparison.put("expiration", expiration);
      comparison.put("validated", validated);
      // Calculate and compare the MD5 as a sanity check.
      String checksum = LicenseUtils.md5Hex(comparison.toString() + ":" + key);
      if (checksum == null || !checksum.equals(digest)) {
        return null;
      }

      // The record is rebuilt from the parsed values, not from the constructor's default access,
      // so a stored access of 3 stays 3.
      result = new LicenseInfo(validated);
      result.expiration = expiration;
      result.access = access;

    } catch (JSONException e) {
      // Ignore, return null record.
    }

    // Also null when a field is missing or has the wrong type, since the JSON getters then throw
    // JSONException.
    return result;
  }

  /** Serializes a LicenseInfo into a single string for storage on disk. */
  private static String toStore(LicenseInfo record, String key) {
    Log.d("LicenseCache", "convertToStore");
    JSONObject json = new JSONObject();
    String result = null;

    try {
      json.put("access", record.access);
      json.put("expiration", record.expiration);
      json.put("validated", record.validated);
      // Calculate the MD5 sum as a sanity check.
      json.put("fingerprint", LicenseUtils.md5Hex(json.toString() + ":" + key));
      result = json.toString();
    } catch (JSONException e) {
      // Ignore, return null.
    }

    // Null if any put failed.
    return result;
  }
}
