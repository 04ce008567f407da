/*
 * Activity that plays one video whose id comes from the launching intent's "videoId" extra. It
 * reuses the fragment's layout but hides its toolbar, then initializes the player fragment
 * asynchronously. The listener cues the video only when the player is freshly created and a video
 * id was given.
 */
package pt.aldalor.cascaiscidade.social_networks.youtube

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.YOUTUBE_DEV_KEY

class YoutubeDetailActivity : AppCompatActivity() {

    /**
     * Holds the player only after a fresh, successful initialization with a video id; it is null
     * otherwise.
     */
    private var youtubePlayer: YouTubePlayer? = null
    private var videoid: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_youtube_detail)

        if (intent.extras != null) {
            videoid = intent.extras!!.getString("videoId")
        }

        val myToolbar = findViewById<View>(R.id.toolbar)
        // The shared layout's toolbar is not used here, so it is hidden and takes no space.
        myToolbar.visibility = View.GONE

        // The player is added on first creation only; on recreation after a configuration change
        // the restored one is initialized again.
        val youtubeFragment = supportFragmentManager.findFragmentById(R.id.youtube_fragment) as YouTubePlayerSupportFragment?
            ?: YouTubePlayerSupportFragment.newInstance().also { supportFragmentManager.beginTransaction().add(R.id.youtube_fragment, it).commitAllowingStateLoss() }

        youtubeFragment.initialize(YOUTUBE_DEV_KEY, object : YouTubePlayer.OnInitializedListener {
            override fun onInitializationSuccess(provider: YouTubePlayer.Provider, youTubePlayer: YouTubePlayer, wasRestored: Boolean) {
                // Unlike the fragment, this activity leaves the player's fullscreen button at its
                // default. With no "videoId" extra, nothing is cued and the player stays empty.
                if (!wasRestored && videoid != null) {
                    this@YoutubeDetailActivity.youtubePlayer = youTubePlayer
                    this@YoutubeDetailActivity.youtubePlayer!!.addFullscreenControlFlag(8)
                    this@YoutubeDetailActivity.youtubePlayer!!.cueVideo(videoid)
                }
            }

            override fun onInitializationFailure(provider: YouTubePlayer.Provider, result: YouTubeInitializationResult) {
                this@YoutubeDetailActivity.youtubePlayer = null

            }
        })
    }
}
