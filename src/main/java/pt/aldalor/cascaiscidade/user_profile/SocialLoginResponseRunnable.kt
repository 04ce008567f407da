/*
 * Shows a social login outcome on the UI thread. A null response means success: it shows the
 * logged-in toast and refreshes the layout.
 */
package pt.aldalor.cascaiscidade.user_profile

import android.widget.Toast
import pt.aldalor.cascaiscidade.R

internal class SocialLoginResponseRunnable(private val listener: SocialLoginListener, private val response: Any?) : Runnable {
    override fun run() {
        // Update UI, usually must be on Main Thread
        val profile = listener.profile
        if (response == null) {
            Toast.makeText(profile.activity, profile.getString(R.string.login_efetuado), Toast.LENGTH_SHORT).show()
            profile.updateLayout()
        } else {
            Toast.makeText(profile.activity, profile.getString(R.string.error), Toast.LENGTH_SHORT).show()
            // The buttons are re-enabled only on failure, so the user can try again.
            profile.enableDisableLoginsButton(profile.rootView, true)
        }
    }

}
