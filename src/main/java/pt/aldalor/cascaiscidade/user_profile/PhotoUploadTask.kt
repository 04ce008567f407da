/*
 * Background task that encodes the chosen bitmap as Base64 and sends it through the backend's
 * updateUserPhoto. PhotoUploadListener receives the result, and the task keeps the profile and
 * browse button for the result runnables to update.
 */
package pt.aldalor.cascaiscidade.user_profile

import android.graphics.Bitmap
import android.os.AsyncTask
import android.widget.FrameLayout
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.Utils

class PhotoUploadTask internal constructor(internal val profile: UserProfile,
                                                    internal val browsePhotoBtn: FrameLayout,
                                                    private val bitmapReceived: Bitmap) : AsyncTask<Void, Void, Void>() {
    override fun doInBackground(vararg params: Void): Void? {
        App.instance.backOffice.updateUserPhoto(PhotoUploadListener(this),
                Utils.getImageBase64(bitmapReceived))
        return null
    }

}
