// Stand-in for Twitter Kit's com.twitter.sdk.android.tweetui.SearchTimeline (search results).
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.models.Tweet;

/**
 * The tweets matching a query: GET search/tweets.json?q=Q&count=N, answering {"statuses":[...]}.
 */
public class SearchTimeline implements Timeline<Tweet> {

    private final String query;
    private final int count;

    SearchTimeline(String query, int count) {
        this.query = query;
        this.count = count;
    }

    @Override
    public void next(Long sinceId, Callback<TimelineResult<Tweet>> callback) {
        // The request is sent unsigned, unlike Twitter Kit, which authenticates each timeline
        // request with a guest or user session.
        String params = "q=" + TweetApi.encode(query) + "&count=" + count;
        if (sinceId != null) {
            params += "&since_id=" + sinceId;
        }
        TweetApi.fetch("search/tweets.json?" + params, true, callback);
    }

    public static class Builder {
        private String query;
        private int count = TweetApi.DEFAULT_COUNT;

        public Builder() {
        }

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public Builder maxItemsPerRequest(int maxItemsPerRequest) {
            this.count = maxItemsPerRequest;
            return this;
        }

        public SearchTimeline build() {
            return new SearchTimeline(query, count);
        }
    }
}
