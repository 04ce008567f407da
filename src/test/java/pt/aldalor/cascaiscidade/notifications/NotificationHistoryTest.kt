/*
 * Opens the notification history from the home screen after a sync, with a push token stored. It
 * checks that titles come newest first. It then taps one row and checks that confirming its dialog
 * opens the notification's link through an ACTION_VIEW intent.
 */
package pt.aldalor.cascaiscidade.notifications

import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.AppJobTest
import pt.aldalor.cascaiscidade.R

/** J37: the notification history, from the home's notifications button. */
@RunWith(RobolectricTestRunner::class)
class NotificationHistoryTest : AppJobTest() {

    @Test
    fun listsTheNotificationsNewestFirstAndOpensALink() {
        sync()
        // The device's push token, which the start-up stores (LoadingScreen) and the history is asked for.
        App.instance.preferences.edit().putString("NotificationCode", "device-abc").commit()
        val activity = main()
        activity.findViewById<View>(R.id.notifications_button).performClick()
        // A longer idle lets the history load before the adapter is read.
        idle(2000)
        val history = shown() as NotificationsHistory
        val list = history.requireView().findViewById<RecyclerView>(R.id.item_list)
        val adapter = list.adapter as HistoryAdapter
        val titles = (0 until adapter.itemCount).map { adapter.getItem(it).title }
        assertEquals(listOf("Só para si", "Agenda de verão", "Hoje à noite", "Farol aberto", "Bem-vindo"), titles)

        // A holder of view type 0 is created and bound to position 1 by hand, so the row is
        // checked without a layout pass.
        val row = adapter.onCreateViewHolder(list, 0).also { adapter.onBindViewHolder(it, 1) }.itemView
        assertEquals("Agenda de verão", row.findViewById<android.widget.TextView>(R.id.title).text.toString())
        row.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.org/agenda", opened.dataString)
    }
}
