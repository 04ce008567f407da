/*
 * Checks the app's own banner on a detail screen that shows banners: the banner strip becomes
 * visible, its print and click counters rise in the publicity table, and clicking it starts a view
 * intent for its link. The counters are read before the screen opens. Prints are polled for up to
 * ten seconds because they are recorded asynchronously. Publicity 501, the full-screen ad, must
 * keep its print count.
 */
package pt.aldalor.cascaiscidade.ads

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.AppJobTest
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils

/**
 * J35: the app's own banner shows on a screen with banners, counts its prints and clicks and opens
 * its link.
 */
@RunWith(RobolectricTestRunner::class)
class BannerTest : AppJobTest() {

    @Test
    fun ownBannerShowsOnDetailAndCountsPrintsAndClicks() {
        sync()
        val pubs = App.instance.database.publicityDao
        val prints501 = pubs.queryForId(501).numberOfPrints
        val prints502 = pubs.queryForId(502).numberOfPrints
        val clicks502 = pubs.queryForId(502).numberOfClicks
        val activity = main()
        // Opens place 311 under "Visitar" the way the app opens a detail.
        Utils.startDetailFragment(activity, App.instance.database.interestPointsDao.queryForId(311), "Visitar", "InterestPoint")
        idle()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mainActivityBannerLayout).visibility)
        val end = System.currentTimeMillis() + 10_000
        // Polls in 200 ms idles until 502's prints exceed the value read before, or ten seconds
        // pass.
        while (pubs.queryForId(502).numberOfPrints <= prints502 && System.currentTimeMillis() < end) idle(200)
        assertTrue(pubs.queryForId(502).numberOfPrints > prints502)
        // the full-screen ad is for the launch, not the banner strip
        assertEquals(prints501, pubs.queryForId(501).numberOfPrints)

        // The click count is checked straight after the click, so it must be recorded before the
        // intent is read back.
        activity.findViewById<View>(R.id.mainActivityBanner).performClick()
        val link = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://example.org/bilhetes", link.dataString)
        assertEquals(clicks502 + 1, pubs.queryForId(502).numberOfClicks)
    }
}
