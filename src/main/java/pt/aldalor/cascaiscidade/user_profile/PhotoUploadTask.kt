package pt.aldalor.cascaiscidade.user_profile

import android.graphics.Bitmap
import android.os.AsyncTask
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.Utils

/**
 * Uploads the bitmap held in bitmapReceived as a Base64 photo; the result is handled by
 * PhotoUploadListener with this task as context.
 */
class PhotoUploadTask internal constructor(internal val profile: UserProfile,
                                                    internal val updatePhotoText: FrameLayout,
                                                    private val bitmapReceived: Ref.ObjectRef<*>) : AsyncTask<Void, Void, Void>() {
    override fun doInBackground(vararg arg0: Void): Void? {
        // The element is cast to Bitmap, so a null or non-Bitmap element throws here, on the
        // background thread.
        App.instance.backOffice.updateUserPhoto(PhotoUploadListener(this),
                Utils.getImageBase64(bitmapReceived.element as Bitmap))
        return null
    }

}
