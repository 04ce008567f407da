// Stand-in for Twitter Kit's com.twitter.sdk.android.tweetui.CompactTweetView (one tweet row).
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.twitter.sdk.android.core.models.Tweet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One tweet: the author's picture, then a column with the author's name, "@screen_name · date"
 * and the text.
 */
public class CompactTweetView extends LinearLayout {

    private static final String API_DATE_FORMAT = "EEE MMM dd HH:mm:ss Z yyyy";
    private static final String SHOWN_DATE_FORMAT = "dd/MM/yyyy HH:mm";

    private final ImageView avatar;
    private final TextView name;
    private final TextView details;
    private final TextView text;

    /**
     * The style resource is accepted for compatibility and not applied.
     */
    public CompactTweetView(Context context, Tweet tweet, int styleResId) {
        super(context);
        setOrientation(HORIZONTAL);
        int padding = dp(8);
        setPadding(padding, padding, padding, padding);

        avatar = new ImageView(context);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LayoutParams avatarParams = new LayoutParams(dp(40), dp(40));
        avatarParams.gravity = Gravity.TOP;
        avatarParams.rightMargin = padding;
        addView(avatar, avatarParams);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        addView(column, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        name = new TextView(context);
        name.setTypeface(name.getTypeface(), Typeface.BOLD);
        column.addView(name);
        details = new TextView(context);
        column.addView(details);
        text = new TextView(context);
        column.addView(text);

        bind(tweet);
    }

    /**
     * Only the author, screen name, date and text are shown; this stub renders no attached photos
     * or other media and makes no links in the text clickable, unlike Twitter Kit's compact view.
     */
    void bind(Tweet tweet) {
        String authorName = "";
        String screenName = "";
        String imageUrl = null;
        if (tweet.user != null) {
            authorName = tweet.user.name == null ? "" : tweet.user.name;
            screenName = tweet.user.screenName == null ? "" : tweet.user.screenName;
            imageUrl = tweet.user.profileImageUrlHttps;
        }
        name.setText(authorName);
        String date = formatDate(tweet.createdAt);
        details.setText(date.isEmpty() ? "@" + screenName : "@" + screenName + " \u00b7 " + date);
        text.setText(tweet.text == null ? "" : tweet.text);
        if (imageUrl != null && !imageUrl.isEmpty()) {
            Glide.with(getContext()).load(imageUrl).into(avatar);
        } else {
            avatar.setImageDrawable(null);
        }
    }

    private static String formatDate(String createdAt) {
        if (createdAt == null) {
            return "";
        }
        try {
            Date date = new SimpleDateFormat(API_DATE_FORMAT, Locale.US).parse(createdAt);
            return new SimpleDateFormat(SHOWN_DATE_FORMAT, Locale.getDefault()).format(date);
        } catch (ParseException e) {
            return createdAt;
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
