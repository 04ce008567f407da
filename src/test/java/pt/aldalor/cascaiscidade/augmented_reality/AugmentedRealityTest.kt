/*
 * Robolectric tests that drive the AR screen from the burger menu. openAt grants camera and
 * location permissions, syncs, puts a simulated GPS location on the main screen and taps the More
 * row labelled R.string.RA_all. It then builds ARActivity from the intent that tap recorded and
 * puts the same location on the new activity's own context before the activity resumes. One test
 * stands far from every point and expects the no-nearby dialog. The other adds a rotation-vector
 * sensor, reads the overlay's private point list, sends a location and an orientation, draws the
 * overlay onto a bitmap and taps where the point ahead is drawn.
 */
package pt.aldalor.cascaiscidade.augmented_reality

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import pt.aldalor.cascaiscidade.AppJobTest
import pt.aldalor.cascaiscidade.MainActivity
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade._libraries.augmented_reality.AROverlayView
import pt.aldalor.cascaiscidade._libraries.augmented_reality.ARActivity
import pt.aldalor.cascaiscidade._libraries.augmented_reality.model.ARPoint
import pt.aldalor.cascaiscidade.main_menu.More

/** J17: the AR viewer from the burger menu shows the points near the location, placed by the orientation. */
@RunWith(RobolectricTestRunner::class)
class AugmentedRealityTest : AppJobTest() {

    /**
     * Read through RuntimeEnvironment on each access, so it always gives the application of the
     * test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Each screen's context has its own location service here (on a device they share one). */
    private fun Context.standAt(latitude: Double, longitude: Double, time: Long = 1) =
        shadowOf(getSystemService(Context.LOCATION_SERVICE) as LocationManager).run {
            // The GPS provider is enabled before the location is simulated, so the location comes
            // from a provider that is switched on.
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            // time is in milliseconds and elapsedRealtimeNanos is derived from it: the default 1
            // gives 1,000,000 ns and 10_000 gives 10,000,000,000 ns. The tests pass growing times
            // (1, 10_000, 20_000), so each later location is newer than the ones before it.
            simulateLocation(Location(LocationManager.GPS_PROVIDER).also { it.latitude = latitude; it.longitude = longitude; it.time = time; it.elapsedRealtimeNanos = time * 1_000_000 })
        }

    /** Syncs and stands at the place, then opens AR from the burger menu, its first screen. */
    private fun openAt(latitude: Double, longitude: Double): ARActivity {
        // Permissions are granted on the application before any screen starts, so MainActivity and
        // the ARActivity built later both find them granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        sync()
        val activity = main()
        activity.standAt(latitude, longitude)
        activity.findViewById<View>(R.id.burger_menu).performClick()
        idle()
        // Every row is built through the adapter rather than read from the laid-out list, so a row
        // outside the visible area is still found; first fails if no row has that label.
        val list = (shown() as More).listView
        (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
            .first { it.findViewById<TextView>(R.id.left_button).text == activity.getString(R.string.RA_all) }
            .findViewById<View>(R.id.button_container).performClick()
        // Robolectric records a started activity instead of launching it, so the intent is taken
        // from the shadow and checked to target ARActivity.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ARActivity::class.java.name, started.component!!.className)

        // Only create runs here, so the location can be put on the new activity's context before
        // start and resume; that context has a location service separate from MainActivity's, as
        // standAt notes.
        val controller = Robolectric.buildActivity(ARActivity::class.java, started).create()
        controller.get().standAt(latitude, longitude)
        // postCreate(null) and visible() finish the lifecycle, so the overlay is attached and laid
        // out with a real width and height.
        return controller.start().postCreate(null).resume().visible().get()
    }

    @Test
    fun farFromThePlacesItSaysNoneIsNear() {
        val ar = openAt(41.1496, -8.6109) // Porto
        idle()
        // The cast fails the test if the latest dialog is not a platform AlertDialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(ar.getString(R.string.no_nearby_pois), shadowOf(dialog).message.toString())
    }

    @Test
    fun pointAheadIsDrawnAtTheCentreAndASecondTapOpensIt() {
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The shadow SensorManager has no rotation-vector sensor until one is added; with it,
        // getDefaultSensor below finds a sensor and the event reaches the registered listeners.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        // 4.7 km east of Parque Marechal Carmona: Boca do Inferno, 5.3 km away, is not among the points
        val ar = openAt(38.6975, -9.3700)
        // The lookup follows ARActivity's view tree: the overlay is the second child of the
        // content root's first child, and the cast fails if that order changes.
        val overlay = (ar.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1) as AROverlayView
        idle()
        @Suppress("UNCHECKED_CAST")
        val arPoints = AROverlayView::class.java.getDeclaredField("arPoints").apply { isAccessible = true }.get(overlay) as List<ARPoint>
        val points = arPoints.map { it.name }
        assertTrue(points.toString(), "Farol de Santa Marta" in points && "Parque Marechal Carmona" in points && "Boca do Inferno" !in points)
        val width = overlay.width
        val height = overlay.height
        // surfaceChanged is called by hand with a null holder and the overlay's own size, standing
        // in for the camera surface's size callback.
        ar.surfaceChanged(null, 0, width, height)
        // 555 m south of the lighthouse (POI 311), the phone held upright facing north.
        ar.standAt(38.6867, -9.4197, 10_000)
        val sensor = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
            .setValues(floatArrayOf(0.70710677f, 0f, 0f, 0.70710677f)).setTimestamp(1).build())
        idle()
        // Drawing onto an offscreen bitmap of the overlay's size gives the points the screen
        // positions that the taps below aim at.
        overlay.draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)))

        val x = width / 2f
        // The tap is aimed at the horizontal centre and 15 dp above the vertical centre; for
        // example, a 480 × 800 px overlay at 1 px per dp gives x = 240 and y = 385.
        val y = height / 2f - Utils.dpToPx(15, ar)
        // Two ACTION_DOWN events at the same spot: going by the test's name, the first focuses the
        // point and the second opens it in MainActivity.
        repeat(2) { overlay.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0)) }
        val opened = shadowOf(ar).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals(311, opened.getIntExtra("AR_InfoId", -1))

        // 380 m south-west of the lighthouse Roteiro da Costa is nearer: the fix reorders the points, and the focus stays on the lighthouse
        ar.standAt(38.6900, -9.4235, 20_000)
        // The new location reorders the points; idle lets that update run before the overlay is
        // drawn again.
        idle()
        overlay.draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)))
        val lighthouse = arPoints.single { it.id == 311 }
        // A single tap at the lighthouse's newly drawn position must open it, so the focus from
        // the earlier taps is expected to stay on id 311.
        overlay.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, lighthouse.x, lighthouse.y, 0))
        // nextStartedActivity is null when nothing started, and the assertion then fails,
        // comparing 311 with null.
        assertEquals(311, shadowOf(ar).nextStartedActivity?.getIntExtra("AR_InfoId", -1))
    }
}
