/*
 * Shows a scrolling list of channel or playlist videos and loads further pages as the user reaches
 * the end. onCreate takes the first page and its next-page token from the fragment arguments, and
 * reads the channel or playlist id from shared preferences. PageAdapter draws the rows with
 * YouTube thumbnails, and binding the last row starts a follow-up FetchVideos whose result comes
 * back through postUpdateExecute and is appended. The list, token, mode, id and current instance
 * are static, so the adapter reads them directly and they outlive a single fragment instance.
 * Tapping a row opens YoutubeDetail for that video.
 */
package pt.aldalor.cascaiscidade.social_networks.youtube;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.aldalor.cascaiscidade.App;
import pt.aldalor.cascaiscidade.MainActivity;
import pt.aldalor.cascaiscidade.R;
import pt.aldalor.cascaiscidade.Utils;

public class Youtube extends ListFragment implements IYoutubeUpdate {

    private PageAdapter adapter;
    /**
     * Set to the latest instance in onCreate; the adapter uses it as both the callback and the
     * Activity for page fetches.
     */
    protected static Youtube youtube;

    private String theme;

    public Context context;

    //Youtube
    private static List<VideoItem> list;
    /**
     * Token for the next page. It is null when no page remains, and it is also null while a
     * follow-up fetch is in flight.
     */
    public static String nextPageToken;
    public static boolean isChannel;
    /**
     * Filled in onCreate from preferences, depending on the mode; it is an empty string when the
     * preference is missing.
     */
    public static String channelOrPlaylistId;

    public Youtube() {
        // Required empty public constructor
    }

    //Youtube Key
    public static final String YOUTUBE_DEVELOPER_KEY = "YOUR_YOUTUBE_API_KEY";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = App.Companion.getInstance().getPreferences();

        // Arguments are read only on first creation. On recreation the static list, token and mode
        // keep their earlier values, and only the theme is read again below.
        if (savedInstanceState == null) {
            context = getActivity();

            if (getArguments() != null) {

                // The VIDEOS argument holds the first page; when it is absent the list starts
                // empty and no rows are shown.
                if (getArguments().getSerializable("VIDEOS") != null)
                    list = (ArrayList<VideoItem>) getArguments().getSerializable("VIDEOS");
                else
                    list = new ArrayList<>();

                if (getArguments().getString("NEXT_PAGE_TOKEN") != null)
                    nextPageToken = getArguments().getString("NEXT_PAGE_TOKEN");
                else
                    nextPageToken = null;

                // A missing IS_CHANNEL argument reads as false, which selects playlist mode.
                Youtube.isChannel = getArguments().getBoolean("IS_CHANNEL");

                if (getArguments().getString("INFO_THEME") != null) {
                    theme = getArguments().getString("INFO_THEME");
                }
            }
        } else if (getArguments() != null) theme = getArguments().getString("INFO_THEME");


        if (Youtube.isChannel)
            Youtube.channelOrPlaylistId = prefs.getString("PARAMS_YOUTUBECHANNELID", "");
        else
            Youtube.channelOrPlaylistId = prefs.getString("PARAMS_YOUTUBEPLAYLISTID", "");


        // The adapter wraps the same list object that postUpdateExecute appends to.
        adapter = new PageAdapter(getActivity(), list);
        // Must run before any row is bound, because the adapter's page fetch reads this static
        // field.
        youtube = this;


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_youtube, container, false);
        Utils.INSTANCE.navigationBar(v, getResources().getString(R.string.youtube), getActivity());

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int pos, long id) {

        // pos indexes list directly because the adapter draws that same list.
        String idVideo = list.get(pos).getIdVideo();
        Fragment newFragment = new YoutubeDetail();

        Bundle args = new Bundle();
        args.putString("VIDEOID", idVideo);
        // The theme is passed on to the detail screen.
        args.putString("INFO_THEME", this.theme);
        newFragment.setArguments(args);
        ((MainActivity) getActivity()).performTransaction(newFragment);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases every thumbnail loader held by the adapter once its views are gone.
        adapter.releaseLoaders();
    }

    public void setLabelVisibility(boolean visible) {
        // Delegates to the adapter, which also keeps the flag for rows bound later.
        adapter.setLabelVisibility(visible);
    }

    @Override
    public void postUpdateExecute(ArrayList<VideoItem> response, String nextPageToken, boolean isChannel) {

        Youtube.nextPageToken = nextPageToken;
        Youtube.isChannel = isChannel;

        if (response != null) {
            list.addAll(response);

            // The adapter shows list itself, so the page is added once.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                // When no adapter exists yet, one is created over the same list and attached.
                adapter = new PageAdapter(getActivity(), list);
                setListAdapter(adapter);
            }


        }
    }


    /**
     * Binds VideoItem rows, each with a YouTubeThumbnailView. It keeps the loader for each view,
     * so a recycled row can load a new video into it without initializing the view again.
     */
    private final static class PageAdapter extends BaseAdapter {

        private Context context;

        private final List<VideoItem> entries;
        private final List<View> entryViews; // for labels
        /**
         * A view is added once its initialization succeeds. A view not yet in the map is treated
         * as still initializing.
         */
        private final Map<YouTubeThumbnailView, YouTubeThumbnailLoader> thumbnailViewToLoaderMap;
        private final LayoutInflater inflater;
        private final ThumbnailListener thumbnailListener;
        private boolean labelsVisible;

        public PageAdapter(Context context, List<VideoItem> entries) {
            this.context = context;
            this.entries = entries;
            this.entryViews = new ArrayList<>();
            this.thumbnailViewToLoaderMap = new HashMap<>();
            this.inflater = LayoutInflater.from(context);
            this.thumbnailListener = new ThumbnailListener();
            this.labelsVisible = true;
        }

        public void releaseLoaders() {
            // Each loader created by a successful initialization is released once; after this the
            // map still holds the released loaders.
            for (YouTubeThumbnailLoader loader : thumbnailViewToLoaderMap.values()) {
                loader.release();
            }
        }

        public void setLabelVisibility(boolean visible) {
            // Stored so that getView applies the same visibility to rows bound later.
            labelsVisible = visible;
            for (View view : entryViews) {
                view.findViewById(R.id.title)
                        .setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public int getCount() {
            // A null list shows zero rows.
            return entries != null ? entries.size() : 0;
        }

        @Override
        public VideoItem getItem(int position) {
            return entries != null ? entries.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public List<VideoItem> getData() {
            return entries != null ? entries : new ArrayList<VideoItem>();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // position is assumed to be within entries; getCount keeps the ListView inside that
            // range.
            VideoItem entry = entries.get(position);
            View view;


            try {
                if (convertView == null) {
                    view = inflater.inflate(R.layout.row_youtube, parent, false);
                    YouTubeThumbnailView thumbnailView = (YouTubeThumbnailView) view.findViewById(R.id.thumbnail);
                    // The tag carries the video id until initialization finishes, when
                    // onInitializationSuccess reads it.
                    thumbnailView.setTag(entry.getIdVideo());

                    // Initialization is asynchronous; the thumbnail is requested later in
                    // ThumbnailListener.
                    thumbnailView.initialize(YOUTUBE_DEVELOPER_KEY, thumbnailListener);

                } else {
                    view = convertView;
                    YouTubeThumbnailView thumbnailView = (YouTubeThumbnailView) view.findViewById(R.id.thumbnail);
                    YouTubeThumbnailLoader loader = thumbnailViewToLoaderMap.get(thumbnailView);

                    if (loader == null) {
                        // The view is already created and is still being initialized; store the
                        // current videoId in the tag.
                        thumbnailView.setTag(entry.getIdVideo());
                    } else {
                        // Resets the image before loading so that a recycled row does not keep
                        // showing the previous video's thumbnail.
                        thumbnailView.setImageResource(R.drawable.image_not_found);
                        loader.setVideo(entry.getIdVideo());

                    }
                }
            } catch (Exception e) {
                // Any exception while inflating or initializing the thumbnail falls back to a row
                // layout without a thumbnail. The title, subtitle and date views below must exist
                // in that layout too.
                e.printStackTrace();
                view = inflater.inflate(R.layout.row_youtube_no_image, parent, false);
            }


            TextView titleView = (TextView) view.findViewById(R.id.title);
            titleView.setText(entry.getName());
            titleView.setVisibility(labelsVisible ? View.VISIBLE : View.GONE);

            TextView subTitleView = (TextView) view.findViewById(R.id.subtitle);
            subTitleView.setText(entry.getDescription());
            subTitleView.setVisibility(labelsVisible ? View.VISIBLE : View.GONE);

            TextView dateView = (TextView) view.findViewById(R.id.date);
            // The date stays visible whatever the label setting.
            dateView.setText(entry.getDate());

            // Binding the last row requests the next page when a token exists. The token is
            // taken, so binding the row again before the reply asks for no page twice; the reply
            // stores the next token, or this one again when the fetch failed.
            if (position == entries.size() - 1) {
                if (Youtube.nextPageToken != null) {
                    String pageToken = Youtube.nextPageToken;
                    Youtube.nextPageToken = null;
                    // The follow-up fetch reports to the static fragment instance, whose
                    // postUpdateExecute appends the page and stores the next token.
                    new FetchVideos(Youtube.youtube, Youtube.youtube.getActivity(), Youtube.channelOrPlaylistId, pageToken, Youtube.isChannel).execute();
                }
            }


            return view;
        }

        /**
         * One listener is shared by every thumbnail view the adapter creates.
         */
        private final class ThumbnailListener implements
                YouTubeThumbnailView.OnInitializedListener,
                YouTubeThumbnailLoader.OnThumbnailLoadedListener {

            @Override
            public void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader) {
                loader.setOnThumbnailLoadedListener(this);
                thumbnailViewToLoaderMap.put(view, loader);
                view.setImageResource(R.drawable.loading_thumbnail);
                String id = (String) view.getTag();
                loader.setVideo(id);
            }

            @Override
            public void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result) {
                // The view never enters the loader map, so only its placeholder image is set.
                view.setImageResource(R.drawable.no_thumbnail);
            }


            @Override
            public void onThumbnailLoaded(YouTubeThumbnailView view, String videoId) {
            }

            @Override
            public void onThumbnailError(YouTubeThumbnailView view, YouTubeThumbnailLoader.ErrorReason errorReason) {
                // A failed load leaves a fixed placeholder; the loader stays registered for the
                // row's next video.
                view.setImageResource(R.drawable.no_thumbnail);
            }
        }
    }


}
