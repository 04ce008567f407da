/*
 * Shows the latest tweets of the account named by the PARAMS_TWITTERID preference. onCreateView
 * loads the font and accent colour, builds a user timeline asking for 5 tweets per request, and
 * starts an asynchronous refresh through TimelineDelegate. The callback passes the tweets, or an
 * empty list on failure, to setTweets. If the fragment is still added, setTweets fills the
 * container with restyled compact tweet views and a "see more" row, or shows a placeholder. The
 * "see more" row opens the full Twitter screen when the device is online and the account id is
 * non-empty.
 */
package pt.aldalor.cascaiscidade.main_menu.top_five

import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.models.Tweet
import com.twitter.sdk.android.tweetui.CompactTweetView
import com.twitter.sdk.android.tweetui.TimelineResult
import com.twitter.sdk.android.tweetui.UserTimeline
import java.util.ArrayList
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.MainActivity
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade.FONT_PATH
import pt.aldalor.cascaiscidade.main_menu.top_five.twitter.TimelineDelegate

class Twitter : Fragment() {
    /**
     * Assigned in onCreateView before the refresh starts, so setTweets, which runs from that
     * refresh's callback, always sees it set.
     */
    private lateinit var font : Typeface
    /**
     * Stays 0 until onCreateView reads the accent colour.
     */
    private var textColor = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.top_five_container, container, false)

        // createFromAsset throws if the asset at FONT_PATH is missing.
        font = Typeface.createFromAsset(activity!!.assets, FONT_PATH)
        textColor = activity!!.resources.getColor(R.color.colorAccent)

        // A missing preference falls back to an empty screen name.
        val userTimeline = UserTimeline.Builder()
                .maxItemsPerRequest(5)
                .screenName(App.instance.preferences.getString("PARAMS_TWITTERID", ""))
                .build()

        val delegate = TimelineDelegate(userTimeline)
        // The callback can arrive after onCreateView returns, so setTweets reaches the view
        // through requireView instead of the local view.
        delegate.refresh(object : Callback<TimelineResult<Tweet>>() {
            override fun success(result: Result<TimelineResult<Tweet>>) {
                val tweets = result.data.items
                setTweets(tweets)
            }

            override fun failure(exception: TwitterException) {
                // A failure is turned into an empty list, so the user sees the no-content
                // placeholder instead of an error.
                setTweets(ArrayList<Tweet>())
            }
        })

        return view
    }

    /**
     * Rebuilds the whole container on each call; the isAdded guard keeps a late callback from
     * touching a fragment that is no longer attached.
     */
    private fun setTweets(tweets: List<Tweet>) {
        //just for confirmation if res will be obtained on isAdded, because this code is called asynchronously (callback)
        if(isAdded) {

            requireView().findViewById<LinearLayout>(R.id.child_container).removeAllViews()
            if (tweets.isEmpty()) {
                val item = layoutInflater.inflate(R.layout.layout_no_content_available, null)
                Utils.setContentWithLeftSpace(activity!!, item)
                item.layoutParams = LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

                //add to listview
                requireView().findViewById<LinearLayout>(R.id.child_container).addView(item)
            } else {

                //on success add the obtained tweets
                run {
                    // Walks indices 0 to size-1; with 3 tweets, end is 2 and the loop runs for i =
                    // 0, 1 and 2.
                    var i = 0
                    val end = tweets.size - 1
                    while (i <= end) {
                        val tweet = tweets[i]

                        // Each tweet gets its own CompactTweetView in the light tweet style, and
                        // its texts are restyled below.
                        val tweetView = CompactTweetView(context, tweet, R.style.tw__TweetLightStyle)

                        // Only the tweet view's direct children and the children of a directly
                        // nested LinearLayout are restyled; deeper views keep the library's
                        // styling.
                        for (j in 0 until tweetView.childCount) {
                            val v = tweetView.getChildAt(j)
                            if (v is TextView) {

                                v.typeface = font
                                v.setTextColor(textColor)
                                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.row_text_normal))
                            } else if (v is LinearLayout) {
                                for (k in 0 until v.childCount) {
                                    val row = v.getChildAt(k)

                                    if (row is TextView) {
                                        row.setTextColor(textColor)

                                        // In each nested LinearLayout, the child at index 0 gets
                                        // bold medium text and every later TextView gets normal
                                        // text.
                                        if (k == 0) {
                                            row.setTypeface(font, Typeface.BOLD)
                                            row.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.row_text_medium))
                                        } else {
                                            row.typeface = font
                                            row.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.row_text_normal))
                                        }
                                    }
                                }
                            }
                        }

                        //add view
                        requireView().findViewById<LinearLayout>(R.id.child_container).addView(tweetView)

                        // The index must advance on every pass, or the while loop would never end.
                        i++
                    }
                }

                //acrescentar mais views
                val item = layoutInflater.inflate(R.layout.layout_see_more_twitter, null)

                // The label text is set in code instead of coming from the layout.
                val seeMore = item.findViewById<TextView>(R.id.see_more_textview)
                seeMore.text = getString(R.string.see_more_male)

                //on click will open the twitter fragment
                item.setOnClickListener(
                        object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                //check if has internet
                                if (Utils.isOnline(activity!!)) {
                                    //check if valid twitterid

                                    val twitterId = App.instance.preferences.getString("PARAMS_TWITTERID", "")

                                    // An empty or missing id means the tap does nothing, while
                                    // being offline shows a toast instead.
                                    if (!twitterId.isNullOrEmpty())
                                        (activity as MainActivity).performTransaction(pt.aldalor.cascaiscidade.social_networks.Twitter.newInstance(twitterId, true))

                                } else
                                    Toast.makeText(activity, getString(R.string.need_internet), Toast.LENGTH_SHORT).show()
                            }
                        }
                )

                // Added last so the "see more" row sits below every tweet view.
                requireView().findViewById<LinearLayout>(R.id.child_container).addView(item)
            }
        }
    }
}
