/*
 * Checks that decoding a photo for an ImageView that was never laid out ends once its thread is
 * interrupted.
 */
package com.galrelin.common.ui;

import android.net.Uri;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class UriBitmapTaskTest {

    @Test
    public void aPhotoTaskForAViewNeverLaidOutStopsWhenInterrupted() throws Exception {
        final UriBitmapTask task = new UriBitmapTask(new ImageView(RuntimeEnvironment.getApplication()),
                RuntimeEnvironment.getApplication().getContentResolver());
        Thread background = new Thread(() -> task.decodeBitmap(Uri.parse("content://photos/1")));
        background.setDaemon(true);
        background.start();
        // The interrupt follows start at once, and the join waits at most two seconds. The daemon
        // flag keeps a stuck thread from holding the JVM open.
        background.interrupt();
        background.join(2000);
        assertFalse(background.isAlive());
    }
}
