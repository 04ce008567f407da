/*
 * Closes the activity when the dialog button is pressed, whichever button it is.
 */
package pt.aldalor.cascaiscidade

import android.app.Activity
import android.content.DialogInterface

class UpdateDialogFinishListener(private val activity: Activity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity.finish()
    }
}
