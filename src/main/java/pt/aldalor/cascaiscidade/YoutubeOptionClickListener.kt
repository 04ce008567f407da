/*
 * Starts YoutubeDetailActivity on click, passing the video id under the "videoId" extra, launched
 * from the given activity so it sits on that activity's task.
 */
package pt.aldalor.cascaiscidade

import android.app.Activity
import android.content.Intent
import android.view.View

import pt.aldalor.cascaiscidade.social_networks.youtube.YoutubeDetailActivity

class YoutubeOptionClickListener(private val activity: Activity, private val videoId: String) : View.OnClickListener {
    override fun onClick(v: View?) {
        val intent = Intent(activity, YoutubeDetailActivity::class.java)
        intent.putExtra("videoId", videoId)
        activity.startActivity(intent)
    }
}
