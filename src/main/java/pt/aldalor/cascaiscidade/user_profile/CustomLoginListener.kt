/*
 * Receives the result of a custom login call and, while the profile fragment is still attached,
 * hands it to CustomLoginResponseRunnable on the UI thread with the error label and root view.
 */
package pt.aldalor.cascaiscidade.user_profile

import android.view.View
import android.widget.TextView
import com.microsoft.appcenter.utils.HandlerUtils
import pt.aldalor.backend.services.Listener

class CustomLoginListener internal constructor(internal val profile: UserProfile,
                                                        internal val errorMessage: TextView,
                                                        internal val rootView: View) : Listener<Any?> {
    override fun onResponse(response: Any?) {
        // Responses that arrive after the fragment is detached are dropped, which skips the
        // runnable's getString and view updates once the fragment has no host.
        if (profile.isAdded) {
            HandlerUtils.runOnUiThread(CustomLoginResponseRunnable(this, response))
        }
    }
}
