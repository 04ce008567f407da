/*
 * Handles the forgot-password reply. If the profile fragment is still attached, it re-enables the
 * login buttons on the UI thread and shows one of three toasts. Only a null response counts as
 * success and dismisses the dialog, so after an error the user can retry in the same dialog.
 */
package pt.aldalor.cascaiscidade.user_profile

import com.microsoft.appcenter.utils.HandlerUtils
import android.widget.Toast
import pt.aldalor.backend.services.Listener
import pt.aldalor.cascaiscidade.R

class ForgotPasswordResponseListener internal constructor(private val submitListener: ForgotPasswordSubmitListener) : Listener<Any?> {
    override fun onResponse(response: Any?) {

        // The profile is reached back through the submit, show and button listeners that built
        // this request.
        if (submitListener.showListener.buttonListener.profile.isAdded) {
            HandlerUtils.runOnUiThread {
                val profile = submitListener.showListener.buttonListener.profile
                profile.enableDisableLoginsButton(profile.rootView, true)
                when {
                    // This branch must stay ahead of the general non-null branch, or the
                    // no-account message would never be chosen.
                    response is String && response.contains("User not found") -> {
                        Toast.makeText(profile.requireActivity(), profile.getString(R.string.forgot_password_no_account), Toast.LENGTH_SHORT).show()
                    }
                    response != null -> {
                        Toast.makeText(profile.requireActivity(), profile.getString(R.string.forgot_password_error), Toast.LENGTH_SHORT).show()
                    }
                    else -> {
                        Toast.makeText(profile.requireActivity(), profile.getString(R.string.forgot_password_success), Toast.LENGTH_SHORT).show()
                        submitListener.showListener.dialog.dismiss()
                    }
                }

            }
        }
    }
}
