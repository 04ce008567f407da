// Stand-in for the YouTube Android Player API's YouTubeInitializationResult.
package com.google.android.youtube.player;

/**
 * The outcome of initializing a player or thumbnail view; the stand-in always succeeds.
 */
public enum YouTubeInitializationResult {
    /**
     * The only value here; the YouTube API's enum also has failures such as SERVICE_MISSING.
     */
    SUCCESS
}
