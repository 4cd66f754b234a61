/*
 * Typed readers over the default shared preferences, for subclasses that supply the keys and
 * defaults. Each call fetches the default preferences for the given context and returns the stored
 * value, or the default when the key is absent.
 */
package com.galrelin.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/** Base preference loading helper. This class does not contain actual preference
 * keys or defaults. Extend it to get the preferences you want. */
public class PreferenceHelper {
  /** Returns a float value shared preference. */
  protected static float getFloatPref(Context layoutContext, String settingsKey,
      float defaultValue) {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(layoutContext);
    // A value stored under this key with another type makes SharedPreferences throw
    // ClassCastException.
    float value = sp.getFloat(settingsKey, defaultValue);
    return value;
  }

  /** Returns an int value shared preference. */
  protected static int getIntPref(Context layoutContext, String settingsKey, int defaultValue) {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(layoutContext);
    int value = sp.getInt(settingsKey, defaultValue);
    return value;
  }

  /** Returns a String value shared preference. */
  protected static String getStringPref(Context layoutContext, String settingsKey,
      String defaultValue) {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(layoutContext);
    String value = sp.getString(settingsKey, defaultValue);
    return value;
  }

  /** Returns a list of Strings as multiselect preference values. */
  protected static Set<String> getStringSetPref(Context layoutContext, String settingsKey,
      String[] defaultValues) {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(layoutContext);
    Set<String> retour = null;
    if (defaultValues != null) {
      // Defaults are copied into a HashSet, so duplicate entries collapse to one.
      Set<String> defauts = new HashSet<String>();
      for (String s : defaultValues) {
        defauts.add(s);
      }
      retour = sp.getStringSet(settingsKey, defauts);
    } else {
      // With null defaults, an absent key gives null rather than an empty set.
      retour = sp.getStringSet(settingsKey, null);
    }
    return retour;
  }

  /** Returns a boolean preference. */
  protected static boolean getBooleanPref(Context layoutContext, String settingsKey,
      boolean defaultValue) {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(layoutContext);
    boolean value = sp.getBoolean(settingsKey, defaultValue);
    return value;
  }
}
