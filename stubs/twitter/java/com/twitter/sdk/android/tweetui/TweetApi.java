// Stand-in helper for Twitter Kit's REST client: fetches tweet lists over HTTP with Gson.
package com.twitter.sdk.android.tweetui;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs GET requests against the base address in the system property "twitter.api.url"
 * (default https://api.twitter.com/1.1/) on a background thread and delivers the parsed tweets
 * on the main thread.
 */
final class TweetApi {

    static final int DEFAULT_COUNT = 30;

    private static final String BASE_URL_PROPERTY = "twitter.api.url";
    private static final String DEFAULT_BASE_URL = "https://api.twitter.com/1.1/";
    private static final int TIMEOUT_MS = 15000;

    private static final Gson GSON = new Gson();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private TweetApi() {
    }

    /** The body of search/tweets.json. */
    private static final class SearchResponse {
        List<Tweet> statuses;
    }

    static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each call starts its own thread and sends no OAuth authorization header, unlike Twitter
     * Kit's REST client, which signs every request through its session. A missing or null body
     * yields an empty list rather than a failure.
     */
    static void fetch(final String pathAndQuery, final boolean search,
                      final Callback<TimelineResult<Tweet>> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<Tweet> tweets = get(baseUrl() + pathAndQuery, search);
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.success(new Result<>(new TimelineResult<>(tweets)));
                        }
                    });
                } catch (final Exception e) {
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.failure(e instanceof TwitterException
                                    ? (TwitterException) e
                                    : new TwitterException("Request failed: " + e, e));
                        }
                    });
                }
            }
        }, "TweetApi").start();
    }

    private static String baseUrl() {
        String base = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        return base.endsWith("/") ? base : base + "/";
    }

    private static List<Tweet> get(String address, boolean search) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new TwitterException("HTTP " + code + " for " + address);
            }
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                List<Tweet> tweets;
                if (search) {
                    SearchResponse response = GSON.fromJson(reader, SearchResponse.class);
                    tweets = response == null ? null : response.statuses;
                } else {
                    Tweet[] array = GSON.fromJson(reader, Tweet[].class);
                    tweets = array == null ? null : Arrays.asList(array);
                }
                return tweets == null ? new ArrayList<Tweet>() : new ArrayList<>(tweets);
            } finally {
                reader.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
