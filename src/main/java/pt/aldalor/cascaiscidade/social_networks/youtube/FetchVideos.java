/*
 * Fetches one page of videos for a channel or playlist from the YouTube Data API on a background
 * thread, then hands the parsed list and the token for the following page to a callback. The first
 * two constructors start a first-page load reported through IYoutube. The third asks for a later
 * page and reports through IYoutubeUpdate; each constructor sets the other callback to null.
 * onPreExecute prepares a progress dialog, doInBackground builds the URL, reads the JSON reply and
 * converts its items, and onPostExecute or onCancelled reports back on the main thread.
 * nextPageToken holds the page asked for and, after a successful fetch, the page that follows.
 */
package pt.aldalor.cascaiscidade.social_networks.youtube;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.cascaiscidade.R;

/**
 * The task takes no input parameters; its result is the list of videos for one page, or null when
 * the request or parsing fails.
 */
public class FetchVideos extends AsyncTask<Void, String, ArrayList<VideoItem>> {

    private IYoutube iYoutube;
    private IYoutubeUpdate iYoutubeUpdate;
    private Context context;
    private String channelOrPlaylistId;
    private ProgressDialog progress;
    /**
     * Sent as pageToken in the request, then overwritten in doInBackground with the reply's token,
     * or null when the reply has none; onPostExecute reports this later value.
     */
    private String nextPageToken;
    /**
     * Set only by the follow-up constructor, so onCancelled can hand back the token that was asked
     * for even after nextPageToken has changed.
     */
    private String requestToken;
    private boolean isChannel;
    /**
     * Sent as the maxResults query parameter; the value 5 also keeps the progress dialog hidden.
     */
    private int maxResults;

    /**
     * First-page fetch for an IYoutube callback, asking for 15 items per page.
     */
    public FetchVideos(IYoutube youtube, Activity activity, String channelOrPlaylistId, boolean isChannel) {
        this.channelOrPlaylistId = channelOrPlaylistId;
        this.context = activity;
        this.iYoutube = youtube;
        this.iYoutubeUpdate = null;
        this.nextPageToken = null;
        this.isChannel = isChannel;
        this.maxResults = 15; // Default
    }

    /**
     * Same as the first constructor, but with a caller-chosen page size.
     */
    public FetchVideos(IYoutube youtube, Activity activity, String channelOrPlaylistId, boolean isChannel, int maxResults) {
        this.channelOrPlaylistId = channelOrPlaylistId;
        this.context = activity;
        this.iYoutube = youtube;
        this.iYoutubeUpdate = null;
        this.nextPageToken = null;
        this.isChannel = isChannel;
        this.maxResults = maxResults;
    }

    /**
     * Follow-up fetch starting at nextPageToken, reported through IYoutubeUpdate; requestToken
     * keeps a copy for the cancel path.
     */
    public FetchVideos(IYoutubeUpdate youtubeUpdate, Activity activity, String channelOrPlaylistId, String nextPageToken, boolean isChannel) {
        this.context = activity;
        this.channelOrPlaylistId = channelOrPlaylistId;
        this.iYoutubeUpdate = youtubeUpdate;
        this.iYoutube = null;
        this.nextPageToken = nextPageToken;
        this.requestToken = nextPageToken;
        this.isChannel = isChannel;
        this.maxResults = 15; // Default
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progress = new ProgressDialog(this.context);
        progress.setIndeterminate(true);
        progress.setCancelable(true);
        progress.setCanceledOnTouchOutside(false);
        // The dialog is shown for every page size except exactly 5. For example, 15 shows it,
        // while 5 fetches without a dialog.
        if (maxResults != 5) progress.show();

        // Replaces the dialog's built-in layout with R.layout.wait. This comes after show because
        // an AlertDialog-based dialog installs its own content while it is first shown, which
        // would overwrite a layout set earlier.
        progress.setContentView(R.layout.wait);

        // Backing out closes the dialog and cancels the task. A cancelled AsyncTask skips
        // onPostExecute, so no videos are handed on for this page; a follow-up fetch hands its
        // token back in onCancelled, so the page can be asked for again.
        progress.setOnCancelListener(dialog -> {
            progress.dismiss();
            FetchVideos.this.cancel(true);
        });

    }

    @Override
    protected void onPostExecute(ArrayList<VideoItem> response) {
        Log.i("YOUTUBE", "Post execute : ");

        // A failed fetch returns null, so callbacks here always receive a list, possibly empty.
        if (response == null) response = new ArrayList<>();
        // Dismissing also covers the case where the dialog was never shown.
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
        // The result goes to whichever callback the constructor set. On a failed fetch,
        // nextPageToken is still the requested token, so the receiver gets the same token back and
        // can retry that page.
        if (iYoutubeUpdate != null && iYoutube == null)
            this.iYoutubeUpdate.postUpdateExecute(response, this.nextPageToken, this.isChannel);
        else if (iYoutube != null && iYoutubeUpdate == null)
            this.iYoutube.postExecuteMethod(response, this.nextPageToken, this.isChannel);

    }

    @Override
    protected void onCancelled() {
        // Only follow-up fetches report a cancel. A null list with the original token lets the
        // receiver restore the token without adding rows; IYoutube callers hear nothing.
        if (iYoutubeUpdate != null) this.iYoutubeUpdate.postUpdateExecute(null, this.requestToken, this.isChannel);
    }

    /**
     * Builds the request URL, reads the whole reply, and turns each qualifying item into a
     * VideoItem. Any exception ends in a null result.
     */
    @Override
    protected ArrayList<VideoItem> doInBackground(Void... params) {

        try {

            Log.i("YOUTUBE", "Image fetch");

            URL url;
            HttpURLConnection urlConnection;


            try {
                String feedPath;
                // channelOrPlaylistId is used as a channel id in channel mode and as a playlist id otherwise.
                if (isChannel)
                    feedPath = System.getProperty("youtube.api.url", "https://www.googleapis.com/youtube/v3/") + "search?part=snippet&maxResults=" + this.maxResults + "&channelId=" + this.channelOrPlaylistId + "&key=" + Youtube.YOUTUBE_DEVELOPER_KEY + "&order=date";
                else
                    feedPath = System.getProperty("youtube.api.url", "https://www.googleapis.com/youtube/v3/") + "playlistItems?part=snippet&maxResults=" + this.maxResults + "&playlistId=" + this.channelOrPlaylistId + "&key=" + Youtube.YOUTUBE_DEVELOPER_KEY + "&order=date";
                // A first page carries no pageToken parameter.
                if (nextPageToken != null)
                    feedPath += "&pageToken=" + nextPageToken;

                // Starts as null so the finally block can tell whether a connection was ever
                // opened.
                urlConnection = null;
                try {
                    url = new URL(feedPath);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);

                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    // The body is decoded as UTF-8 and joined line by line with newlines; the JSON
                    // parser ignores that whitespace.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    StringBuilder sb = new StringBuilder();

                    String line;

                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }


                    String result = sb.toString();
                    JSONObject jsonObject = new JSONObject(result);

                    // If the reply has no items array, this throws JSONException and the result is
                    // null.
                    JSONArray jsonArray = jsonObject.getJSONArray("items");

                    ArrayList<VideoItem> videos = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);

                        String kind;
                        // Search results carry the kind under id, while playlist items carry it
                        // under snippet.resourceId.
                        if (isChannel)
                            kind = item.getJSONObject("id").getString("kind");
                        else
                            kind = item.getJSONObject("snippet").getJSONObject("resourceId").getString("kind");

                        // Only videos are kept, and other kinds in search results as well as
                        // deleted or private videos, which come without thumbnails, are skipped,
                        // so a page can hold fewer than maxResults entries.
                        if (kind.equals("youtube#video") && item.getJSONObject("snippet").has("thumbnails")) {

                            VideoItem videoitem = new VideoItem();
                            String feedIdVideo;
                            // The video id sits in the same place as the kind for each mode.
                            if (isChannel)
                                feedIdVideo = item.getJSONObject("id").getString("videoId");
                            else
                                feedIdVideo = item.getJSONObject("snippet").getJSONObject("resourceId").getString("videoId");

                            videoitem.setIdVideo(feedIdVideo);
                            String feedTitle = item.getJSONObject("snippet").getString("title");
                            videoitem.setName(feedTitle);
                            String publishedAt = item.getJSONObject("snippet").getString("publishedAt");
                            videoitem.setDate(publishedAt);
                            String description = item.getJSONObject("snippet").getString("description");
                            videoitem.setDescription(description);

                            // Any other missing field in an item throws and discards the whole
                            // page, not just that item.
                            String image = item.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("default").get("url").toString();
                            videoitem.setThumbnail(image);
                            videos.add(videoitem);
                        }

                    }

                    // Reached only after every item has parsed, so a failure earlier leaves the
                    // requested token in place. On the last page the token becomes null, and no
                    // further page is asked for.
                    if (jsonObject.has("nextPageToken")) {
                        this.nextPageToken = jsonObject.getString("nextPageToken");
                    } else {
                        this.nextPageToken = null;
                    }

                    return videos;


                } catch (IOException | JSONException ioex) {
                    // Network errors, malformed JSON, and error status codes (for which
                    // getInputStream throws IOException) all give a null result.
                    ioex.printStackTrace();
                    return null;
                } finally {
                    // The connection is released on success and on failure.
                    if (urlConnection != null) urlConnection.disconnect();
                }

            } catch (Exception e) {
                // Catches any other exception, such as a runtime error while building the request,
                // and also returns null.
                e.printStackTrace();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

}
