/*
 * Opens the map in two ways. From the bottom bar it is flagged as the map of all places. From one
 * place's distance link it receives that place's id and coordinates. The second test grants
 * location permissions, simulates a GPS fix and computes distances before opening the detail,
 * because the distance text depends on them.
 */
package pt.aldalor.cascaiscidade.map

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.AppJobTest
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade.lists.small_rows_list.InfoDetailFragment

/** J16: the map of all POIs from the bottom bar, and one POI's map from its distance link. */
@RunWith(RobolectricTestRunner::class)
class MapTest : AppJobTest() {

    @Test
    fun bottomBarOpensTheMapOfAllPlaces() {
        sync()
        val activity = main()
        // Setting selectedItemId in code fires the bar's item listener just as a tap would.
        activity.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_mapa
        idle()
        val map = shown() as Maps
        assertTrue(map.requireArguments().getBoolean("mapa"))
        assertTrue(texts(map.requireView()).toString(), texts(map.requireView()).contains("Mapa"))
    }

    @Test
    fun distanceLinkOfAPlaceOpensItOnTheMap() {
        sync()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 38.7000; longitude = -9.4200; time = System.currentTimeMillis() }
        val activity = main()
        val locations = shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.simulateLocation(here)
        // Distances are computed here, after the fix is simulated, so they are measured from that
        // fix.
        Utils.calculateDistances()
        val place = App.instance.database.interestPointsDao.queryForId(311)
        Utils.startDetailFragment(App.instance.mainActivity, place, "Visitar", "InterestPoint")
        idle()
        val distance = (shown() as InfoDetailFragment).requireView().findViewById<TextView>(R.id.distance)
        // The message carries the distances and the last known location, so a failure shows which
        // input was missing.
        assertTrue("${distance.text} ${Utils.distances} ${Utils.getLastKnownLocation(App.instance.mainActivity)}", distance.text.endsWith("km >"))
        distance.performClick()
        idle()
        val args = (shown() as Maps).requireArguments()
        assertEquals(311, args.getInt("infoId"))
        // A 1e-9 tolerance means the map must get the place's coordinates unchanged, not a rounded
        // or recomputed value.
        assertEquals(38.6917, args.getDouble("latitude"), 1e-9)
        assertEquals(-9.4197, args.getDouble("longitude"), 1e-9)
    }
}
