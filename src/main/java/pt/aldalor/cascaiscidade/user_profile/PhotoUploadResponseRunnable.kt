package pt.aldalor.cascaiscidade.user_profile

/**
 * Re-enables the login buttons, then posts the result handling to the activity.
 */
internal class PhotoUploadResponseRunnable(val listener: PhotoUploadListener, val response: Any?) : Runnable {
    override fun run() {
        val profile = listener.task.profile
        // Buttons are re-enabled on every response, success or failure.
        profile.enableDisableLoginsButton(profile.rootView, true)

        // Update UI, usually must be on Main Thread
        profile.requireActivity().runOnUiThread(PhotoUploadResultRunnable(this))
    }
}
