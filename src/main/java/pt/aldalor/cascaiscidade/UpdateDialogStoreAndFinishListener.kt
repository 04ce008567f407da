/*
 * On a dialog button press, opens the store page and then finishes the current activity.
 */
package pt.aldalor.cascaiscidade

import android.app.Activity
import android.content.DialogInterface

class UpdateDialogStoreAndFinishListener(private val activity: Activity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        Utils.goToGoogleStore(activity)
        activity.finish()
    }
}
