// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment (androidx Fragment).
package com.google.android.youtube.player;

import android.content.ActivityNotFoundException;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

/**
 * A player area: shows the cued video's thumbnail with a play mark; a tap opens the video's
 * watch page (YouTube app or browser). Initialization always succeeds at once.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private static final String STATE_VIDEO_ID = "youtube_stand_in_video_id";

    private String videoId;
    private ImageView thumbnail;

    public YouTubePlayerSupportFragment() {
    }

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // The developer key is ignored, wasRestored is always false and the listener runs before
        // initialize returns, unlike the real fragment, which checks the key through the YouTube
        // app's service, reports back later, possibly as a failure, and plays the video inline.
        listener.onInitializationSuccess(this, new Player(), false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && videoId == null) {
            videoId = savedInstanceState.getString(STATE_VIDEO_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setBackgroundColor(Color.BLACK);

        thumbnail = new ImageView(inflater.getContext());
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(thumbnail, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        ImageView play = new ImageView(inflater.getContext());
        play.setImageResource(android.R.drawable.ic_media_play);
        root.addView(play, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoId != null) {
                    try {
                        startActivity(YouTubeStandalonePlayer.watchIntent(videoId, 0));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        showThumbnail();
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_VIDEO_ID, videoId);
    }

    @Override
    public void onDestroyView() {
        thumbnail = null;
        super.onDestroyView();
    }

    private void showThumbnail() {
        if (thumbnail != null && videoId != null) {
            Glide.with(this).load(YouTubeThumbnailLoader.thumbnailUrl(videoId)).into(thumbnail);
        }
    }

    private final class Player implements YouTubePlayer {
        @Override
        public void cueVideo(String id) {
            videoId = id;
            showThumbnail();
        }

        @Override
        public void addFullscreenControlFlag(int controlFlag) {
            // No player controls in the stand-in.
        }

        @Override
        public void setShowFullscreenButton(boolean show) {
            // No player controls in the stand-in.
        }
    }
}
