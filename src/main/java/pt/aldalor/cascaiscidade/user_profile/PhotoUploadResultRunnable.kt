/*
 * Finishes a photo upload on the UI thread. On a null response it reloads both user photo views
 * and shows a success toast; otherwise it shows a generic error toast.
 */
package pt.aldalor.cascaiscidade.user_profile

import android.widget.Toast
import pt.aldalor.cascaiscidade.R

internal class PhotoUploadResultRunnable(private val responseRunnable: PhotoUploadResponseRunnable) : Runnable {
    override fun run() {
        val task = responseRunnable.listener.task
        val profile = task.profile

        if (responseRunnable.response == null) {
            profile.fetchUserPicture(profile.view!!.findViewById(R.id.userphoto))
            profile.fetchUserPicture(profile.view!!.findViewById(R.id.userphoto_edit))

            Toast.makeText(profile.activity, profile.getString(R.string.photo_updated), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(profile.activity, profile.getString(R.string.error), Toast.LENGTH_SHORT).show()
        }

        // Runs on both outcomes, so the browse button works again after success or failure.
        task.browsePhotoBtn.isEnabled = true
    }

}
