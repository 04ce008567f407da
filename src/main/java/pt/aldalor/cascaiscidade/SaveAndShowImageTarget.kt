/*
 * Glide target that shows the loaded bitmap, hides the loading spinner and then saves the bitmap
 * to internal storage under the image's path.
 */
package pt.aldalor.cascaiscidade

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

import pt.aldalor.backend.database.tables.image.Image

class SaveAndShowImageTarget(private val imageView: ImageView, private val loading: ProgressBar, private val image: Image) : SimpleTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        imageView.setImageBitmap(resource)
        loading.visibility = View.GONE
        App.instance.backOffice.saveToInternalStorage(image.path, resource)
    }
}
