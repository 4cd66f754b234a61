/*
 * Photo URI paired with a depth, a time in seconds and an index.
 */
package com.galrelin.common.divelog.widgets;

import android.net.Uri;

public class PhotoEntry
{
    public Uri uri;
    public float depth;
    public float seconds;
    public int index;
}
