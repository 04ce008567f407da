/*
 * Glide target that puts the loaded drawable into the image view and hides the progress bar; only
 * a successful load does either.
 */
package pt.aldalor.cascaiscidade

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

class ShowImageTarget(private val imageView: ImageView, private val loading: ProgressBar) : SimpleTarget<Drawable>() {
    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        imageView.setImageDrawable(resource)
        loading.visibility = View.GONE
    }
}
