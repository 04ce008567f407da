/*
 * Builds and posts a single notification as a side effect of construction. The private primary
 * constructor only fetches the NotificationManager; the public constructor configures the builder
 * and registers the channel on Android O and later, then notifies.
 */
package pt.aldalor.cascaiscidade._libraries.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat

import pt.aldalor.cascaiscidade.R

class NotificationPanel private constructor(parent: Context) {
  private val nManager: NotificationManager

  init {
    nManager = parent.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  }

  constructor(parent: Context, title: String?, description: String?, body: String?, bitmap: Bitmap?, contentIntent: PendingIntent, channel: String) : this(parent) {
    val defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    // The channel id is fixed; the channel argument only sets the user-visible channel name.
    val builder = NotificationCompat.Builder(parent, "my_channel_01")
        .setSmallIcon(notificationIcon)
        .setContentTitle(title)
        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
        .setLargeIcon(bitmap)
        .setColor(parent.resources.getColor(R.color.darker_gray))
        .setContentText(description)
        .setVibrate(longArrayOf(500L, 500L, 500L))
        .setSound(defaultUri)
        .setOnlyAlertOnce(true)
        .setAutoCancel(true)
        .setContentIntent(contentIntent)

    // Channels are required from Android O onwards
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Creating a channel whose id already exists does not reset the user's settings for it.
      val notificationChannel = NotificationChannel("my_channel_01", channel, NotificationManager.IMPORTANCE_DEFAULT)
      nManager.createNotificationChannel(notificationChannel)
    }

    // The id is seconds since the epoch, so two notifications posted within the same second share
    // an id, and the later one replaces the earlier.
    nManager.notify((System.currentTimeMillis() / 1000).toInt(), builder.build())
  }

  private val notificationIcon: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) R.drawable.icon_silhouette else R.mipmap.ic_launcher_foreground
}
