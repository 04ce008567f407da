// Stand-in for Twitter Kit's com.twitter.sdk.android.tweetui.TweetTimelineListAdapter.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter showing a timeline's newest tweets as CompactTweetViews. Loads on creation and
 * again on each refresh.
 */
public class TweetTimelineListAdapter extends BaseAdapter {

    private final Context context;
    private final Timeline<Tweet> timeline;
    private final List<Tweet> tweets = new ArrayList<>();

    public TweetTimelineListAdapter(Context context, Timeline<Tweet> timeline) {
        this.context = context;
        this.timeline = timeline;
        refresh(null);
    }

    /**
     * Reloads the newest tweets, replacing the current ones; the callback may be null.
     */
    public void refresh(final Callback<TimelineResult<Tweet>> callback) {
        // Only the newest page is ever held; the stub never loads older tweets as the list scrolls
        // to its end, unlike Twitter Kit's adapter, which pages back through the timeline. A
        // failure keeps the tweets already shown.
        timeline.next(null, new Callback<TimelineResult<Tweet>>() {
            @Override
            public void success(Result<TimelineResult<Tweet>> result) {
                tweets.clear();
                tweets.addAll(result.data.items);
                notifyDataSetChanged();
                if (callback != null) {
                    callback.success(result);
                }
            }

            @Override
            public void failure(TwitterException exception) {
                if (callback != null) {
                    callback.failure(exception);
                }
            }
        });
    }

    @Override
    public int getCount() {
        return tweets.size();
    }

    @Override
    public Tweet getItem(int position) {
        return tweets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return tweets.get(position).id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Tweet tweet = tweets.get(position);
        if (convertView instanceof CompactTweetView) {
            ((CompactTweetView) convertView).bind(tweet);
            return convertView;
        }
        return new CompactTweetView(context, tweet, 0);
    }
}
