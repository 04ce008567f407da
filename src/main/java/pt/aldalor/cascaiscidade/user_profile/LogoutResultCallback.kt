/*
 * Logout result callback that ignores the returned Status, for calls whose outcome needs no
 * handling.
 */
package pt.aldalor.cascaiscidade.user_profile

import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status

internal object LogoutResultCallback : ResultCallback<Status> {
    override fun onResult(status: Status) {
        //NO OP
    }

}
