// Stand-in for the YouTube Android Player API, which no package registry serves: a view that
// shows a video's thumbnail. Here it hands its loader over at once; see YouTubeThumbnailLoader.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class YouTubeThumbnailView extends ImageView {

    public interface OnInitializedListener {
        void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

        void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result);
    }

    public YouTubeThumbnailView(Context context) {
        super(context);
    }

    public YouTubeThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(String developerKey, OnInitializedListener listener) {
        // The key is ignored and success is reported synchronously, though the real view can fail
        // through onInitializationFailure.
        listener.onInitializationSuccess(this, new YouTubeThumbnailLoader(this));
    }
}
