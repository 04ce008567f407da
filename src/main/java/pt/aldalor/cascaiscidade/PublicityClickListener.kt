/*
 * Shows the publicity's image URL full screen on click; it starts from the calling activity, so no
 * new-task flag is set.
 */
package pt.aldalor.cascaiscidade

import android.app.Activity
import android.content.Intent
import android.view.View

import pt.aldalor.backend.database.tables.Publicity

class PublicityClickListener(private val activity: Activity, private val publicityItem: Publicity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val intent = Intent(activity, FullScreenImage::class.java)
        intent.putExtra("ImagePath", publicityItem.geturlImage())
        activity.startActivity(intent)
    }
}
