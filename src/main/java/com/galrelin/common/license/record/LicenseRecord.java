/*
 * A LicenseInfo subtype with no added behavior, which LicenseCache stores under its Dcc key and
 * rebuilds through the copy constructor.
 */
package com.galrelin.common.license.record;

import com.galrelin.common.license.LicenseInfo;

/** License record cached under the Dcc key. */
public class LicenseRecord extends LicenseInfo {
  /** Build an empty unchecked record. */
  public LicenseRecord() {
    super();
  }

  /** Build as a copy of the given record. */
  public LicenseRecord(LicenseInfo record) {
    // The implicit super() runs first, then every field is taken from record.
    access = record.access;
    expiration = record.expiration;
    validated = record.validated;
  }
}
