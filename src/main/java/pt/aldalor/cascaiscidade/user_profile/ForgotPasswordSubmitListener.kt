/*
 * Runs when send is pressed in the forgot-password dialog. It reads and trims the e-mail from the
 * dialog's edit_text, then either posts it to the backend or shows an invalid-email toast and
 * leaves the dialog open.
 */
package pt.aldalor.cascaiscidade.user_profile

import android.view.View
import android.widget.EditText
import android.widget.Toast
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils

internal class ForgotPasswordSubmitListener(internal val showListener: ForgotPasswordDialogShowListener) : View.OnClickListener {
        override fun onClick(button: View) {
            var email = showListener.input.findViewById<EditText>(R.id.edit_text).text.toString()
            // Trimming first keeps leading or trailing spaces from failing validation.
            email = email.trim()
            val profile = showListener.buttonListener.profile

            if (Utils.validEmail(email)) {
                // The buttons stay disabled until ForgotPasswordResponseListener re-enables them
                // on the reply.
                profile.enableDisableLoginsButton(profile.rootView, false)

                // call the forgot password service
                App.instance.backOffice.postForgotPassword(email, ForgotPasswordResponseListener(this))
            } else {
                val context = profile.requireActivity()
                Toast.makeText(context, profile.getString(R.string.invalid_email), Toast.LENGTH_SHORT).show()
            }
        }
    }
