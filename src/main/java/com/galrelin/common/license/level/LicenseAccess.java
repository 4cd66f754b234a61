/*
 * Adds to LicenseInfo a way to read its integer access as an AccessLevel; LicenseCache builds one
 * from a stored record through the copy constructor.
 */
package com.galrelin.common.license.level;

import com.galrelin.common.license.LicenseInfo;

/** Extends a license record with information about internal access levels. */
public class LicenseAccess extends LicenseInfo {
  /** Create a license where validation hasn't been run yet and access level is not set. */
  public LicenseAccess() {
    super();
  }

  /** Initialize a license as a copy of the given record. */
  public LicenseAccess(LicenseInfo record) {
    // The implicit super() sets the defaults first, then all three fields are overwritten from
    // record.
    access = record.access;
    expiration = record.expiration;
    validated = record.validated;
  }

  /** Initialize a license with the given validation status. */
  public LicenseAccess(boolean validation) {
    super(validation);
  }

  public AccessLevel getLevel() {
    // For example, access 1 gives Full, -1 gives None, and an unknown value such as 5 also gives
    // None.
    return AccessLevel.fromInt(access);
  }
}
