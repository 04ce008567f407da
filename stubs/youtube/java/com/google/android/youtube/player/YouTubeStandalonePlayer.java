// Stand-in for the YouTube Android Player API's YouTubeStandalonePlayer.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds intents that play a video outside the app: an ACTION_VIEW of the video's watch page,
 * handled by the YouTube app or a browser.
 */
public final class YouTubeStandalonePlayer {

    private static final String WATCH_URL = "https://www.youtube.com/watch?v=";

    private YouTubeStandalonePlayer() {
    }

    /**
     * Ignores the key, autoplay and lightboxMode, which the YouTube API uses.
     */
    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId,
                                           int timeMillis, boolean autoplay, boolean lightboxMode) {
        return watchIntent(videoId, timeMillis);
    }

    static Intent watchIntent(String videoId, int timeMillis) {
        String url = WATCH_URL + Uri.encode(videoId);
        if (timeMillis > 0) {
            url += "&t=" + (timeMillis / 1000) + "s";
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
