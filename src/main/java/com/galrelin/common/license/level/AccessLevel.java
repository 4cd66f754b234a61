/*
 * Names the user access levels and maps them to and from the integers held in license records.
 * toInt and fromInt are inverses over -2 to 3. The values 0 to 3 match the levels validateLicense
 * can grant, and -1 matches its failure value. toString shows Full as "Advanced".
 */
package com.galrelin.common.license.level;

/** Possible access levels for a user. */
public enum AccessLevel {
  None,
  Expired,
  Basic,
  Full,
  Nitrox,
  Tech;

  /** Returns a numeric access level. */
  public static int toInt(AccessLevel access) {
    switch (access) {
      case Expired:
        return -2;
      case None:
        return -1;
      case Basic:
        return 0;
      case Full:
        return 1;
      case Nitrox:
        return 2;
      case Tech:
        return 3;
    }

    // Every constant returns inside the switch; this line only satisfies the compiler.
    return -1;
  }

  /** Converts a value between -2 and 3 to an access level. Any other value means None. */
  public static AccessLevel fromInt(int accessLevel) {
    switch (accessLevel) {
      case -2:
        return Expired;
      case -1:
        return None;
      case 0:
        return Basic;
      case 1:
        return Full;
      case 2:
        return Nitrox;
      case 3:
        return Tech;
    }

    // Out-of-range values, such as 7 or -3, fall back to None.
    return None;
  }

  @Override
  public String toString() {
    // Only display text changes; name() and valueOf still use "Full".
    if (this.equals(Full)) {
      return "Advanced";
    }
    return super.toString();
  }
}
