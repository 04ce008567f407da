// Stand-in for the YouTube Android Player API's YouTubePlayer.
package com.google.android.youtube.player;

/**
 * Controls the video shown by a YouTubePlayerSupportFragment.
 */
public interface YouTubePlayer {

    /**
     * Shows the video without starting it.
     */
    void cueVideo(String videoId);

    void addFullscreenControlFlag(int controlFlag);

    void setShowFullscreenButton(boolean show);

    /**
     * Whatever hosts a player (here, YouTubePlayerSupportFragment).
     */
    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }
}
