/*
 * Plain holder for the result of a license check: a validated flag, an integer access level and an
 * expiration value, all public so that subclasses and LicenseCache copy them directly.
 */
package com.galrelin.common.license;

/** Information contained into a purchase record. */
public class LicenseInfo {
  /** Notify that this record has been checked. */
  public boolean validated;
  /** Access level. */
  public int access;
  /** Expiration time. */
  public long expiration;

  /** Instantiate a record with access level not yet set and not validated. */
  public LicenseInfo() {
    // Neither constructor assigns expiration, so it stays 0 until a caller sets it.
    validated = false;
    access = 0;
  }

  /** Instantiate a record with known validation status and access level 0 or 1 depending
   * on record being validated. */
  public LicenseInfo(boolean v) {
    // Only 0 or 1 is set here; validateLicense overwrites access when it needs 2, 3 or -1.
    validated = v;
    if (validated) {
      access = 1;
    } else {
      access = 0;
    }
  }
}
