/*
 * Shows a screen with two buttons that each open a SocialFeed: one for the user's own publications
 * and one for the general wall. The personal button first checks for a stored user id. If there is
 * none, it shows the no_login message and does not navigate.
 */
package pt.aldalor.cascaiscidade.social_feed

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.MainActivity
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils

class PreSocialFeed : Fragment() {
    private var activity: Activity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.pre_social_feed, container, false)
        Utils.navigationBar(view, getString(R.string.feed), getActivity()!!)
        activity = getActivity()
        view.findViewById<Button>(R.id.btmypub).setOnClickListener {
            if (checkUserHasSession()) {
                val bundle = Bundle()
                // This flag is the only difference from the wall button, which passes a SocialFeed
                // with no arguments.
                bundle.putBoolean("isPersonalFeed", true)
                val socialFeed = SocialFeed()
                socialFeed.arguments = bundle
                (activity as MainActivity).performTransaction(socialFeed)
            } else {
                AlertDialog.Builder(context).setMessage(context!!.getString(R.string.no_login))
                        .setPositiveButton("OK") { _, _ -> }.show()
            }
        }
        // There is no session check here, so the wall opens for logged-out users too.
        view.findViewById<Button>(R.id.btmural).setOnClickListener { (activity as MainActivity).performTransaction(SocialFeed()) }
        return view
    }

    companion object {
        private fun checkUserHasSession(): Boolean {
            // A stored UserId_ of -1, or no stored value, counts as no session. Any other id,
            // including 0, counts as logged in.
            return App.instance.preferences.getInt("UserId_",-1)!=-1
        }
    }
}
