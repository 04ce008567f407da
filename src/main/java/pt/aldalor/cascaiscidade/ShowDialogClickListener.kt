/*
 * On a dialog button click, finishes the activity for FINISH_WITH_OK or goes back for
 * BACK_WITH_OK; any other flag does nothing.
 */
package pt.aldalor.cascaiscidade

import android.app.Activity
import android.content.DialogInterface

class ShowDialogClickListener(private val flag: Int, private val activity: Activity) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (flag == FINISH_WITH_OK) activity.finish()
        else if (flag == BACK_WITH_OK) activity.onBackPressed()
    }
}
