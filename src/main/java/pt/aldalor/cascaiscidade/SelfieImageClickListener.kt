/*
 * Opens the image's local path, not its source link, in FullScreenImage when the view is clicked.
 */
package pt.aldalor.cascaiscidade

import android.app.Activity
import android.content.Intent
import android.view.View

import pt.aldalor.backend.database.tables.image.Image

class SelfieImageClickListener(private val activity: Activity, private val image: Image) : View.OnClickListener {
    override fun onClick(v: View?) {
        val intent = Intent(activity, FullScreenImage::class.java)
        intent.putExtra("ImagePath", image.path)
        activity.startActivity(intent)
    }
}
