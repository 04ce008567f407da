/*
 * Starts the app from its launcher through StartApp.runToFirstScreen, with preferences already
 * holding an approved user, and checks that it lands on MainMenu inside MainActivity after
 * syncing. The companion replaces the base class's server with one whose publicity list keeps only
 * banners, so no full-screen ad sits between the start and the home screen.
 */
package pt.aldalor.cascaiscidade

import android.content.Context
import host.StartApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pt.aldalor.cascaiscidade.main_menu.MainMenu

/**
 * The app starts from its launcher against the stand-in back office.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppJobTest() {

    /**
     * Its startServer has the same name as the base class's, so it shadows that one and JUnit
     * starts only this server.
     */
    companion object {
        /** Serves the stand-in's data without its full-screen ads: the start with no interstitial. */
        @BeforeClass
        @JvmStatic
        fun startServer() = startServerWith { data ->
            data.getAsJsonArray("publicity").removeAll { it.asJsonObject.get("banner")?.asBoolean != true }
        }
    }

    @Test
    fun storedApprovedUserReachesTheHome() {
        // commit writes synchronously, so the user id, the approval and the GUID are in place
        // before the launcher reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE).edit()
            .putInt("UserId_", 1).putBoolean("Approved_", true).putString("GUID", "0b6f3c52-1a2b-4c3d-8e9f-000000000001").commit()

        val activity = StartApp.runToFirstScreen()

        assertTrue(activity is MainActivity)
        assertTrue((activity as MainActivity).supportFragmentManager.findFragmentById(R.id.main_container) is MainMenu)
        // The start-up sync must have stored 18 infos.
        assertEquals(18, App.instance.database.infoDao.countOf())
    }
}
