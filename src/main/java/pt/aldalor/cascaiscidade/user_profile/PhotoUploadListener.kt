/*
 * Forwards the photo upload result to PhotoUploadResponseRunnable on the UI thread, and drops it
 * if the profile fragment is detached.
 */
package pt.aldalor.cascaiscidade.user_profile

import com.microsoft.appcenter.utils.HandlerUtils
import pt.aldalor.backend.services.Listener

class PhotoUploadListener internal constructor(internal val task: PhotoUploadTask) : Listener<Any?> {
    override fun onResponse(response: Any?) {

        if (task.profile.isAdded) {
            HandlerUtils.runOnUiThread(PhotoUploadResponseRunnable(this, response))
        }
    }
}
