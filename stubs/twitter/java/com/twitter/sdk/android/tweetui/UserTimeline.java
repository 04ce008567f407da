// Stand-in for Twitter Kit's com.twitter.sdk.android.tweetui.UserTimeline (an account's tweets).
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.models.Tweet;

/**
 * The tweets of one account: GET statuses/user_timeline.json?screen_name=X&count=N.
 */
public class UserTimeline implements Timeline<Tweet> {

    private final String screenName;
    private final int count;

    UserTimeline(String screenName, int count) {
        this.screenName = screenName;
        this.count = count;
    }

    @Override
    public void next(Long sinceId, Callback<TimelineResult<Tweet>> callback) {
        // A null screen name goes out as an empty screen_name value, and the request is unsigned,
        // unlike Twitter Kit, which authenticates it with a session.
        String query = "screen_name=" + TweetApi.encode(screenName) + "&count=" + count;
        if (sinceId != null) {
            query += "&since_id=" + sinceId;
        }
        TweetApi.fetch("statuses/user_timeline.json?" + query, false, callback);
    }

    public static class Builder {
        private String screenName;
        private int count = TweetApi.DEFAULT_COUNT;

        public Builder() {
        }

        public Builder screenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public Builder maxItemsPerRequest(int maxItemsPerRequest) {
            this.count = maxItemsPerRequest;
            return this;
        }

        public UserTimeline build() {
            return new UserTimeline(screenName, count);
        }
    }
}
