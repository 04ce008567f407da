// Stand-in for Twitter Kit's com.twitter.sdk.android.core.Callback (async result callback).
package com.twitter.sdk.android.core;

/**
 * Receives the outcome of a request on the main thread.
 */
public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
