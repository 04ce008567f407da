/*
 * Clicking the view sends the user to the store through Utils.goToGoogleStore.
 */
package pt.aldalor.cascaiscidade

import android.app.Activity
import android.view.View

class UpdateDialogStoreListener(private val activity: Activity) : View.OnClickListener {
    override fun onClick(v: View?) {
        Utils.goToGoogleStore(activity)
    }
}
