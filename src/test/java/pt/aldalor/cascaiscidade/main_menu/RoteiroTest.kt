/*
 * Checks the routes screen opened from the home button. It covers the synced routes it lists, how
 * the filter slider narrows them, and that pull-to-refresh keeps the slider's filter and stops its
 * spinner when the back office is down. It also checks that a route's map link leads to a
 * downloaded GPX track. Every test goes through roteiro(), which syncs, builds the home screen,
 * runs an optional hook and only then opens the list.
 */
package pt.aldalor.cascaiscidade.main_menu

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.AppJobTest
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.cascaiscidade.map.GetGPXFileAsync
import pt.aldalor.cascaiscidade.map.IMap
import pt.aldalor.cascaiscidade.map.Maps
import stubs.backoffice.BackOfficeServer
import java.io.File

/** J24: the routes the sync brings, from the home screen, filtered by duration; J16 a route's track. */
@RunWith(RobolectricTestRunner::class)
class RoteiroTest : AppJobTest() {

    /**
     * The hook runs after main() and before the click, so location and permissions are in place
     * when the routes screen opens.
     */
    private fun roteiro(beforeOpening: () -> Unit = {}): View {
        sync()
        val home = main()
        beforeOpening()
        home.findViewById<View>(R.id.roteiro_button).performClick()
        idle()
        return (shown() as Roteiro).requireView()
    }

    @Test
    fun homeButtonOpensTheSyncedRoutesAndTheSliderFiltersThemByHours() {
        val view = roteiro()
        val list = view.findViewById<RecyclerView>(R.id.roteiro_list)
        assertEquals(listOf("Roteiro da Baía", "Roteiro da Costa", "Volta à Cidadela"), titles(list).sorted())

        view.findViewById<View>(R.id.roteiro_filter_btn).performClick()
        val seekBar = view.findViewById<SeekBar>(R.id.roteiro_seekbar)
        // Position 2 leaves two routes, position 0 leaves one and position 6 brings all three
        // back, so moving the bar right only widens the list.
        seekBar.progress = 2
        idle()
        assertEquals(listOf("Roteiro da Baía", "Volta à Cidadela"), titles(list).sorted())
        seekBar.progress = 0
        idle()
        assertEquals(listOf("Volta à Cidadela"), titles(list))
        seekBar.progress = 6
        idle()
        assertEquals(3, list.adapter!!.itemCount)
    }

    @Test
    fun pullingToRefreshKeepsTheRoutesTheBarShows() {
        val view = roteiro()
        val refresh = view.findViewById<SwipeRefreshLayout>(R.id.see_all_refresh)
        // What a pull from the top of the list calls
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener
        val list = view.findViewById<RecyclerView>(R.id.roteiro_list)
        // The listener is read by reflection because SwipeRefreshLayout has no getter for it, so a
        // renamed private field in the library breaks this test.
        pull.onRefresh()
        idle(3000)
        assertEquals(listOf("Roteiro da Baía", "Roteiro da Costa", "Volta à Cidadela"), titles(list).sorted())

        view.findViewById<View>(R.id.roteiro_filter_btn).performClick()
        val seekBar = view.findViewById<SeekBar>(R.id.roteiro_seekbar)
        seekBar.progress = 2
        pull.onRefresh()
        idle(3000)
        assertEquals(listOf("Roteiro da Baía", "Volta à Cidadela"), titles(list).sorted())
        seekBar.progress = 6
        idle()
        assertEquals(3, list.adapter!!.itemCount)

        // a pull the back office does not answer: the spinner the gesture started stops
        val port = server.port()
        // The port is read before stopping, so the restarted server answers on the same port.
        server.stop()
        // Calling the listener directly starts no spinner, so the refreshing state a real pull
        // would set is set by hand.
        refresh.isRefreshing = true
        pull.onRefresh()
        idle(3000)
        // The server is restarted before the assert, so a failing assert still leaves a running
        // server for what follows.
        server = BackOfficeServer.start(port)
        assertFalse(refresh.isRefreshing)
    }

    @Test
    fun aRoutesMapLinkReadsItsDownloadedTrack() {
        val track = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "roteiro_costa.gpx")
        // Roteiro is the first list opened: it brings the distances up to date itself.
        val view = roteiro {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            val locations = shadowOf(App.instance.mainActivity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 38.70; longitude = -9.42; time = System.currentTimeMillis() })
        }
        val end = System.currentTimeMillis() + 10_000
        // Polls with short idles for at most ten seconds of wall time. If the file never appears,
        // the loop just ends and the track asserts below fail.
        while (!track.exists() && System.currentTimeMillis() < end) idle(100)

        val list = view.findViewById<RecyclerView>(R.id.roteiro_list)
        (0 until list.childCount).map { list.getChildAt(it) }.first { "Roteiro da Costa" in texts(it) }.performClick()
        idle()
        (shown() as InfoDetailFragment).requireView().findViewById<View>(R.id.distance).performClick()
        idle()
        val route = App.instance.database.interestPointsDao.queryForId((shown() as Maps).requireArguments().getInt("idRoute"))
        var points: List<LatLng>? = null
        var bounds: LatLngBounds? = null
        // What Maps hands the track reader once its map is ready (Play services never makes it ready here).
        GetGPXFileAsync(object : IMap {
            override fun putGPXPointsinMap(allGPXPoints: List<LatLng>, gpxBounds: LatLngBounds?) { points = allGPXPoints; bounds = gpxBounds }
            override fun putGPXPointsinMap(printOnMap: Boolean, gpxBounds: LatLngBounds?, allGPXPoints: List<LatLng>) = Unit
        }, App.instance.mainActivity, route.gpx).execute()
        idle()
        assertEquals(5, points!!.size)
        assertEquals(LatLng(38.6930, -9.4230), points!!.first())
        // The bounds must include a point inside the track's extent and exclude one beyond it; the
        // bounds' text is the failure message.
        assertTrue(bounds.toString(), bounds!!.contains(LatLng(38.7290, -9.4720)) && !bounds!!.contains(LatLng(38.75, -9.40)))
    }

    /**
     * Reads titles from attached children only, so any row the RecyclerView has not laid out is
     * missed, and the asserts rely on all routes being laid out.
     */
    private fun titles(list: RecyclerView) = (0 until list.childCount).map {
        list.getChildAt(it).findViewById<TextView>(R.id.essencial_title_bottom).text.toString()
    }
}
