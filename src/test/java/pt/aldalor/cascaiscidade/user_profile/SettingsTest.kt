/*
 * Drives the settings screen under Robolectric, changing the measuring unit, the notification
 * switch and the language, and checks each change both in the stored preferences and on screen.
 * settings() calls logIn(), sync() and main() before opening the burger menu. pick() answers
 * whichever list dialog was shown last. The language change is followed through the restart it
 * causes, up to the first screen shown afterwards.
 */
package pt.aldalor.cascaiscidade.user_profile

import androidx.appcompat.app.AlertDialog
import android.widget.ListView
import android.view.View
import android.widget.Switch
import android.widget.TextView
import host.StartApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.AppJobTest
import pt.aldalor.cascaiscidade.LoadingScreen
import pt.aldalor.cascaiscidade.MainActivity
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.main_menu.More

/** J29: settings, from the burger menu's configurations row. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppJobTest() {

    private fun settings(): Pair<MainActivity, View> {
        logIn()
        sync()
        val activity = main()
        activity.findViewById<View>(R.id.burger_menu).performClick()
        idle()
        // The menu row is found by its label among views built from the adapter, not by its
        // position; first() throws if no row reads "Configurações".
        val list = (shown() as More).listView
        (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
            .first { it.findViewById<TextView>(R.id.left_button).text == "Configurações" }.findViewById<View>(R.id.button_container).performClick()
        idle()
        return activity to (shown() as ConfigurationFragment).requireView()
    }

    private fun pick(index: Int) {
        // The latest dialog must be the androidx AlertDialog; performItemClick fires its item
        // listener as a tap on that row would.
        val items: ListView = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        items.performItemClick(items.adapter.getView(index, null, items), index, index.toLong())
    }

    @Test
    fun unitsNotificationsAndLanguage() {
        val (activity, root) = settings()
        // After row 1 is picked, the stored value is lowercase "mi" while the label shows "Mi", so
        // the two are checked separately.
        assertEquals("Km", root.findViewById<TextView>(R.id.selected_measure).text.toString())
        root.findViewById<View>(R.id.unit_measure_btn).performClick()
        pick(1)
        assertEquals("mi", App.instance.preferences.getString("Measure", null))
        assertEquals("Mi", root.findViewById<TextView>(R.id.selected_measure).text.toString())

        // This id comes from pt.aldalor.cascais.R, not from the app's own R class.
        val switch = root.findViewById<Switch>(pt.aldalor.cascais.R.id.switch_notification)
        assertTrue(switch.isChecked)
        switch.performClick()
        assertFalse(App.instance.preferences.getBoolean("UseNotifications", true))

        root.findViewById<View>(R.id.language_btn).performClick()
        // Row 1 stores "en" and the ChangingLanguage flag, starts LoadingScreen and finishes this
        // activity.
        pick(1)
        assertEquals("en", App.instance.preferences.getString("Language", null))
        assertTrue(App.instance.preferences.getBoolean("ChangingLanguage", false))
        assertEquals(LoadingScreen::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)

        // the restart downloads the content again, now in English
        val home = StartApp.runToFirstScreen()
        // The whole text dump is the failure message, so a miss shows what the screen held
        // instead.
        assertTrue(texts(home.window.decorView).toString(), texts(home.window.decorView).contains("Blue flag beaches"))
    }
}
