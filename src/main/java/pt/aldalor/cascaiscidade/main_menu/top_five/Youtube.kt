/*
 * Shows the newest videos of a channel whose id is read from app preferences, as rows in a list
 * container plus a "see more" entry. Once the view exists, the fragment starts FetchVideos with
 * itself as the IYoutube listener, so the results come back through postExecuteMethod. That
 * callback clears the container and adds either a no-content view or one row per video. Tapping
 * the "see more" entry runs a second fetch with its own listener, whose result opens a separate
 * Youtube screen through MainActivity.
 */
package pt.aldalor.cascaiscidade.main_menu.top_five

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

import java.sql.SQLException

import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.MainActivity
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade.social_networks.youtube.FetchVideos
import pt.aldalor.cascaiscidade.social_networks.youtube.IYoutube
import pt.aldalor.cascaiscidade.social_networks.youtube.VideoItem
import pt.aldalor.cascaiscidade.social_networks.youtube.YoutubeDetailActivity

/**
 * Both the fragment that starts the fetch and the IYoutube listener that receives its results.
 */
class Youtube: Fragment(), IYoutube {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.top_five_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Started here rather than in onCreateView because postExecuteMethod writes into
        // child_container, which must already be inflated. Passes the preference channel id, true
        // and 5, while the "see more" fetch passes the same id and true without the 5.
        FetchVideos(this, activity, App.instance.preferences.getString("PARAMS_YOUTUBECHANNELID", ""), true, 5).execute()
    }

    override fun postExecuteMethod(videos: ArrayList<VideoItem>, nextPageToken: String?, isChannel: Boolean) {
        // The fetch finishes asynchronously and may report after the fragment is detached, when
        // activity!! and getString would throw, so such results are dropped.
        if(isAdded){
            // Clearing first keeps rows from an earlier callback from piling up beside the new
            // ones.
            this.view?.findViewById<LinearLayout>(R.id.child_container)?.removeAllViews()

            if (videos.isEmpty()) {
                // Inflated without a parent, so the layout's own params are lost and are set by
                // hand below to fill the container in both directions.
                val llNoResults = layoutInflater.inflate(R.layout.layout_no_content_available, null)
                Utils.setContentWithLeftSpace(activity!!, llNoResults)
                val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)
                llNoResults.layoutParams = layoutParams
                view?.findViewById<LinearLayout>(R.id.child_container)?.addView(llNoResults)
            } else {
                for (j in videos.indices) {
                    val youtubeView = layoutInflater.inflate(R.layout.row_youtube, null)
                    // Declared inside the loop, so each row's click listener and thumbnail
                    // fallback keep their own video rather than the last one.
                    val item = videos[j]

                    try {
                        val requestOptions = RequestOptions()
                                .priority(Priority.HIGH)
                                .placeholder(R.drawable.image_not_found)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .centerCrop()

                        // The thumbnail is first tried from an address built from idVideo. If that
                        // load fails, the listener falls back to item.thumbnail.
                        val customThumbnail = "https://img.youtube.com/vi/" + item.idVideo + "/mqdefault.jpg"
                        Glide.with(this)
                                .load(customThumbnail)
                                .apply(requestOptions)
                                .listener(object : RequestListener<Drawable> {
                                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                        // Fall back to the thumbnail delivered with the video item,
                                        // posted since Glide refuses new loads inside its callbacks
                                        youtubeView.post {
                                        Glide.with(this@Youtube)
                                                .load(item.thumbnail)
                                                .apply(requestOptions)
                                                .into(youtubeView.findViewById(R.id.thumbnail))
                                        }
                                        // Returning false means the failure is not marked as
                                        // handled, so Glide still runs its own failure handling on
                                        // the target until the posted fallback load replaces it.
                                        return false
                                    }

                                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                        // False lets Glide place the loaded drawable into the
                                        // ImageView itself.
                                        return false
                                    }
                                })
                                .into(youtubeView.findViewById(R.id.thumbnail))
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    // Text fields are filled whether or not the thumbnail request succeeds.
                    youtubeView.findViewById<TextView>(R.id.title).text = item.name
                    youtubeView.findViewById<TextView>(R.id.subtitle).text = item.description
                    youtubeView.findViewById<TextView>(R.id.date).text = item.date

                    youtubeView.setOnClickListener(object: View.OnClickListener{
                        override fun onClick(v: View) {
                            val intent = Intent(activity, YoutubeDetailActivity::class.java)
                            intent.putExtra("videoId", item.idVideo)
                            // Uses activity!!, which throws if the row is tapped once the fragment
                            // has no activity.
                            activity!!.startActivity(intent)
                        }
                    })

                    this.view?.findViewById<LinearLayout>(R.id.child_container)?.addView(youtubeView)
                }

                // Added only when there are videos, and after all rows, so it always sits last in
                // the list.
                val llSeeMore = layoutInflater.inflate(R.layout.layout_see_more, null)
                llSeeMore.findViewById<TextView>(R.id.see_more_textview).text = getString(R.string.see_more_male)
                llSeeMore.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Connectivity is checked before fetching. When offline, only the toast
                        // below is shown and no request is made.
                        if(Utils.isOnline(activity!!)){
                            // A separate listener sends this result to navigation instead of back
                            // into this fragment's postExecuteMethod, which would rebuild the
                            // list.
                            FetchVideos(object: IYoutube {
                                override fun postExecuteMethod(videos: java.util.ArrayList<VideoItem>, nextPageToken: String?, isChannel: Boolean) {
                                    // Dropped when the screen has gone before the videos came.
                                    if (!isAdded) return
                                    val args = Bundle()
                                    args.putSerializable("VIDEOS", videos)
                                    args.putString("INFO_THEME", getString(R.string.youtube))
                                    args.putBoolean("IS_CHANNEL", isChannel)
                                    // The key is written only when a token exists, so the next
                                    // screen finds it absent rather than null.
                                    if (nextPageToken != null)
                                        args.putString("NEXT_PAGE_TOKEN", nextPageToken)
                                    // Spelled out in full because this fragment's own class is
                                    // also named Youtube.
                                    val youtube: pt.aldalor.cascaiscidade.social_networks.youtube.Youtube = pt.aldalor.cascaiscidade.social_networks.youtube.Youtube()
                                    youtube.arguments = args
                                    (activity as MainActivity).performTransaction(youtube)
                                }

                            }, activity, App.instance.preferences.getString("PARAMS_YOUTUBECHANNELID", ""), true).execute()
                        }
                        else{
                            Toast.makeText(activity!!, getString(R.string.need_internet), Toast.LENGTH_SHORT).show()
                        }
                    }
                })

                this.view?.findViewById<LinearLayout>(R.id.child_container)?.addView(llSeeMore)
            }
        }
    }

}
