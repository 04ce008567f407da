/*
 * When the progress dialog is cancelled, dismisses it and then navigates back from the activity it
 * was shown on.
 */
package pt.aldalor.cascaiscidade

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface

class NotifIdCheckCancelListener(private val progress: ProgressDialog, private val activity: Activity) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        progress.dismiss()
        activity.onBackPressed()
    }
}
