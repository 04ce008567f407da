/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed token is posted to the backend through
 * App.instance.backOffice. When the "UseNotifications" preference is on (default true), an
 * incoming data message is read by string keys named after NotificationParser entries. A delivery
 * report is then scheduled, and the numeric Type picks one of three builders. Each builder wraps a
 * PendingIntent and hands it to NotificationPanel, which posts the notification. The shared bitmap
 * field is the large icon given to every panel; only updateNotificationImage writes it.
 */
package pt.aldalor.cascaiscidade._libraries.notifications

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log

import com.bumptech.glide.Glide
import com.bumptech.glide.request.FutureTarget
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.messaging.RemoteMessage

import java.sql.SQLException
import java.util.Timer
import java.util.TimerTask

import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.LoadingScreen
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {

    // Image Store
    private var bitmap: Bitmap? = null

    // TAG for notifications
    private val TAG = "NOTIFICATIONS"

    /**
     * Called by Firebase when the device token changes; the token is forwarded so the server can
     * keep targeting this device.
     */
    override fun onNewToken(refreshedToken: String) {
        super.onNewToken(refreshedToken)
        Log.d("NOTIFICATIONS", "Refreshed token: $refreshedToken")

        sendRegistrationToServer(refreshedToken)
    }

    private fun sendRegistrationToServer(refreshedToken: String?) {
        val backOffice = App.instance.backOffice
        // The parameter is nullable, but its only caller here passes the non-null token from
        // onNewToken, so the assertion holds.
        backOffice.postNotificationToken(refreshedToken!!)
    }

    /**
     * Entries are used through toString() as payload keys, so renaming an entry changes the key
     * expected in the message data.
     */
    private enum class NotificationParser {
        Title, Body, Subtitle, Badge, Type, Theme, Url, ContentID, NotificationID
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        Log.d(TAG, "From: ${remoteMessage.from}")

        // Prepare data bundle
        val data: Map<String, String> = remoteMessage.data
        Log.d(TAG, "Notification Data: $data")

        val preferences = App.instance.preferences

        // Has notifications on
        if (preferences.getBoolean("UseNotifications", true)) {
            // Parse Data

            val title = data[NotificationParser.Title.toString()]
            val subtitle = data[NotificationParser.Subtitle.toString()]
            val body = data[NotificationParser.Body.toString()]

            // A missing Type gives -1; a present value is parsed, e.g. "3" becomes 3. A
            // non-numeric value throws NumberFormatException out of onMessageReceived.
            // NotificationID and ContentID below follow the same rule.
            val type: Int = if (data.containsKey(NotificationParser.Type.toString())) {
                Integer.parseInt(data[NotificationParser.Type.toString()]!!)
            } else {
                -1
            }

            val notificationID: Int = if (data.containsKey(NotificationParser.NotificationID.toString())) {
                Integer.parseInt(data[NotificationParser.NotificationID.toString()]!!)
            } else {
                -1
            }

            val contentID: Int = if (data.containsKey(NotificationParser.ContentID.toString())) {
                Integer.parseInt(data[NotificationParser.ContentID.toString()]!!)
            } else {
                -1
            }

            val url = data[NotificationParser.Url.toString()]
            val theme = data[NotificationParser.Theme.toString()]

            // Each message starts its own Timer, which reports delivery 2000 ms later on the
            // timer's thread. This happens for every type, and also when notificationID is -1.
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    App.instance.backOffice.postNotificationDeliveryReport(intArrayOf(notificationID))
                }
            }, 2000)

            // The collapsed text prefers the subtitle, while body is still passed separately for
            // the expanded text. For example, subtitle "  " trims to empty, so body is used in
            // both places.
            val notificationBody: String? = if (subtitle == null || subtitle.trim().isEmpty()) {
                body
            } else {
                subtitle
            }

            Log.d(TAG, "Notification ID: $notificationID")
            Log.d(TAG, "Notification Content ID: $contentID")

            // Only the informative, calendar, info and URL types produce a notification; other
            // values, including -1, are dropped silently.
            if (type != -1) {
                // There is no else branch, so a type outside 0 to 3 posts nothing, though its
                // delivery report was already scheduled.
                when (type) {
                    NOTIFICATION_INFORMATIVE -> buildInformativeNotification(notificationID, title, notificationBody, body)
                    NOTIFICATION_URL -> buildUrlNotification(notificationID, title, notificationBody, url, body)
                    // Calendar and info share one builder and differ only in the extra name that
                    // carries contentID.
                    NOTIFICATION_CALENDAR -> buildContentNotification(notificationID, title, notificationBody, body, "Notification_CalendarId", contentID, theme)
                    NOTIFICATION_INFO -> buildContentNotification(notificationID, title, notificationBody, body, "Notification_InfoId", contentID, theme)
                }
            }
        }
    }

    /**
     * Finds the item's first image and asks Glide for a 200x200 centre-cropped bitmap.
     * futureTarget.get() then blocks until it loads, so this must not run on the main thread. Load
     * failures are printed and leave bitmap unchanged; a SQLException from the lookup propagates.
     */
    @Throws(SQLException::class)
    private fun updateNotificationImage(item: Item) {
        val db = App.instance.database
        val firstImage: Image? = db.lookupFirstImageFor(item)

        if (firstImage != null) {
            var futureTarget: FutureTarget<Bitmap?>? = null
            try {
                futureTarget = Glide.with(this)
                        .asBitmap()
                        .load(firstImage.sourceLink)
                        .apply(RequestOptions().centerCrop())
                        .submit(200, 200)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (futureTarget != null) {
                try {
                    bitmap = futureTarget.get()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    // Notifications
    private fun buildInformativeNotification(notificationID: Int, title: String?, subtitle: String?, body: String?) {
        // The request code comes from the current millis truncated to Int. With distinct codes,
        // Android treats each PendingIntent as separate instead of reusing an earlier one with its
        // old, immutable extras.
        val requestID = System.currentTimeMillis().toInt()
        val packageManager = applicationContext.packageManager

        // getLaunchIntentForPackage returns null when the package has no launcher activity; the
        // assertion below would then throw.
        val intent = packageManager.getLaunchIntentForPackage(applicationContext.packageName)

        intent!!.putExtra("Notification_notificationID", notificationID)

        val deepLinkIntent = PendingIntent.getActivity(this, requestID, intent, PendingIntent.FLAG_IMMUTABLE)

        NotificationPanel(this, title, subtitle, body, bitmap, deepLinkIntent, getString(R.string.notifications))
    }

    /**
     * Opens the app like the informative notification, handing on the content id under extraName
     * and the theme for MainActivity to open the item.
     */
    private fun buildContentNotification(notificationID: Int, title: String?, subtitle: String?, body: String?, extraName: String, contentID: Int, theme: String?) {
        val requestID = System.currentTimeMillis().toInt()
        val intent = applicationContext.packageManager.getLaunchIntentForPackage(applicationContext.packageName)
        intent!!.putExtra("Notification_notificationID", notificationID)
        // The launched activity tells calendar from info content by which extra name holds the id.
        intent.putExtra(extraName, contentID)
        intent.putExtra("Notification_Category", theme)
        val deepLinkIntent = PendingIntent.getActivity(this, requestID, intent, PendingIntent.FLAG_IMMUTABLE)

        NotificationPanel(this, title, subtitle, body, bitmap, deepLinkIntent, getString(R.string.notifications))
    }

    /**
     * The default action opens LoadingScreen. If Utils.canOpenLink accepts the url, an ACTION_VIEW
     * intent for it replaces that action under the same request code. Any exception is swallowed,
     * and then no notification appears.
     */
    private fun buildUrlNotification(notificationID: Int, title: String?, subtitle: String?, url: String?, body: String?) {
        val requestID = System.currentTimeMillis().toInt()
        try {
            val intent = Intent(this, LoadingScreen::class.java)
            intent.putExtra("Notification_notificationID", notificationID)
            var deepLinkIntent = PendingIntent.getActivity(this, requestID, intent, PendingIntent.FLAG_IMMUTABLE)

            if (Utils.canOpenLink(url)) {
                val urlIntent = Intent(Intent.ACTION_VIEW)
                urlIntent.data = Uri.parse(url)
                deepLinkIntent = PendingIntent.getActivity(this, requestID, urlIntent, PendingIntent.FLAG_IMMUTABLE)
            }

            NotificationPanel(this, title, subtitle, body, bitmap, deepLinkIntent, getString(R.string.notifications))
        } catch (ignored: Exception) {
        }
    }
}

// Values for notifications
const val NOTIFICATION_INFORMATIVE = 0
/**
 * These values must match the Type field sent in the message data.
 */
const val NOTIFICATION_CALENDAR = 1
const val NOTIFICATION_INFO = 2
const val NOTIFICATION_URL = 3
