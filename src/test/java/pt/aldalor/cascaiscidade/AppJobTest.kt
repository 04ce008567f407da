package pt.aldalor.cascaiscidade

import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import com.google.gson.JsonObject
import host.StartApp
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.backend.services.StandInTest
import stubs.backoffice.BackOfficeServer
import java.time.Duration

/**
 * Base of the tests that run the app's screens against the stand-in back office.
 */
abstract class AppJobTest {

    companion object {
        /** The stand-in the start command uses, on a free port. */
        var server: BackOfficeServer
            get() = StartApp.server
            set(value) { StartApp.server = value }

        @BeforeClass
        @JvmStatic
        fun startServer() = StartApp.startServer()

        @AfterClass
        @JvmStatic
        fun stopServer() = StartApp.stopServer()

        /** Starts the stand-in on a copy of its data that change edits, and points the app at it. */
        fun startServerWith(change: (JsonObject) -> Unit) {
            server = StandInTest.serverWith(change)
            // The app is pointed at the new server after the swap, so its calls reach the edited
            // data.
            StartApp.pointAppAt(server)
        }
    }

    /** The database helper is a process-wide singleton: the next test's app opens its own. */
    @After
    fun forgetDatabase() {
        DBHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    protected val backOffice: BackOffice
        get() = App.instance.backOffice

    /** Lets the main looper and the network run for a while of simulated time. */
    protected fun idle(millis: Long = 1000) {
        // Runs in 100 ms steps of simulated time, with at least one step. Each step also sleeps 15
        // ms of real time so network threads can answer. For example, 1000 ms gives 10 steps.
        repeat((millis / 100).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(15)
        }
    }

    /** Makes the calls and waits until they answered n times in all; returns the answers. */
    protected fun answers(n: Int, calls: (Listener<Any>) -> Unit): List<Any?> {
        val got = mutableListOf<Any?>()
        calls(Listener { got.add(it) })
        val end = System.currentTimeMillis() + 20_000
        // Waits up to 20 s of real time, idling 100 ms per round.
        while (got.size < n && System.currentTimeMillis() < end) idle(100)
        assertEquals("answers: $got", n, got.size)
        return got
    }

    /** The start-up sync's content calls, as LoadingScreen.performUpdates makes them. */
    protected fun sync() {
        // Counts tags and publicity, two per theme, the calendar, two per place theme, then params
        // and menus. getFilesByCategory adds no answer. With 10 themes and 3 place themes this is
        // 31.
        answers(2 + 2 * BuildConfig.THEMES_ARRAY_NOT_PARSED.size + 1 + 2 * BuildConfig.POI_THEMES_ARRAY_NOT_PARSED.size + 2) { l ->
            backOffice.getTags(l, 0, 100)
            backOffice.getPublicity(l, 0, 100)
            BuildConfig.THEMES_ARRAY_NOT_PARSED.forEach { backOffice.getSubcategories(l, it, 0, 100); backOffice.getInfos(l, it, 0, 100) }
            backOffice.getCalendar(l, 0, 100)
            BuildConfig.POI_THEMES_ARRAY_NOT_PARSED.forEach { backOffice.getInterestPoints(l, 0, 100, it); backOffice.getFilesByCategory(it); backOffice.getReports(l, it) }
            backOffice.getFilesByCategory("Images360")
            backOffice.getParamsItem(l)
            backOffice.getDynamicMenus(l)
        }
        idle()
    }

    /** Logs in as the stand-in's user Ana, as the login form does. */
    protected fun logIn() {
        val user = com.google.gson.JsonObject().apply { addProperty("email", "ana@example.com"); addProperty("password", "ana12345") }
        // A successful login answers exactly once, with null.
        assertEquals(listOf(null), answers(1) { backOffice.loginUser(it, user) })
    }

    /** Opens MainActivity, which starts on the home screen. */
    protected fun main(): MainActivity {
        // setup() takes the activity through create, start and resume.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    /** Shows the fragment the way the app moves between screens, and returns it. */
    protected fun <T : Fragment> open(fragment: T): T {
        App.instance.mainActivity.performTransaction(fragment)
        idle()
        return fragment
    }

    protected fun shown(): Fragment? = App.instance.mainActivity.supportFragmentManager.findFragmentById(R.id.main_container)

    protected fun texts(view: View): List<String> = StartApp.visibleTexts(view)
}
