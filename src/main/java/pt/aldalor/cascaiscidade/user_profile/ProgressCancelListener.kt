/*
 * Cancel handler for the wait dialog; it just dismisses the dialog it was given.
 */
package pt.aldalor.cascaiscidade.user_profile

import android.app.ProgressDialog
import android.content.DialogInterface

class ProgressCancelListener(private val progress: ProgressDialog) :
    DialogInterface.OnCancelListener {

    override fun onCancel(dialog: DialogInterface) {
        progress.dismiss()
    }
}
