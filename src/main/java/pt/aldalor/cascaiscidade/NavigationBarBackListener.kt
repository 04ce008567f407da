/*
 * Clicking the view triggers the activity's back navigation through onBackPressed.
 */
package pt.aldalor.cascaiscidade

import android.app.Activity
import android.view.View

class NavigationBarBackListener(private val activity: Activity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.onBackPressed()
    }
}
