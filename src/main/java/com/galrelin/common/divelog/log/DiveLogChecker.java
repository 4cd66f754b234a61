/*
 * Decides whether a dive log header can supply a kind of data: a missing or modified header never
 * can, and Profile is also refused for log types 0, 1 and 4.
 */
package com.galrelin.common.divelog.log;

public class DiveLogChecker {
  public enum LogKind {
    Profile,
    UserData
  }

  public static boolean isValidFor(DiveLogHeader header, LogKind what) {
    if (header == null || header.isModified())
      return false;

    switch (what) {
      case Profile:
        switch (header.getLogType()) {
          case 0:
          case 1:
          case 4:
            return false;
        }

        break;

      case UserData:
        break;
    }

    return true;
  }
}
