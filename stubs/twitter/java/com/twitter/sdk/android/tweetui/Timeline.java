// Stand-in for Twitter Kit's com.twitter.sdk.android.tweetui.Timeline (a source of tweets).
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;

/**
 * A source of timeline items, newest first.
 */
public interface Timeline<T> {

    /**
     * Loads the newest items, only those newer than sinceId when it is not null. The callback
     * runs on the main thread.
     */
    void next(Long sinceId, Callback<TimelineResult<T>> callback);
}
