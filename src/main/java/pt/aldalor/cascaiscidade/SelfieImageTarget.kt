/*
 * Glide target that first saves the loaded bitmap to internal storage under the image's path, then
 * loads that saved file back into the view.
 */
package pt.aldalor.cascaiscidade

import android.app.Activity
import android.graphics.Bitmap
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

import java.io.File

import pt.aldalor.backend.database.tables.image.Image

class SelfieImageTarget(private val image: Image, private val activity: Activity, private val imageView: ImageView) : SimpleTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        val imagePath = App.instance.backOffice.saveToInternalStorage(image.path, resource)
        val imageFile = File(imagePath)
        // The displayed image is read from the stored file, centred inside, with a white
        // placeholder and no animation.
        Glide.with(activity).load(imageFile)
                .apply(RequestOptions().centerInside().placeholder(R.color.white).dontAnimate()).into(imageView)
    }
}
