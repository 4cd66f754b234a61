/*
 * Looks up pictures and videos in the Android media store and turns rows into MediaItem objects or
 * micro thumbnails. queryByUri derives a media type and an ID from a content URI and passes them
 * to queryById. queryById runs the matching query, scans the cursor for that ID and builds a
 * MediaItem from the row. Media type is 0 for pictures and 1 for videos throughout, and any other
 * value yields null.
 */
package com.galrelin.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Helper for loading information from files designated by
 * Android media store.
 */
public class MediaStoreHelper {
  /** Data fields for pictures. */
  private static final String[] IMAGE_PROJECTION = new String[] {
    MediaStore.Images.Media._ID,
    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
    MediaStore.Images.ImageColumns.DATE_ADDED,
    MediaStore.Images.Media.LATITUDE,
    MediaStore.Images.Media.LONGITUDE,
    MediaStore.Images.ImageColumns.SIZE,
    MediaStore.Images.ImageColumns.WIDTH,
    MediaStore.Images.ImageColumns.HEIGHT,
    MediaStore.Images.ImageColumns.DATE_TAKEN,
    MediaStore.Images.Media.DATA,
  };

  /** Data fields for videos. Basically picture SDK fields + video duration. */
  private static final String[] VIDEO_PROJECTION = new String[] {
    MediaStore.Video.Media._ID,
    MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
    MediaStore.Video.VideoColumns.DATE_ADDED,
    MediaStore.Video.Media.LATITUDE,
    MediaStore.Video.Media.LONGITUDE,
    MediaStore.Video.VideoColumns.SIZE,
    MediaStore.Video.VideoColumns.WIDTH,
    MediaStore.Video.VideoColumns.HEIGHT,
    MediaStore.Video.VideoColumns.DATE_TAKEN,
    MediaStore.Video.Media.DATA,
    MediaStore.Video.VideoColumns.DURATION
  };

  /**
   * Returns a generic thumbnail for media item. The file should exist on disk.
   */
  public static Bitmap loadThumbnail(Context context, MediaItem mediaItem) {
    Bitmap bitmap = null;
    ContentResolver resolver = context.getContentResolver();
    // Any type other than 0 or 1 returns a null bitmap.
    if (mediaItem.mediaType == 0) {
      bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, mediaItem.mediaId,
          MediaStore.Images.Thumbnails.MICRO_KIND, null);
    } else if (mediaItem.mediaType== 1) {
      bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver, mediaItem.mediaId,
          MediaStore.Video.Thumbnails.MICRO_KIND, null);
    }

    return bitmap;
  }

  /**
   * Returns a query item in Android device storage.
   */
  public static MediaItem queryById(Context context, int mediaId, int mediaType) {
    MediaItem selectedItem = null;
    Cursor cursor = null;
    // Pictures are filtered by ID in the selection, while videos are fetched with no selection and
    // filtered in the loop below. Any other type leaves the cursor null.
    switch (mediaType) {
      case 0: // Pictures.
        // TODO update to use ContentProvider#query.
        @SuppressWarnings("deprecation")
        Cursor pictureCursor = MediaStore.Images.Media.query(context.getContentResolver(),
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            IMAGE_PROJECTION,
            MediaStore.MediaColumns._ID + " = " + mediaId,
            null,
            null);
        cursor = pictureCursor;
        break;
      case 1: // Videos.
        // TODO update to use ContentProvider#query.
        @SuppressWarnings("deprecation")
      
        Cursor videoCursor = MediaStore.Video.query(context.getContentResolver(),
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            VIDEO_PROJECTION);
        cursor = videoCursor;
        break;
    }

    // Search the rows for the requested ID, since the video query has no selection.
    if ((cursor == null) || !cursor.moveToFirst()) {
      if (cursor != null) {
        cursor.close();
      }
      return selectedItem;
    }

    do {
      // Compares column 0 with the requested ID. The first match builds the item and closes the
      // cursor before returning.
      if (cursor.getInt(0) == mediaId) {
        selectedItem = new MediaItem(cursor, mediaType);
        cursor.close();
        return selectedItem;
      }
    } while(cursor.moveToNext());

    // No row matched, so the cursor is closed and null is returned.
    cursor.close();

    return selectedItem;
  }

  /** Returns a media item described by the file URI.
   * This uses a media store query just like the previous method, so don't expect this
   * to be particularly fast.
   *
   * @param mediaUri is something like content://media/external/images/media/5127.
   */
  public static MediaItem queryByUri(Context context, Uri mediaUri) {
    String stringUri = mediaUri.toString();

    // Guess if it's video or picture.
    int mediaType = -1;
    // "images" is checked before "video", so a URI containing both counts as a picture.
    if (stringUri.contains("images")) {
      mediaType = 0;
    } else if (stringUri.contains("video")) {
      mediaType = 1;
    }

    // Get file ID.
    int slashOffset = stringUri.lastIndexOf('/') + 1;
    int mediaId = -1;
    MediaItem result = null;
    try {
      mediaId = Integer.parseInt(stringUri.substring(slashOffset));
      // Type -1 still reaches queryById, which returns null for it.
      result = queryById(context, mediaId, mediaType);
    } catch (NumberFormatException nfe) {
      // Forward a null MediaItem.
    }

    return result;
  }
}
