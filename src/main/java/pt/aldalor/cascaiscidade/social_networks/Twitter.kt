/*
 * Shows a Twitter timeline in a list. It uses a user timeline when a screen name was given, and
 * otherwise a search on the hashtag stored in preferences under TwitterHashtag. The newInstance
 * factories put their settings in the fragment arguments, onCreate reads them back, and
 * onViewCreated builds the timeline and the adapter. While the fragment is resumed, a Timer asks
 * the adapter to refresh every 30 seconds by posting to the main thread, and onStop cancels it.
 * The adapter is lateinit and set in onViewCreated, which runs before onResume starts the timer.
 */
package pt.aldalor.cascaiscidade.social_networks

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.ListFragment
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.models.Tweet
import com.twitter.sdk.android.tweetui.SearchTimeline
import com.twitter.sdk.android.tweetui.TimelineResult
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter
import com.twitter.sdk.android.tweetui.UserTimeline
import java.util.Timer
import java.util.TimerTask
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils

class Twitter : ListFragment() {
    internal lateinit var adapter: TweetTimelineListAdapter
    private var screenName: String? = null
    private var showToolbar = false
    /**
     * -1 means no limit was given, so the timeline builders keep their own per-request default.
     */
    private var maxResults = -1
    private var timer: Timer? = null
    private lateinit var timerTask: TimerTask
    /**
     * Defaults to true, so fragments from the first two factories refresh on their own.
     */
    private var refreshAutomatically = true

    /**
     * Posts the periodic timeline refresh from the timer thread to the main thread
     */
    internal val handler = Handler()

    // Each setter also keeps its value in the arguments, which onCreate reads back when the
    // fragment is recreated through its default constructor.
    private fun args(): Bundle = arguments ?: Bundle().also { arguments = it }

    private fun setMaxResults(maxResults: Int?) {
        // maxResults must be non-null, because the !! throws on null.
        this.maxResults = maxResults!!
        args().putInt("maxResults", maxResults)
    }

    private fun setScreenName(screenName: String?) {
        this.screenName = screenName
        args().putString("userHashTag", screenName)
    }

    private fun setShowToolbar(showToolbar: Boolean) {
        this.showToolbar = showToolbar
        args().putBoolean("showToolbar", showToolbar)
    }

    private fun setRefreshAutomatically(refreshAutomatically: Boolean) {
        this.refreshAutomatically = refreshAutomatically
        args().putBoolean("refreshAutomatically", refreshAutomatically)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            screenName = it.getString("userHashTag")
            // Absent keys fall back to the field defaults: -1 for no limit and true for
            // refreshing. A missing showToolbar reads as false.
            showToolbar = it.getBoolean("showToolbar")
            maxResults = it.getInt("maxResults", -1)
            refreshAutomatically = it.getBoolean("refreshAutomatically", true)
        }
    }

    override fun onResume() {
        super.onResume()
        // With refreshing off, no timer runs, so the list gets no scheduled refresh.
        if (refreshAutomatically) startTimer()
    }

    fun startTimer() {
        // A resume after a pause without a stop still has a running timer, which is cancelled
        // first so only one refreshes.
        stoptimertask()
        timer = Timer()
        initializeTimerTask()
        // A delay of 0 fires one refresh at once. After that it fires every 30000 ms on the
        // Timer's own background thread.
        timer!!.schedule(timerTask, 0, 30000)
    }

    fun stoptimertask() {
        if (timer != null) {
            // A cancelled Timer cannot schedule again, so the field is cleared and startTimer
            // always builds a new one.
            timer!!.cancel()
            timer = null
        }
    }

    override fun onStop() {
        // Stopping here rather than in onPause keeps refreshing while the fragment is paused but
        // still started.
        stoptimertask()
        super.onStop()
    }

    fun initializeTimerTask() {
        // A new TimerTask is built for each timer, because a TimerTask that was already scheduled
        // cannot be scheduled again.
        timerTask = object : TimerTask() {
            override fun run() {
                // The refresh works on the adapter and its views, so it is posted to the main
                // thread. Its success and failure results are both ignored.
                handler.post { adapter.refresh(object : Callback<TimelineResult<Tweet>>() {
                    override fun success(result: Result<TimelineResult<Tweet>>) {

                    }

                    override fun failure(exception: TwitterException) {

                    }
                }) }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_twitter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val preferences = App.instance.preferences
        // The toolbar is made visible only on request. Otherwise it is left as the layout defines
        // it.
        if (showToolbar) {
            view.findViewById<View>(R.id.toolbar).visibility = View.VISIBLE
            Utils.navigationBar(view, resources.getString(R.string.twitter_label), getActivity()!!)
        }

        // Every factory passes a non-null name, so the search branch is reached only when the
        // fragment is created without them. For example, newInstance("name", 5, false) gives a
        // user timeline fetching 5 tweets per request and no timer.
        if (screenName != null) {
            val userTimeline: UserTimeline
            if (maxResults != -1) {
                userTimeline = UserTimeline.Builder().maxItemsPerRequest(maxResults).screenName(screenName).build()
            } else {
                userTimeline = UserTimeline.Builder().screenName(screenName).build()
            }
            adapter = TweetTimelineListAdapter(getActivity()!!, userTimeline)
            listAdapter = adapter
        } else {
            // "#utad" is used when no hashtag has been stored.
            val hashTag =preferences.getString("TwitterHashtag", "#utad")
            val searchTimeline: SearchTimeline
            if (maxResults != -1) {
                searchTimeline = SearchTimeline.Builder()
                        .maxItemsPerRequest(maxResults)
                        .query(hashTag)
                        .build()
            } else {
                searchTimeline = SearchTimeline.Builder()
                        .query(hashTag)
                        .build()
            }

            adapter = TweetTimelineListAdapter(getActivity()!!, searchTimeline)
            listAdapter = adapter
        }
    }

    companion object {


        /**
         * Each factory sets the field and the argument together, so the settings survive the
         * fragment being recreated.
         */
        fun newInstance(screenName: String): Fragment {
            val twitter = Twitter()
            twitter.setScreenName(screenName)
            twitter.setShowToolbar(false)
            return twitter
        }

        fun newInstance(screenName: String, showToolbar: Boolean): Fragment {
            val twitter = Twitter()
            twitter.setScreenName(screenName)
            twitter.setShowToolbar(showToolbar)
            return twitter
        }

        fun newInstance(screenName: String, maxResults: Int?, refreshAutomatically: Boolean): Fragment {
            val twitter = Twitter()
            twitter.setScreenName(screenName)
            twitter.setMaxResults(maxResults)
            twitter.setShowToolbar(false)
            twitter.setRefreshAutomatically(refreshAutomatically)
            return twitter
        }
    }
}
