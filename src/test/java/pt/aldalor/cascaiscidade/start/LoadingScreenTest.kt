/*
 * Launches LoadingScreen and Login with Robolectric and follows start-up: the first-run prompt,
 * the content download, the full-screen interstitial and the hand-off to Login or MainActivity.
 * Work finishes asynchronously, so until() polls a condition in idle(200) steps up to a deadline,
 * and next() waits for the next started activity, skipping permission requests. Before building
 * the activity, tests set FIRST_TIME, VERSION_CODE and user keys in the app preferences to choose
 * the branch. One test stops and restarts the server to reach the error path.
 */
package pt.aldalor.cascaiscidade.start

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.AppJobTest
import pt.aldalor.cascaiscidade.LoadingScreen
import pt.aldalor.cascaiscidade.MainActivity
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.user_profile.Login
import stubs.backoffice.BackOfficeServer

/**
 * J1 splash and content download, J35 the interstitial at launch, J2 the login gate.
 */
@RunWith(RobolectricTestRunner::class)
class LoadingScreenTest : AppJobTest() {

    /**
     * Checks cond before each 200 ms idle and stops at the deadline, then asserts cond once more
     * so a late success still passes. With seconds = 20, the limit is 20000 ms after the call.
     */
    private fun until(what: String, seconds: Int = 20, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!cond() && System.currentTimeMillis() < end) idle(200)
        assertTrue(what, cond())
    }

    /**
     * Only a showing AlertDialog counts; a dismissed one or another dialog type gives null, so
     * callers can poll for the next prompt.
     */
    private fun alert(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    /** The next activity the app started, past the system's permission request. */
    private fun next(activity: Activity): Intent? {
        until("a next screen") {
            // Permission requests are drained inside the polled condition, so each round waits
            // only for a real screen, and the wait ends once another intent is queued.
            while (shadowOf(activity).peekNextStartedActivity()?.action == "android.content.pm.action.REQUEST_PERMISSIONS") shadowOf(activity).nextStartedActivity
            shadowOf(activity).peekNextStartedActivity() != null
        }
        // nextStartedActivity removes the intent, so successive calls to next return successive
        // screens.
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun firstRunAsksThenDownloadsShowsTheInterstitialAndGoesToLogin() {
        val pubs = App.instance.database.publicityDao
        // The publicity row 501 may not exist yet; missing counts default to 0, so the later +1
        // checks hold on a fresh database.
        val printsBefore = pubs.queryForId(501)?.numberOfPrints ?: 0
        val clicksBefore = pubs.queryForId(501)?.numberOfClicks ?: 0
        // setup() runs create, start and resume; idle then lets the first-run prompt appear.
        val controller = Robolectric.buildActivity(LoadingScreen::class.java).setup()
        val loading = controller.get()
        idle()

        val prompt = alert()!!
        val message = shadowOf(prompt).message.toString()
        // Either message is accepted because the prompt depends on the connectivity the run
        // reports. The positive button starts the download.
        assertTrue(message, message == loading.getString(R.string.content_will_be_downloaded) || message == loading.getString(R.string.wifi_is_recommended))
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        until("the interstitial") { ShadowDialog.getLatestDialog()?.findViewById<android.view.View>(R.id.fullScreenBanner) != null }
        val banner = ShadowDialog.getLatestDialog() as Dialog
        assertTrue(banner.isShowing)
        // the screen moves on before every answer came (THEMES.size + 4 of them); the rest still lands
        until("the whole sync") { App.instance.database.infoDao.countOf() == 18L && App.instance.preferences.contains("PARAMS_WEBVIEWLINK") }
        assertEquals("https://example.org/formulario", App.instance.preferences.getString("PARAMS_WEBVIEWLINK", ""))
        // the shown interstitial is counted and the next launch shows the following one
        assertEquals(printsBefore + 1, pubs.queryForId(501).numberOfPrints)
        assertEquals(1, App.instance.preferences.getInt("INTER_ORDER", 0))

        // a click opens the ad's link, and the return from it moves on
        banner.findViewById<android.view.View>(R.id.fullScreenBanner).performClick()
        // The click must start a view intent for the ad's link and raise its click count. Pausing
        // and resuming is the return from that link, which moves the screen on to Login.
        val link = next(loading)!!
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://example.org/promo", link.dataString)
        assertEquals(clicksBefore + 1, pubs.queryForId(501).numberOfClicks)
        controller.pause().resume()
        assertEquals(Login::class.java.name, next(loading)!!.component!!.className)
    }

    @Test
    fun firstRunOnADeviceWithoutWifiRecommendsIt() {
        val connectivity = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Removing the Wi-Fi network info makes the first-run prompt use wifi_is_recommended.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null)
        val loading = Robolectric.buildActivity(LoadingScreen::class.java).setup().get()
        idle()
        assertEquals(loading.getString(R.string.wifi_is_recommended), shadowOf(alert()!!).message.toString())
    }

    @Test
    fun firstRunErrorOffersRetryThatCompletes() {
        // The port is kept so the server can restart on the same address; stopping it first makes
        // the download fail.
        val port = server.port()
        server.stop()
        val loading = Robolectric.buildActivity(LoadingScreen::class.java).setup().get()
        idle()
        alert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The failure dialog comes later, so it is polled by its message. Its positive button is
        // clicked only after the server is back.
        until("the error dialog") { alert()?.let { shadowOf(it).message.toString() } == loading.getString(R.string.failed_to_download) }
        val error = alert()!!
        server = BackOfficeServer.start(port)
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        until("the interstitial after the retry") { ShadowDialog.getLatestDialog()?.findViewById<android.view.View>(R.id.fullScreenBanner) != null }
        until("the whole sync") { App.instance.database.infoDao.countOf() == 18L }
    }

    @Test
    fun storedUserPassesTheInterstitialToTheMainScreen() {
        // FIRST_TIME false with a version code skips the first-run prompt. A stored approved user
        // id sends the launch past the interstitial to MainActivity.
        App.instance.preferences.edit().putBoolean("FIRST_TIME", false).putInt("VERSION_CODE", 1)
            .putInt("UserId_", 1).putBoolean("Approved_", true).commit()
        val loading = Robolectric.buildActivity(LoadingScreen::class.java).setup().get()

        until("the interstitial") { ShadowDialog.getLatestDialog()?.findViewById<android.view.View>(R.id.fullScreenBanner) != null }
        // this one closes itself after its autoCloseTime
        val next = next(loading)!!
        assertEquals(next.toString(), MainActivity::class.java.name, next.component?.className)
    }

    @Test
    fun languageChangeAsksAgainAndDecliningStillMovesOn() {
        App.instance.preferences.edit().putBoolean("FIRST_TIME", false).putInt("VERSION_CODE", 1)
            .putBoolean("ChangingLanguage", true).putString("Language", "fr").commit()
        val loading = Robolectric.buildActivity(LoadingScreen::class.java).setup().get()
        idle()
        assertEquals("en", App.instance.preferences.getString("Language", ""))

        // Declining still reaches Login and removes the ChangingLanguage flag.
        alert()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(Login::class.java.name, next(loading)!!.component!!.className)
        assertTrue(!App.instance.preferences.contains("ChangingLanguage"))
    }

    /** Opens the login screen and submits its form. */
    private fun signIn(email: String, password: String): Login {
        // Builds a fresh Login activity. The click only submits, so callers idle or wait for the
        // reply.
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        idle()
        login.findViewById<EditText>(R.id.form_email).setText(email)
        login.findViewById<EditText>(R.id.form_password).setText(password)
        login.findViewById<android.view.View>(R.id.submit).performClick()
        return login
    }

    @Test
    fun loginGateHoldsAnUnapprovedAccountAcrossTheRelaunch() {
        val login = signIn("duarte@example.com", "duarte123")
        idle(2000)
        // This account is unapproved: the error text shows the pendente string and no activity
        // starts.
        assertEquals(login.getString(R.string.pendente), login.findViewById<android.widget.TextView>(R.id.error).text.toString())
        assertEquals(null, shadowOf(login).nextStartedActivity)

        App.instance.preferences.edit().putBoolean("FIRST_TIME", false).putInt("VERSION_CODE", 1).commit()
        // A relaunch past first run still routes this account to Login.
        val loading = Robolectric.buildActivity(LoadingScreen::class.java).setup().get()
        assertEquals(Login::class.java.name, next(loading)!!.component!!.className)
    }

    @Test
    fun loginGateOpensTheMainScreenForAnApprovedAccount() {
        val login = signIn("ana@example.com", "ana12345")

        // An approved account starts MainActivity and stores the user's display name under
        // Username.
        val next = next(login)!!
        assertEquals(next.toString(), MainActivity::class.java.name, next.component?.className)
        assertEquals("Ana Silva", App.instance.preferences.getString("Username", ""))
    }
}
