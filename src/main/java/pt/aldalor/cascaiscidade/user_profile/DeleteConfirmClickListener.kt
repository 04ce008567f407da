/*
 * Runs when the user confirms deletion and first logs an analytics event. If the device is online,
 * it sends the backend delete request behind a wait dialog and passes the dialog to
 * DeleteUserListener, which reports the result. If the device is offline, it shows a no-internet
 * toast and sends nothing.
 */
package pt.aldalor.cascaiscidade.user_profile

import android.app.ProgressDialog
import android.content.DialogInterface
import android.widget.Toast
import com.microsoft.appcenter.analytics.Analytics
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils

class DeleteConfirmClickListener(val accountClick: DeleteAccountClickListener) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {

        Analytics.trackEvent(
            Utils.AnalyticsAppCenter.Login.name,
            Utils.getAnalyticsMap("DeleteAccount")
        )
        val activity = (accountClick.profile).requireActivity()
        if (Utils.isOnline(activity)) {
            // The back button can cancel the wait dialog, but a touch outside it cannot.
            // Cancelling only dismisses the dialog and does not stop the delete request.
            val progress = ProgressDialog(accountClick.profile.activity)

            progress.isIndeterminate = true
            progress.setCancelable(true)
            progress.setCanceledOnTouchOutside(false)
            progress.show()
            progress.setContentView(R.layout.wait)
            progress.setOnCancelListener(ProgressCancelListener(progress))
            App.instance.backOffice.deleteUser(DeleteUserListener(this, progress))
        } else Toast.makeText(
            (accountClick.profile).requireActivity(),
            accountClick.profile.getString(R.string.no_internet),
            Toast.LENGTH_SHORT
        ).show()
    }
}
