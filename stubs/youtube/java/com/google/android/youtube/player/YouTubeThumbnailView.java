// Stand-in for the YouTube Android Player API's YouTubeThumbnailView.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows video thumbnails through the YouTubeThumbnailLoader handed to its
 * listener.
 */
public class YouTubeThumbnailView extends ImageView {

    public interface OnInitializedListener {
        void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

        void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result);
    }

    public YouTubeThumbnailView(Context context) {
        super(context);
    }

    public YouTubeThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YouTubeThumbnailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Hands a loader for this view to the listener, later on the main thread.
     */
    public void initialize(String developerKey, final OnInitializedListener listener) {
        // Ignores developerKey and always succeeds, unlike the real view, which can report
        // failure.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubeThumbnailView.this,
                        new YouTubeThumbnailLoader(YouTubeThumbnailView.this));
            }
        });
    }
}
