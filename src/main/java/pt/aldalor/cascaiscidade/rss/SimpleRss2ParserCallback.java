package pt.aldalor.cascaiscidade.rss;

import at.theengine.android.simple_rss2_android.RSSItem;

import java.util.List;

/**
 * Receives the outcome of one feed fetch: either every parsed item or the exception that stopped
 * it.
 */
public abstract class SimpleRss2ParserCallback {

    /**
     * Called when the fetching of the feed is finished.
     * @param feed a list containing all parsed RSSItems
     */
    public abstract void onFeedParsed(List<RSSItem> feed);

    /**
     * Called when any error occurred while fetching the feed.
     * @param e the thrown exception
     */
    public abstract void onError(Exception e);
}
