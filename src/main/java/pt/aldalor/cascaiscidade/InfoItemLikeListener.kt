/*
 * Applies the server's reply to a like toggle on an InfoItem: a JsonObject updates the count text,
 * the heart icon and the item's like state in the local database, while any other reply except the
 * already-liked message shows a no-internet toast and resets the icon to unliked.
 */
package pt.aldalor.cascaiscidade

import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.gson.JsonObject

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.services.Listener

class InfoItemLikeListener(private val likesNum: TextView?, private val likeIcon: ImageView, private val item: InfoItem,
                           private val userId: Int, private val fragment: Fragment)  : Listener<Any> {

    override fun onResponse(data: Any?) {
        if (data is JsonObject) {
            if (likesNum != null)
                likesNum.text = data.get("totalLikes").toString()
            if (data.get("isLike").asBoolean) {
                likeIcon.setImageResource(R.drawable.baseline_favorite_24px)
                // likes holds this user's own state as 1 or 0, not the total count, and updateItem
                // below persists it.
                item.likes = 1
                App.instance.database.likeItem(item, userId)
            } else {
                likeIcon.setImageResource(R.drawable.baseline_favorite_border_24px)
                item.likes = 0
                App.instance.database.dislikeItem(item, userId)
            }
            App.instance.database.updateItem(item)
        } else if (data != "{\"Message\":\"Already liked that info\"}") {
            // Skips the UI work when the reply arrives after the fragment has detached.
            if (fragment.isAdded && fragment.activity != null) {
                Toast.makeText(fragment.activity!!, fragment.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                likeIcon.setImageResource(R.drawable.baseline_favorite_border_24px)
            }
        }
    }
}
