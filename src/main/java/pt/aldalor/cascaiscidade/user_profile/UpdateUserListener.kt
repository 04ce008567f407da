/*
 * Carries the profile fragment and the views of the profile display and edit form into the
 * backend's update-user callback. With these, the result can either switch the form back to
 * display mode or retry with the same views. The response goes to UpdateUserResultRunnable on the
 * UI thread only while the fragment is attached.
 */
package pt.aldalor.cascaiscidade.user_profile

import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.microsoft.appcenter.utils.HandlerUtils
import pt.aldalor.backend.services.Listener

class UpdateUserListener(val profile: UserProfile, val username: TextView,val usernameEdit: EditText, val email: TextView, val emailEdit: EditText,
                         val phoneNumber: TextView, val phoneNumberEdit: EditText, val userPhoto: ImageView, val userPhotoEdit: ImageView,
                         val logoutButton: Button, val editButton: Button, val traceStatus: TextView, val traceStatusLayout: LinearLayout,
                         val traceEdit: Switch?
) : Listener<Any?> {
    override fun onResponse(response: Any?) {
        if (profile.isAdded) {
            HandlerUtils.runOnUiThread(UpdateUserResultRunnable(this, response)
            )
        }
    }
}
