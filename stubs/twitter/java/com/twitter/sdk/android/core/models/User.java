// Stand-in for Twitter Kit's com.twitter.sdk.android.core.models.User (a tweet's author).
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

/**
 * The author of a tweet, filled by Gson from the API's JSON.
 */
public class User {

    public String name;

    @SerializedName("screen_name")
    public String screenName;

    @SerializedName("profile_image_url_https")
    public String profileImageUrlHttps;
}
