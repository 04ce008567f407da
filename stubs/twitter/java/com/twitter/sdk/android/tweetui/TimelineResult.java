// Stand-in for Twitter Kit's com.twitter.sdk.android.tweetui.TimelineResult (one page of items).
package com.twitter.sdk.android.tweetui;

import java.util.List;

/**
 * One page of timeline items.
 */
public class TimelineResult<T> {

    /**
     * Only field here; Twitter Kit's TimelineResult also carries a TimelineCursor.
     */
    public final List<T> items;

    public TimelineResult(List<T> items) {
        this.items = items;
    }
}
