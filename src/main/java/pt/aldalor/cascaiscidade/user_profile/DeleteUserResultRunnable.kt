/*
 * Finishes account deletion on the UI thread. It closes the wait dialog, then treats a null
 * response as success and logs the user out, while any non-null response shows a generic error
 * toast.
 */
package pt.aldalor.cascaiscidade.user_profile

import android.widget.Toast
import pt.aldalor.cascaiscidade.R

class DeleteUserResultRunnable (private val listener: DeleteUserListener, private  val response: Any?) : Runnable {
    override fun run() {
        listener.progress.dismiss()
        if(response == null) {
            listener.confirm.accountClick.profile.Logout(0)
        } else {
            Toast.makeText(
                listener.confirm.accountClick.profile.activity,
                listener.confirm.accountClick.profile.getString(R.string.error_message),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
