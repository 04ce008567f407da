/*
 * Feeds data-only push messages to a FirebaseMessagingService built by Robolectric and inspects
 * what the notification manager received. A content message must post one notification whose tap
 * goes to LoadingScreen with extras; passed on to MainActivity, those extras open the named point.
 * A URL message must open its link. A message with no type, or one received while UseNotifications
 * is false, must post nothing.
 */
package pt.aldalor.cascaiscidade.notifications

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.AppJobTest
import pt.aldalor.cascaiscidade.LoadingScreen
import pt.aldalor.cascaiscidade.MainActivity
import pt.aldalor.cascaiscidade._libraries.notifications.FirebaseMessagingService
import pt.aldalor.cascaiscidade.lists.small_rows_list.InfoDetailFragment

/**
 * J36: a push message becomes a notification whose tap opens the content it names.
 */
@RunWith(RobolectricTestRunner::class)
class PushNotificationTest : AppJobTest() {

    private val manager get() = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun receive(vararg data: Pair<String, String>) {
        // A fresh service is created for each message, and onMessageReceived is called directly
        // with only the data map set.
        val service = Robolectric.buildService(FirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").setData(mapOf(*data)).build())
    }

    /** The intent the last posted notification starts when tapped. */
    private fun tapLast(): Intent {
        val posted = shadowOf(manager).allNotifications
        // The last posted notification's PendingIntent is unwrapped through its shadow to the
        // intent it would start.
        return shadowOf(posted.last().contentIntent).savedIntent
    }

    /** The banner timer of a detail screen runs on a real thread; it must not outlive the test. */
    @After
    fun stopBannerTimer() {
        App.instance.mainActivity?.stopBanners()
    }

    @Test
    fun contentNotificationOpensThePointThroughTheLauncher() {
        sync()
        // InterestPoint.getDuration unboxes a null duration, which the detail reads (reported)
        receive("Title" to "Farol aberto", "Body" to "Visite hoje", "Type" to "2", "ContentID" to "311", "Theme" to "Visitar", "NotificationID" to "1")

        val posted = shadowOf(manager).allNotifications
        assertEquals(1, posted.size)
        assertEquals("Farol aberto", shadowOf(posted[0]).contentTitle)
        val tap = tapLast()
        // The tap starts LoadingScreen, not the detail, so the point opens only once the extras
        // reach MainActivity.
        assertEquals(LoadingScreen::class.java.name, tap.component!!.className)

        // LoadingScreen hands the extras on to MainActivity, which opens the point
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtras(tap.extras!!)).setup().get()
        idle()
        val detail = shown() as InfoDetailFragment
        assertTrue(texts(detail.requireView()).contains("Farol de Santa Marta"))
        // The built activity must have registered itself as App.instance.mainActivity.
        assertTrue(activity == App.instance.mainActivity)
    }

    @Test
    fun urlNotificationOpensTheLinkAndSwitchedOffNotificationsStaySilent() {
        // There is no sync() in this test, because a URL message opens its link without any synced
        // data.
        receive("Title" to "Programa", "Type" to "3", "Url" to "https://example.org/programa", "NotificationID" to "2")
        val tap = tapLast()
        assertEquals(Intent.ACTION_VIEW, tap.action)
        assertEquals("https://example.org/programa", tap.dataString)

        receive("Title" to "Sem tipo", "NotificationID" to "3")
        App.instance.preferences.edit().putBoolean("UseNotifications", false).commit()
        receive("Title" to "Desligado", "Type" to "0", "NotificationID" to "4")
        // Only the URL message was posted: neither the untyped message nor the one after
        // notifications were switched off added a notification.
        assertEquals(1, shadowOf(manager).allNotifications.size)
    }
}
