/*
 * Opens the given image link in FullScreenImage on click, launched from the application context
 * with a new-task flag.
 */
package pt.aldalor.cascaiscidade

import android.content.Intent
import android.view.View

class RattingImageClickListener(private val imageLink: String) : View.OnClickListener {
    override fun onClick(v: View?) {
        val intent = Intent(App.instance, FullScreenImage::class.java)
        intent.putExtra("ImagePath", imageLink)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        App.instance.startActivity(intent)
    }
}
