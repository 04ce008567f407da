/*
 * Shows past notifications in a RecyclerView and opens a detail dialog when a row is tapped. The
 * adapter works directly on the caller's mutable list, so removeAt and setItems change that list
 * in place and then tell the RecyclerView what changed. Each row's VH fills in its texts, picks an
 * image from the notification type, and sets a click listener. The dialog it opens gets an extra
 * action button only for notifications tied to content or to an openable link.
 */
package pt.aldalor.cascaiscidade.notifications

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.backend.services.APIInterface.NotificationObj
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade._libraries.notifications.NOTIFICATION_CALENDAR
import pt.aldalor.cascaiscidade._libraries.notifications.NOTIFICATION_INFO
import pt.aldalor.cascaiscidade._libraries.notifications.NOTIFICATION_INFORMATIVE
import pt.aldalor.cascaiscidade._libraries.notifications.NOTIFICATION_URL

/**
 * The list is stored by reference, so the caller and the adapter share it. The activity is kept so
 * dialog actions can start other screens or show toasts.
 */
class HistoryAdapter(private val activity: Activity, private val items: MutableList<NotificationObj>) :
    RecyclerView.Adapter<HistoryAdapter.VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(parent)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position], activity)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Inflates the row with attachToRoot false because the RecyclerView attaches the row itself.
     */
    class VH(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(
            R.layout.notifications_history_item,
            parent,
            false
        )
    ) {

        /**
         * Runs again each time the holder is reused, so it overwrites the texts, the image and the
         * click listener left by the previous item.
         */
        fun bind(item: NotificationObj, activity: Activity) {
            itemView.findViewById<TextView>(R.id.title).text = item.title
            itemView.findViewById<TextView>(R.id.subtitle).text = item.subtitle
            itemView.findViewById<TextView>(R.id.description).text = item.body

            // Info and calendar notifications show the first image stored in the local database
            // for their content. They fall back to the not-found drawable when either the content
            // or its image is missing. Informative and URL notifications use fixed icons.
            when (item.type) {
                NOTIFICATION_INFO, NOTIFICATION_CALENDAR -> {
                    //load image
                    val infoItem: InfoItem? =
                        App.instance.database.infoDao.queryForId(item.contentID)
                    if (infoItem != null) { //image is on bd, just load
                        val image: Image? =
                            App.instance.database.lookupFirstImageFor(infoItem)
                        if (image != null) {
                            Glide
                                .with(itemView)
                                .load(image.sourceLink)
                                .apply(RequestOptions().centerCrop())
                                .into(itemView.findViewById(R.id.image))
                        } else {
                            //not found image on db
                            itemView.findViewById<ImageView>(R.id.image)
                                .setImageResource(R.drawable.image_not_found)
                        }
                    } else {
                        //not found image on db
                        itemView.findViewById<ImageView>(R.id.image)
                            .setImageResource(R.drawable.image_not_found)
                    }
                }
                NOTIFICATION_INFORMATIVE -> itemView.findViewById<ImageView>(R.id.image)
                    .setImageResource(
                        R.drawable.ic_info_black_24dp
                    )

                NOTIFICATION_URL -> itemView.findViewById<ImageView>(R.id.image)
                    .setImageResource(
                        R.drawable.ic_web_black_24dp
                    )
            }

            itemView.findViewById<TextView>(R.id.date).text = item.dateFormatted

            // The dialog is built on each tap from the item captured here, so it always matches
            // the item last bound to this row.
            itemView.setOnClickListener {
                val inflater = LayoutInflater.from(itemView.context)
                // Inflated with a null parent because it becomes the dialog's custom title rather
                // than part of the row.
                val view: TextView =
                    inflater.inflate(R.layout.layout_custom_title_notif, null) as TextView
                view.text = item.title

                // The neutral OK button has no listener, so it only closes the dialog.
                val alertDialogBuilder = AlertDialog.Builder(itemView.context)
                alertDialogBuilder
                    .setCustomTitle(view)
                    .setMessage(item.body)
                    .setNeutralButton(R.string.ok, null)

                val type = item.type

                // The see-detail button needs a contentID. Info items pass their theme, or the
                // notifications string when theme is null. Calendar items pass null as the theme.
                if (item.contentID != null && (type == NOTIFICATION_INFO)) {
                    alertDialogBuilder.setPositiveButton(
                        R.string.see_detail
                    ) { _, _ ->
                        val theme = item.theme
                            ?: itemView.context.getString(R.string.notifications)
                        Utils.checkIfNotifIDExistsInBD(activity, "id", item.contentID!!, theme)
                    }

                } else if (item.contentID != null && type == NOTIFICATION_CALENDAR) {
                    alertDialogBuilder.setPositiveButton(R.string.see_detail) { _, _ ->
                        Utils.checkIfNotifIDExistsInBD(activity, "id", item.contentID!!, null)
                    }

                } else if (type == NOTIFICATION_URL && Utils.canOpenLink(item.url)) {
                    // Added only when the type is URL and Utils.canOpenLink accepts item.url.
                    alertDialogBuilder.setPositiveButton(R.string.open_link) { _, _ ->
                        val url = item.url!!
                        try {
                            var newURL = url
                            if (!newURL.startsWith("http://") && !newURL.startsWith("https://")) {
                                //add http:// by default
                                newURL = "http://$newURL"
                            }

                            // ACTION_VIEW lets the system pick the app. If no app can handle the
                            // uri, startActivity throws ActivityNotFoundException and the catch
                            // shows a long toast instead.
                            val i = Intent(Intent.ACTION_VIEW)
                            i.data = Uri.parse(newURL)
                            activity.startActivity(i)

                        } catch (e: ActivityNotFoundException) {
                            Toast.makeText(
                                activity,
                                activity.getString(R.string.no_activity_web),
                                Toast.LENGTH_LONG
                            ).show()
                            e.printStackTrace()
                        }
                    }
                }

                alertDialogBuilder.show()
            }
        }
    }

    /**
     * position must be a valid index in items. Removing before notifyItemRemoved keeps
     * getItemCount in step with what the RecyclerView is told.
     */
    fun removeAt(position: Int) {
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * Replaces the contents of the list rather than the reference, so the adapter keeps reading
     * the list it was built with.
     */
    fun setItems(notificationList: MutableList<NotificationObj>) {
        items.clear()
        items.addAll(notificationList)
        notifyDataSetChanged()
    }

    /**
     * Throws IndexOutOfBoundsException when position is outside items.
     */
    fun getItem(position: Int): NotificationObj = items[position]

}
