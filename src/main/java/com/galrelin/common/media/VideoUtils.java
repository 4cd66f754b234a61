package com.galrelin.common.media;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;

/**
 * Utility providers for working with embedded video content.
 */
public class VideoUtils {
    /**
     * Known video sources
     */
    public enum VideoSource {
        Unknown,
        Youtube,
        Vzaar
    }

    /**
     * Detect if the url is for a known video source
     *
     * @param url The video's url
     * @return The type of play or VideoSource.Unknown
     */
    public static VideoSource detectSource(String url) {
        // Use the domain of the url to infer the type of player
        if (url.indexOf("youtube.com") >= 0) {
            return VideoSource.Youtube;
        }
        if (url.indexOf("vzaar.com") >= 0) {
            return VideoSource.Vzaar;
        }
        return VideoSource.Unknown;
    }

    /**
     * Build a player specific url for current platform
     *
     * @param id     Unique identifier for the specific video on the specific service
     * @param source The type of url to build
     * @return Fully formed url for the supported service
     */
    public static String buildPlayerUrl(String id, VideoSource source) {
        // The id is inserted unencoded. The vnd.youtube form is not one extractVideoId reads back,
        // but the vzaar form is.
        if (source == VideoSource.Youtube) {
            return String.format("vnd.youtube:%s", id);
        }

        if (source == VideoSource.Vzaar) {
            return String.format("http://view.vzaar.com/%s/player", id);
        }

        // unknown source
        return null;
    }

    /**
     * Show an appropriate error message after youtube player fails to initialize
     *
     * @param context         Activity used for the toast or the recovery dialog
     * @param intent          Result intent returned by the player
     * @param recoveryRequest Request code for the recovery dialog
     */
    public static void showPlayerError(Activity context, Intent intent, int recoveryRequest) {
        final YouTubeInitializationResult reason = YouTubeStandalonePlayer.getReturnedInitializationResult(intent);
        // A null result makes this switch throw NullPointerException, and any value not listed
        // shows nothing.
        switch (reason) {
            // a known error specific to the SDK
            case DEVELOPER_KEY_INVALID:
            case INVALID_APPLICATION_SIGNATURE:
                Toast.makeText(context, AppResources.StringIds.toast_error_youtube_developer, Toast.LENGTH_LONG).show();
                break;

            // a known starting error specific to the network
            case NETWORK_ERROR:
                Toast.makeText(context, AppResources.StringIds.toast_error_youtube_network, Toast.LENGTH_LONG).show();
                break;

            // a known runtime error specific to youtube's api
            case ERROR_CONNECTING_TO_SERVICE:
            case SERVICE_INVALID:
                Toast.makeText(context, AppResources.StringIds.toast_error_youtube_api, Toast.LENGTH_LONG).show();
                break;

            // a known user recoverable error specific to the player but not necessarily the sdk
            case SERVICE_DISABLED:
            case SERVICE_MISSING:
            case SERVICE_VERSION_UPDATE_REQUIRED:
                // Only these cases show a dialog, tagged with recoveryRequest.
                reason.getErrorDialog(context, recoveryRequest).show();
                break;

            // An unknown error with the player
            case INTERNAL_ERROR:
            case UNKNOWN_ERROR:
                Toast.makeText(context, AppResources.StringIds.toast_error_youtube_internal, Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Extract the unique id for the video from the embedded url
     *
     * @param videoUrl The unique url for the video
     * @return String id for video
     */
    public static String extractVideoId(String videoUrl) {
        String id = null;

        // Look for the youtube prefix
        int loc = videoUrl.indexOf("http://www.youtube.com/embed/");
        if (loc >= 0) {
            final int basePrefixLength = "http://www.youtube.com/embed/".length();

            // Starts after the prefix
            loc += basePrefixLength;

            // Ends after +11 characters for id
            id = videoUrl.substring(loc, loc + 11);

            return id;
        }

        // Look for the youtube prefix
        loc = videoUrl.indexOf("http://www.youtube.com/v/");
        if (loc >= 0) {
            final int basePrefixLength = "http://www.youtube.com/v/".length();

            // Starts after the prefix
            loc += basePrefixLength;

            // Ends after +11 characters for id
            id = videoUrl.substring(loc, loc + 11);

            return id;
        }

        // Handle vzaar
        loc = videoUrl.indexOf("//view.vzaar.com/");
        if (loc >= 0) {
            final int baseLen = "//view.vzaar.com/".length();

            // Extract everything from the end of the vzaar prefix to the next slash
            int startLoc = loc + baseLen;
            int endLoc = videoUrl.indexOf('/', startLoc);
            // endLoc is either -1 or at least startLoc, so this only rejects a missing slash,
            // which leaves id null.
            if (endLoc > loc) {
                id = videoUrl.substring(loc + baseLen, endLoc);
            }
            return id;
        }

        return id;
    }


}
