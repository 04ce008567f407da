/*
 * Applies a profile load result. A null response re-enables the login buttons and builds the
 * signed-in layout, the String 404 calls Logout(-1), and any other response is ignored.
 */
package pt.aldalor.cascaiscidade.user_profile

internal class ProfileLoadResponseRunnable(private val listener: ProfileLoadListener, private val response: Any?) : Runnable {
    override fun run() {
        // Update UI, usually must be on Main Thread

        if (response == null) {
            listener.profile.enableDisableLoginsButton(listener.profile.rootView, true)
            listener.profile.setupSignedLayout(listener.profile.rootView)
        } else {
            if (response is String && response == "404") {
                listener.profile.Logout(-1)
            }
        }
    }

}
