/*
 * Receives the delete-user result and forwards it to DeleteUserResultRunnable on the UI thread,
 * but only while the profile fragment is still attached; otherwise the result is dropped.
 */
package pt.aldalor.cascaiscidade.user_profile

import android.app.ProgressDialog
import com.microsoft.appcenter.utils.HandlerUtils
import pt.aldalor.backend.services.Listener

class DeleteUserListener (val confirm: DeleteConfirmClickListener, val progress: ProgressDialog): Listener<Any?> {
    override fun onResponse(response: Any?) {
        if (confirm.accountClick.profile.isAdded) {
            HandlerUtils.runOnUiThread(DeleteUserResultRunnable(this, response)
            )
        }
    }
}
