/*
 * Once the dialog is shown, makes ForgotPasswordSubmitListener the positive button's click
 * handler, so pressing send validates the input and no longer closes the dialog by itself.
 */
package pt.aldalor.cascaiscidade.user_profile

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View

internal class ForgotPasswordDialogShowListener(internal val buttonListener: ForgotPasswordButtonListener, internal val dialog: AlertDialog, internal val input: View) : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface) {
        // Override the handler of the positive button
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(ForgotPasswordSubmitListener(this))
    }
}
