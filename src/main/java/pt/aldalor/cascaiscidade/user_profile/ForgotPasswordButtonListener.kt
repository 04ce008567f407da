package pt.aldalor.cascaiscidade.user_profile

import android.app.AlertDialog
import android.view.View
import pt.aldalor.cascaiscidade.R

/**
 * Opens a non-cancelable dialog asking for the email to send a password reset to.
 */
class ForgotPasswordButtonListener internal constructor(internal val profile: UserProfile) : View.OnClickListener {
    override fun onClick(v: View) {
        val input = profile.layoutInflater.inflate(R.layout.layout_edit_text, null)

        // Create custom dialog object
        val dialog = AlertDialog.Builder(profile.activity)
                // Set the dialog layout
                .setView(input)
                // Show a message on the dialog
                .setMessage(profile.getString(R.string.forgot_password_message))
                .setTitle(profile.getString(R.string.warning))
                // This will be overridden in onShowListener
                .setPositiveButton(profile.getString(R.string.send), null)
                // Set text for negative button and null callback (unnecessary as parameter is nullable)
                .setNegativeButton(profile.getString(R.string.cancelar), null)
                // Set dialog is not cancelable
                .setCancelable(false)
                .create()

        // Display the custom alert dialog on interface
        dialog.setOnShowListener(ForgotPasswordDialogShowListener(this, dialog, input))
        // The show listener is set before show() so it runs the first time the dialog appears.
        dialog.show()
    }
}
