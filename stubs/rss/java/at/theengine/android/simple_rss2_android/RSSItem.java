// Stand-in for simple_rss2_android's RSSItem (one item of an RSS 2.0 feed).
package at.theengine.android.simple_rss2_android;

/**
 * One feed item. The app only names this type (SimpleRss2ParserCallback.onFeedParsed) and calls
 * none of its members, so it has none.
 */
public class RSSItem {
}
