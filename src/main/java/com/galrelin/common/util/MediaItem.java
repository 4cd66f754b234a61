/*
 * Snapshot of one media-store row for a picture or a video, read by fixed column position. The
 * positions follow the projection arrays in MediaStoreHelper, so reordering either side shifts
 * every field.
 */
package com.galrelin.common.util;

import android.database.Cursor;

/** Class to hold only interesting Android picture and video information. */
public class MediaItem {
    /** Media store ID. */
    public int mediaId;
    /** Media type: 0 for pictures, 1 for videos. */
    public int mediaType;

    /** Timestamp in milliseconds. */
    public long dateAdded;
    /** Date taken, as stored by the media store. */
    public long dateTaken;
    /** Latitude in degrees. */
    public float latitude;
    /** Longitude in degrees. */
    public float longitude;

    /** File size in bytes. */
    public int fileSize;
    /** Width in pixels. */
    public int width;
    /** Height in pixels. */
    public int height;

    /** File path. */
    public String path;

    /** Video duration in seconds. Zero for pictures. */
    public int duration;

    /** Fill in fields with data from a database row. */
    public MediaItem(Cursor cursor, int type) {
      // Column 0 is the ID. Column 1, the bucket name, is not read.
      mediaId = cursor.getInt(0);
      mediaType = type;

      // Column 2 holds seconds, and multiplying by 1000 gives milliseconds: 60 becomes 60000.
      dateAdded = 1000 * cursor.getLong(2);
      // Column 8 is stored as read, with no unit conversion, unlike dateAdded.
      dateTaken = cursor.getLong(8);

      latitude = cursor.getFloat(3);
      longitude = cursor.getFloat(4);

      fileSize = cursor.getInt(5);
      width = cursor.getInt(6);
      height = cursor.getInt(7);

      path = cursor.getString(9);

      // Only video rows have a duration column.
      if (type == 1) {
        // Converts milliseconds to whole seconds by truncation: 90500 becomes 90.
        duration = (int) (cursor.getLong(10) / 1000);
      } else {
        duration = 0;
      }
    }
  }
