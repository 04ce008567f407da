// Stand-in for Twitter Kit's com.twitter.sdk.android.core.Result (a successful response).
package com.twitter.sdk.android.core;

/**
 * The data of a successful request.
 */
public class Result<T> {

    /**
     * Only field here; Twitter Kit's Result also carries the HTTP response.
     */
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
