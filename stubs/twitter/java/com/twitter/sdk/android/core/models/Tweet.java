// Stand-in for Twitter Kit's com.twitter.sdk.android.core.models.Tweet (a tweet as JSON).
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

/**
 * One tweet, filled by Gson from the API's JSON.
 */
public class Tweet {

    public long id;

    public String text;

    @SerializedName("created_at")
    public String createdAt;

    public User user;
}
