/*
 * Starts the shared server with edited update data, launches LoadingScreen past first run, and
 * polls for the forced-update dialog. The dialog's positive button opens the store listing and
 * finishes the loading screen. UPDATE_PRIORITY, stored during the launch, is then checked against
 * a later WebviewSimple page, whose toolbar strip opens the store again.
 */
package pt.aldalor.cascaiscidade.start

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.AppJobTest
import pt.aldalor.cascaiscidade.LoadingScreen
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.UPDATE_CRITICAL_FORCE
import pt.aldalor.cascaiscidade.WebviewSimple

/**
 * J38 and J1: a forced update stops the launch with a store-or-exit dialog, and every toolbar then
 * shows the update strip that opens the store.
 */
@RunWith(RobolectricTestRunner::class)
class UpdatePromptTest : AppJobTest() {

    companion object {
        /** The stand-in's data with this app version below the forced minimum. */
        @BeforeClass
        @JvmStatic
        fun startServer() = startServerWith { data ->
            data.getAsJsonObject("appUpdate").add("android", JsonParser.parseString("""{"latest": 5, "critical": 4, "force": 3}"""))
        }
    }

    @Test
    fun forcedUpdateOffersOnlyStoreOrExitAndTheToolbarLinksTheStore() {
        App.instance.preferences.edit().putBoolean("FIRST_TIME", false).putInt("VERSION_CODE", 1).commit()
        val loading = Robolectric.buildActivity(LoadingScreen::class.java).setup().get()
        var dialog: AlertDialog? = null
        // Polls for up to 20 seconds, idling 200 ms per round, until a showing AlertDialog
        // appears; dialog!! then fails the test if none came.
        val end = System.currentTimeMillis() + 20_000
        while (dialog == null && System.currentTimeMillis() < end) {
            idle(200)
            dialog = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
        }
        assertEquals(loading.getString(R.string.updates_forced), shadowOf(dialog!!).message.toString())
        assertEquals(loading.getString(R.string.exit), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
        // The launch must have saved UPDATE_CRITICAL_FORCE under UPDATE_PRIORITY.
        assertEquals(UPDATE_CRITICAL_FORCE, App.instance.preferences.getInt("UPDATE_PRIORITY", 0))

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        var store = shadowOf(loading).nextStartedActivity
        // Permission requests queued at launch come before the store intent and are skipped.
        while (store.action == "android.content.pm.action.REQUEST_PERMISSIONS") store = shadowOf(loading).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=pt.aldalor.cascaiscidade", store.dataString)
        assertTrue(loading.isFinishing)

        // later, any screen's toolbar carries the strip
        val activity = main()
        // open() shows a WebviewSimple page with its theme and URL arguments; its toolbar holds
        // the strip checked next.
        val page = open(WebviewSimple().apply { arguments = Bundle().apply { putString("INFO_THEME", "Formulário"); putString("URL", "https://example.org/formulario") } })
        val strip = page.requireView().findViewById<View>(R.id.update_available)
        assertEquals(View.VISIBLE, strip.visibility)
        strip.performClick()
        // generateSequence drains every started intent until null, and any one of them may be the
        // store view.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        assertTrue(started.toString(), started.any { it.action == Intent.ACTION_VIEW && it.dataString == "market://details?id=pt.aldalor.cascaiscidade" })
    }
}
