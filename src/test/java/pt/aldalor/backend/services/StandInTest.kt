package pt.aldalor.backend.services

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pt.aldalor.backend.Backend
import pt.aldalor.backend.database.DBHelper
import stubs.backoffice.BackOfficeServer
import java.io.File

/**
 * Base of the tests that run BackOffice against the stand-in back office on a free port.
 */
abstract class StandInTest {

    companion object {
        /**
         * Shared by all tests of a class. Port 0 lets the system pick a free port, which baseUrl()
         * reports.
         */
        lateinit var server: BackOfficeServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = BackOfficeServer.start(0)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()

        /** Starts another stand-in, on a free port, on a copy of its data that change edits. */
        fun serverWith(change: (JsonObject) -> Unit): BackOfficeServer {
            // The path is relative to the working directory, so these tests run from the project
            // root.
            val data = JsonParser.parseString(File("stubs/backoffice/data.json").readText()).asJsonObject
            change(data)
            val file = File.createTempFile("data", ".json").apply { writeText(data.toString()); deleteOnExit() }
            // The property is set only around this start, so servers started later read the
            // default data.
            System.setProperty("backoffice.data", file.path)
            return BackOfficeServer.start(0).also { System.clearProperty("backoffice.data") }
        }
    }

    protected lateinit var preferences: SharedPreferences
    protected val responses = mutableListOf<Any?>()
    /**
     * Every answer (null on success) goes into this one list. answer() and awaitResponses rely on
     * its size.
     */
    protected val listener = Listener<Any> { responses.add(it) }

    @Before
    fun freshDatabase() {
        // Clears DBHelper's private singleton by reflection, so each test opens its database
        // afresh.
        DBHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE)
    }

    protected fun backOffice(url: String = server.baseUrl()): BackOffice {
        // Set before Backend is built, since Backend gets no url any other way.
        System.setProperty("backoffice.url", url)
        return Backend(RuntimeEnvironment.getApplication(), preferences).backOffice
    }

    /** Runs the main looper, where the callbacks arrive, until n answers came and a while after. */
    protected fun awaitResponses(n: Int) {
        // Gives up after 20 s of real time. The assert below then lists the answers that did come.
        val end = System.currentTimeMillis() + 20_000
        while (responses.size < n && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Keeps running about 200 ms past the count, so an extra, late answer fails the size
        // check.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals("answers: $responses", n, responses.size)
    }

    /** Makes one call and returns the one answer its listener got. */
    protected fun answer(call: (Listener<Any>) -> Unit): Any? {
        val before = responses.size
        call(listener)
        awaitResponses(before + 1)
        // last() is this call's answer only while no other call is still pending.
        return responses.last()
    }
}
