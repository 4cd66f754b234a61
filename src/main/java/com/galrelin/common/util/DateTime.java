/*
 * Wraps a Calendar fixed to GMT and converts between it and Calendar, Date, epoch milliseconds and
 * formatted text. The constructors from a Calendar or from field values copy wall-clock fields
 * into the GMT calendar without shifting them. The long and Date constructors keep the instant
 * instead. Every formatter made here is set to GMT, so printed text shows the stored fields
 * unchanged. Most constructors chain through this(), which first loads the current local time, and
 * then overwrite the fields they set.
 */
package com.galrelin.common.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Handles interactions between Date, Time and Calendar. All fields are held
 * in a calendar with GMT time zone.
 */
public class DateTime implements Comparable {
  /** Valid date start time zone. */
  public static final TimeZone GMT = TimeZone.getTimeZone("GMT");

  /**
   * Instantiate a DateTime object initialized with the current local time
   * fields.
   */
  public DateTime() {
    // The local Calendar's wall-clock fields are copied into the GMT calendar. So at 14:30 in
    // UTC+2 the result reads 14:30 GMT, two hours after the actual instant.
    this(Calendar.getInstance());
  }

  /**
   * Create a DateTime object based on the results of a previous query to a
   * Java Calendar object.
   * This will lose any timezone-related data. DateTimes have a constant GMT
   * timezone.
   * @param initial date time to translate into a DateTime.
   */
  public DateTime(Calendar initial) {
    // Only year through second are copied here, and milliseconds on the next line; the zone of
    // initial is dropped.
    this.calendar.set(initial.get(Calendar.YEAR), initial.get(Calendar.MONTH),
        initial.get(Calendar.DAY_OF_MONTH), initial.get(Calendar.HOUR_OF_DAY),
        initial.get(Calendar.MINUTE), initial.get(Calendar.SECOND));
    this.calendar.set(Calendar.MILLISECOND, initial.get(Calendar.MILLISECOND));
  }

  /**
   * Create a DateTime object based on the results of a previous query to a
   * Java Date object.
   * The date's time zone offset is added to the resulting time.
   * @param date an instance of a Date object to copy to a new DateTime.
   */
  @SuppressWarnings("deprecation")
  public DateTime(Date date) {
    this(date.getYear() + 1900, date.getMonth(), date.getDate(),
        date.getHours(), date.getMinutes(), date.getSeconds());
    // Date's getters return local fields, and getTimezoneOffset gives the minutes to add to local
    // time to reach UTC, for example -120 in UTC+2. So 14:30 local becomes 12:30 GMT, the same
    // instant.
    this.calendar.add(Calendar.MINUTE, date.getTimezoneOffset());
  }

  /**
   * Initialize a DateTime based on a millisecond timestamp.
   * @param milliseconds equivalent to a Date.getTime() result, or created using
   * java.lang.System.
   */
  public DateTime(long milliseconds) {
    this();
    // setTimeInMillis replaces every field that this() filled in, so the result is the given
    // instant read in GMT.
    this.calendar.setTimeInMillis(milliseconds);
  }

  /**
   * Create a DateTime instance from a text representation of it.
   * @param time the text representation of the date and time.
   * @param format the way it is represented in the string, basically a valid
   * toPattern() format.
   * @exception ParseException if format does not match provided time.
   */
  public DateTime(String time, String format) throws ParseException {
    // The GMT parser yields the instant the text names in GMT, and the Date constructor keeps that
    // instant. So "12:00" parsed with "HH:mm" gives an hour field of 12.
    this(createFormat(format).parse(time));
  }

  /**
   * Initialize a datetime to the provided UTC 00:00:00 time on provided date.
   * @param year is the 4-digit year to set as year() output.
   * @param month is month index (Calendar.JANUARY, Calendar.FEBRUARY, etc.).
   * @param day is the day to set as day() output.
   */
  public DateTime(int year, int month, int day) {
    // month is zero-based, as in Calendar, so 0 means January.
    this(year, month, day, 0, 0, 0);
  }

  /**
   * Initialize a datetime to the provided time on provided date.
   * @param year is the 4-digit year to set as year() output.
   * @param month is month index (Calendar.JANUARY, Calendar.FEBRUARY, etc.).
   * @param day is the day to set as day() output.
   * @param hours is the hour of day to set as hours() output.
   * @param minutes is the minute to set as minutes() output.
   */
  public DateTime(int year, int month, int day, int hours, int minutes) {
    this(year, month, day, hours, minutes, 0);
  }

  /**
   * Initialize a datetime to the provided time on provided date.
   * @param year is the 4-digit year to set as year() output.
   * @param month is month index (Calendar.JANUARY, Calendar.FEBRUARY, etc.).
   * @param day is the day to set as day() output.
   * @param hours is the hour of day to set as hours() output.
   * @param minutes is the minute to set as minutes() output.
   * @param seconds is the second to set as seconds() output.
   */
  public DateTime(int year, int month, int day, int hours, int minutes, int seconds) {
    this(year, month, day, hours, minutes, seconds, 0);
  }

  /**
   * Initialize a datetime to the provided time on provided date.
   * @param year is the 4-digit year to set as year() output.
   * @param month is month index (Calendar.JANUARY, Calendar.FEBRUARY, etc.).
   * @param day is the day to set as day() output.
   * @param hours is the hour of day to set as hours() output.
   * @param minutes is the minute to set as minutes() output.
   * @param seconds is the second to set as seconds() output.
   * @param millisec is the millisecond to set to output.
   */
  public DateTime(int year, int month, int day, int hours, int minutes, int seconds, int millisec) {
    // this() pre-fills the current time, but every field is then overwritten, milliseconds
    // included. Calendar is lenient by default, so out-of-range values roll over: day 32 of
    // January becomes February 1.
    this();
    this.calendar.set(year, month, day, hours, minutes, seconds);
    this.calendar.set(Calendar.MILLISECOND, millisec);
  }

  /**
   * Returns the millisecond value of a new DateTime.
   */
  public static long now() {
    // DateTime() stores local wall-clock fields as GMT, so this differs from
    // System.currentTimeMillis() by the zone offset, for example two hours ahead in UTC+2.
    return new DateTime().toMillis();
  }

  /**
   * Returns a DateFormat with medium representation as returned by
   * getMediumDateFormat and TimeZone fixed to GMT.
   * @param context a possibly idle context.
   * return a SimpleDateFormat with time zone GMT and medium representation.
   */
  public static java.text.SimpleDateFormat getMediumFormat(Context context) {
    SimpleDateFormat localized = (SimpleDateFormat) DateFormat.getMediumDateFormat(context);
    // GMT formatting prints the stored calendar fields without any shift.
    localized.setTimeZone(GMT);

    return localized;
  }

  /**
   * Returns a date format with GMT timezone and given extended pattern.
   * @param representation is a string conforming to SimpleDateFormat.toPattern().
   * @return a SimpleDateFormat with given pattern and time zone fixed to GMT.
   */
  public static java.text.SimpleDateFormat createFormat(String representation) {
    SimpleDateFormat parser = new SimpleDateFormat(representation);
    parser.setTimeZone(GMT);
    return parser;
  }

  /**
   * Copies the given date format and sets it on the GMT timezone.
   * @param baseFormat SimpleDateFormat to copy.
   * @return a copy of base format with GMT timezone.
   */
  public static java.text.SimpleDateFormat copyFormat(java.text.SimpleDateFormat baseFormat) {
    // Cloning leaves the time zone of baseFormat itself untouched.
    SimpleDateFormat parser = (SimpleDateFormat) baseFormat.clone();
    parser.setTimeZone(GMT);
    return parser;
  }

  /**
   * Returns a property (minute, hour, day, month...) held by this instance.
   * @param calendarField is either Calendar.MILLISECOND, Calendar.SECOND,
   * Calendar.MINUTE, Calendar.HOUR, Calendar.DATE, Calendar.MONTH
   * or Calendar.YEAR.
   */
  public int getField(int calendarField) {
    // Fields are read in GMT, so HOUR_OF_DAY returns the stored hour, not the local one.
    return calendar.get(calendarField);
  }

  /**
   * Compares this DateTime with another one.
   *
   * @param other is the target time and date to compare with.
   * @return a Calendar#compareTo compatible result, i.e. < 0 if this object
   * date and time occur before the other one.
   * @return 0 if date and time are the same.
   * @return > 0 if the other instance occur before this one.
   */
  public int compareWith(DateTime other) {
    // Calendar.compareTo compares epoch milliseconds, so only the instant matters.
    return calendar.compareTo(other.getCalendar());
  }

  /**
   * Set a field, such as day of month, month, year, etc.
   * @param calendarField is one of Calendar.MILLISECOND, Calendar.SECOND,
   * Calendar.MINUTE, Calendar.HOUR, Calendar.DATE, Calendar.MONTH or Calendar.YEAR.
   * @param value is the new value of the specified field.
   */
  public void setField(int calendarField, int value) {
    // Out-of-range values roll over into the next field because the calendar is lenient.
    calendar.set(calendarField, value);
  }

  /**
   * Outputs the date according to the given string representation.
   * When a specific format is heavily used, you should consider caching
   * the format and call formatWithFormat() instead.
   * @param representation is a string conforming to
   * SimpleDateFormat.toPattern().
   * @return String representation of this DateTime object.
   */
  public String formatWith(String representation) {
    // A new parser is built on every call, which is why callers that format often should use
    // formatWithFormat.
    java.text.SimpleDateFormat localizedFormat = DateTime.createFormat(representation);

    return localizedFormat.format(this.toDate());
  }

  /**
   * Outputs the date according to the given format.
   * Consider caching your format instance in an accessible object when
   * it is used several times.
   * @param baseFormat is a SimpleDateFormat.
   * @return String representation of this DateTime object.
   */
  public String formatWithFormat(java.text.SimpleDateFormat baseFormat) {
    // Cloning keeps the caller's format and its zone as they were.
    SimpleDateFormat localizedFormat = (SimpleDateFormat) baseFormat.clone();
    localizedFormat.setTimeZone(DateTime.GMT);

    return localizedFormat.format(this.toDate());
  }

  /** Getter that exposes the underlying Calendar. */
  public Calendar getCalendar() {
    // Returns the live instance, so changes made through it alter this DateTime.
    return calendar;
  }


  /** Add some time to a calendar field. */
  public void addToField(int calendarField, int amount) {
    calendar.add(calendarField, amount);
  }

  /**
   * Returns an equivalent java.util.Date.
   */
  public Date toDate() {
    return calendar.getTime();
  }

  /**
   * Converts this date to the epoch time's milliseconds.
   * See DateTime#now().
   */
  public long toMillis() {
    return calendar.getTimeInMillis();
  }

  /**
   * Compares this DateTime with another one, see `compareWith`.
   * @param other is the date to compare this one to.
   * @return an idiomatic comparison result (< 0, 0, > 0).
   */
  @Override
  public int compareTo(Object other) {
    // Passing anything other than a DateTime throws ClassCastException.
    return this.compareWith((DateTime) other);
  }

  /** Holds the intrinsic time representation. */
  private Calendar calendar = Calendar.getInstance(GMT);
}
