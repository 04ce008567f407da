/*
 * Passes a social login result to SocialLoginResponseRunnable on the UI thread, but only while the
 * profile fragment is still attached.
 */
package pt.aldalor.cascaiscidade.user_profile

import com.microsoft.appcenter.utils.HandlerUtils
import pt.aldalor.backend.services.Listener

class SocialLoginListener internal constructor(internal val profile: UserProfile) : Listener<Any?> {
    override fun onResponse(response: Any?) {

        if (profile.isAdded) {
            HandlerUtils.runOnUiThread(SocialLoginResponseRunnable(this, response))
        }
    }
}
