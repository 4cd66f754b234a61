// Stand-in for the YouTube Android Player API, which no package registry serves: the standalone
// player is the YouTube app's activity, reached by an intent. No YouTube app runs here.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;

public final class YouTubeStandalonePlayer {
    static final String ACTION = "com.google.android.youtube.api.StandalonePlayerActivity.START";
    static final String EXTRA_RESULT = "initialization_result";

    private YouTubeStandalonePlayer() {
    }

    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId,
            int timeMillis, boolean autoplay, boolean lightboxMode) {
        // The activity is not used here.
        return new Intent(ACTION).setPackage("com.google.android.youtube")
                .putExtra("developer_key", developerKey).putExtra("video_id", videoId)
                .putExtra("start_time_millis", timeMillis).putExtra("autoplay", autoplay)
                .putExtra("lightbox_mode", lightboxMode);
    }

    /** The player's result: the one it put in the intent, or UNKNOWN_ERROR without one. */
    public static YouTubeInitializationResult getReturnedInitializationResult(Intent intent) {
        String name = intent == null ? null : intent.getStringExtra(EXTRA_RESULT);
        return name == null ? YouTubeInitializationResult.UNKNOWN_ERROR
                : YouTubeInitializationResult.valueOf(name);
    }
}
