/*
 * Logout result callback that writes the returned Status to the info log under the google logout
 * tag.
 */
package pt.aldalor.cascaiscidade.user_profile

import android.util.Log
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status

internal object LogoutResultLogger : ResultCallback<Status> {
    override fun onResult(status: Status) {
        Log.i("google logout", status.toString())
    }

}
