/*
 * Applies a custom login result to the profile screen on the UI thread. A null response means
 * success, which the stored Approved_ flag then splits into approved and pending. A non-null
 * response is matched exactly against known server error texts. Each failure branch shows a
 * message in the error label and re-enables the login buttons.
 */
package pt.aldalor.cascaiscidade.user_profile

import android.view.View
import android.widget.Toast
import pt.aldalor.cascaiscidade.R

internal class CustomLoginResponseRunnable(private val listener: CustomLoginListener, private val response: Any?) : Runnable {
    override fun run() {
        val profile = listener.profile
        // The loading dialog may be null or already closed, so both are checked before dismissing
        // it.
        if (profile.loadingBar != null && profile.loadingBar!!.isShowing)
            profile.loadingBar!!.dismiss()

        // Update UI, usually must be on Main Thread
        if (response == null) {
            // Defaults to false when the key is missing, so an unset flag is treated as pending.
            val approved = profile.preferences.getBoolean("Approved_", false)
            if (!approved) {
                listener.errorMessage.text = profile.getString(R.string.pendente)
                listener.errorMessage.visibility = View.VISIBLE
                profile.enableDisableLoginsButton(listener.rootView, true)
            } else {
                Toast.makeText(profile.activity, profile.getString(R.string.login_efetuado), Toast.LENGTH_SHORT).show()
                profile.preferences.getInt("UserId_", -1)
            }
            // Runs after every null response, for approved and pending users alike.
            profile.updateLayout()
        } else if (response == "\"Invalid login.\"") {
            listener.errorMessage.text = profile.getString(R.string.invalid_password)
            listener.errorMessage.visibility = View.VISIBLE
            profile.enableDisableLoginsButton(listener.rootView, true)
        } else if (response == "\"App User not found.\"") {
            listener.errorMessage.text = profile.getString(R.string.dados_invalidos)
            listener.errorMessage.visibility = View.VISIBLE
            profile.enableDisableLoginsButton(listener.rootView, true)
        } else {
            listener.errorMessage.text = profile.getString(R.string.error)
            listener.errorMessage.visibility = View.VISIBLE
            profile.enableDisableLoginsButton(listener.rootView, true)
        }
    }
}
