/*
 * Shows a single video in an embedded player inside a fragment. onCreateView reads the video id
 * and an optional theme from the fragment arguments, styles the navigation bar with that theme,
 * then starts asynchronous initialization of a child player fragment. The video id is stored in a
 * field that the listener reads later, so it must be set before initialize is called.
 */
package pt.aldalor.cascaiscidade.social_networks.youtube

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade.YOUTUBE_DEV_KEY

class YoutubeDetail : Fragment() {

    /**
     * Set only after a fresh, successful initialization with a video id. It is cleared on failure
     * and is null while initialization is still pending.
     */
    private var youtubePlayer: YouTubePlayer? = null
    private var videoid: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_youtube_detail, container, false)

        if (arguments != null) {
            videoid = arguments!!.getString("VIDEOID")

            // The navigation bar is styled only when a theme is passed; without one it stays as
            // inflated.
            if (arguments!!.getString("INFO_THEME") != null) {
                val infoTheme = arguments!!.getString("INFO_THEME")!!
                Utils.navigationBar(view, infoTheme, activity!!)
            }
        }

        // The player fragment is only added on first creation; on recreation the fragment manager
        // restores the child, so adding again would duplicate it, and the restored one is
        // initialized again.
        val youtubeFragment = childFragmentManager.findFragmentById(R.id.youtube_fragment) as YouTubePlayerSupportFragment?
            ?: YouTubePlayerSupportFragment.newInstance().also { childFragmentManager.beginTransaction().add(R.id.youtube_fragment, it).commitAllowingStateLoss() }

        youtubeFragment.initialize(YOUTUBE_DEV_KEY, object : YouTubePlayer.OnInitializedListener {
            override fun onInitializationSuccess(provider: YouTubePlayer.Provider, youTubePlayer: YouTubePlayer, wasRestored: Boolean) {
                // A restored player keeps its own state, so the video is cued only on fresh
                // creation. With a null id the player is left empty. cueVideo loads the video
                // without starting playback.
                if (!wasRestored && videoid != null) {
                    this@YoutubeDetail.youtubePlayer = youTubePlayer
                    this@YoutubeDetail.youtubePlayer!!.addFullscreenControlFlag(8)
                    this@YoutubeDetail.youtubePlayer!!.setShowFullscreenButton(false)
                    this@YoutubeDetail.youtubePlayer!!.cueVideo(videoid)
                }
            }

            override fun onInitializationFailure(provider: YouTubePlayer.Provider, result: YouTubeInitializationResult) {
                this@YoutubeDetail.youtubePlayer = null

            }
        })

        return view
    }

}
