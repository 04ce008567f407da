// Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterException (request failure).
package com.twitter.sdk.android.core;

/**
 * Why a request failed.
 */
public class TwitterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TwitterException(String message) {
        super(message);
    }

    public TwitterException(String message, Throwable cause) {
        super(message, cause);
    }
}
