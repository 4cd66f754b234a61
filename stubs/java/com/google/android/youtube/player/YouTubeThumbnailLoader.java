// Stand-in for the YouTube Android Player API, which no package registry serves. No YouTube
// service is reachable here: a video's thumbnail is a plain grey placeholder, shown (and the
// listener told) on a later pass of the view's message queue, as a fetched thumbnail would be.
package com.google.android.youtube.player;

import android.graphics.Color;

public class YouTubeThumbnailLoader {

    public enum ErrorReason { UNKNOWN, INTERNAL_ERROR, NETWORK_ERROR, NOT_PLAYABLE, LOADING }

    public interface OnThumbnailLoadedListener {
        void onThumbnailLoaded(YouTubeThumbnailView view, String videoId);

        void onThumbnailError(YouTubeThumbnailView view, ErrorReason reason);
    }

    private final YouTubeThumbnailView view;
    private OnThumbnailLoadedListener listener;
    private boolean released;

    YouTubeThumbnailLoader(YouTubeThumbnailView view) {
        this.view = view;
    }

    public void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener) {
        this.listener = listener;
    }

    public void setVideo(final String videoId) {
        if (released) {
            throw new IllegalStateException("released");
        }
        view.post(new Runnable() {
            @Override
            public void run() {
                // A dark grey fill is shown and success is always reported, where the real loader
                // fetches the image and may call onThumbnailError.
                view.setImageDrawable(null);
                view.setBackgroundColor(Color.DKGRAY);
                if (listener != null && !released) {
                    listener.onThumbnailLoaded(view, videoId);
                }
            }
        });
    }

    public void release() {
        released = true;
    }
}
