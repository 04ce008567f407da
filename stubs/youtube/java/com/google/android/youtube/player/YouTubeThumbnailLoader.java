// Stand-in for the YouTube Android Player API's YouTubeThumbnailLoader.
package com.google.android.youtube.player;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Loads a video's thumbnail into its YouTubeThumbnailView with Glide, from
 * &lt;base&gt;&lt;videoId&gt;/0.jpg where the base is the system property "youtube.thumbnail.url"
 * (default https://img.youtube.com/vi/).
 */
public final class YouTubeThumbnailLoader {

    public enum ErrorReason {
        NETWORK_ERROR
    }

    public interface OnThumbnailLoadedListener {
        void onThumbnailLoaded(YouTubeThumbnailView view, String videoId);

        void onThumbnailError(YouTubeThumbnailView view, ErrorReason errorReason);
    }

    private static final String BASE_URL_PROPERTY = "youtube.thumbnail.url";
    private static final String DEFAULT_BASE_URL = "https://img.youtube.com/vi/";

    private final YouTubeThumbnailView view;
    private OnThumbnailLoadedListener listener;
    private boolean released;

    YouTubeThumbnailLoader(YouTubeThumbnailView view) {
        this.view = view;
    }

    static String thumbnailUrl(String videoId) {
        String base = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        if (!base.endsWith("/")) {
            base += "/";
        }
        return base + videoId + "/0.jpg";
    }

    public void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener) {
        this.listener = listener;
    }

    /**
     * Starts loading the video's thumbnail; ignored after release().
     */
    public void setVideo(final String videoId) {
        if (released || videoId == null) {
            return;
        }
        Glide.with(view)
                .load(thumbnailUrl(videoId))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model,
                                                Target<Drawable> target, boolean isFirstResource) {
                        // Every Glide failure is reported as NETWORK_ERROR, the only reason this
                        // stub defines, while the real API tells several reasons apart. With no
                        // listener, returning false lets Glide handle the failure itself; with
                        // one, true keeps Glide from setting anything on the view.
                        if (listener == null) {
                            return false;
                        }
                        // The listener decides what the view shows on failure.
                        listener.onThumbnailError(view, ErrorReason.NETWORK_ERROR);
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model,
                                                   Target<Drawable> target, DataSource dataSource,
                                                   boolean isFirstResource) {
                        if (listener != null) {
                            listener.onThumbnailLoaded(view, videoId);
                        }
                        return false;
                    }
                })
                .into(view);
    }

    /**
     * Stops reporting to the listener and ignores further setVideo calls.
     */
    public void release() {
        released = true;
        listener = null;
    }
}
