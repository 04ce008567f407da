/*
 * Opens FullScreenImage with the image's source link as "ImagePath" when the view is clicked.
 */
package pt.aldalor.cascaiscidade

import android.content.Intent
import android.view.View

import pt.aldalor.backend.database.tables.image.Image

class ImageViewClickListener(private val image: Image) : View.OnClickListener {
    override fun onClick(v: View?) {
        val intent = Intent(App.instance, FullScreenImage::class.java)
        intent.putExtra("ImagePath", image.sourceLink)
        // Required when starting an activity from the application context.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        App.instance.startActivity(intent)
    }
}
