/*
 * Hosts a MapView whose lifecycle is driven by this fragment, and fills the map once it is ready.
 * onCreateView creates the view and requests the map asynchronously. onMapReady picks one of three
 * modes from the arguments, and every marker it adds is tagged with its InterestPoint. In route
 * mode, GetGPXFileAsync reports back through the IMap putGPXPointsinMap overloads, which draw the
 * track and move the camera. Each lifecycle method forwards to the MapView, and onDestroyView
 * clears both references so that later calls through them do nothing.
 */
package pt.aldalor.cascaiscidade.map

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils

/**
 * Google map. Arguments: "mapa" true shows every point of interest; "idRoute" draws that route's
 * GPX track; otherwise "latitude"/"longitude" and "infoId" show one point. Tapping a marker's
 * title opens its MapDetailFragment.
 */
class Maps : Fragment(), OnMapReadyCallback, IMap {
    /**
     * Set in onCreateView and cleared in onDestroyView; the lifecycle forwarders use ?. so they do
     * nothing outside that window.
     */
    private var mapView: MapView? = null
    /**
     * Non-null only between onMapReady and onDestroyView; addMarker and putGPXPointsinMap go
     * through map?. and so do nothing outside that window.
     */
    private var map: GoogleMap? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.maps, container, false)
        Utils.navigationBar(v, getString(R.string.map), requireActivity())
        mapView = v.findViewById(R.id.map)
        // MapView needs onCreate with the saved state before any other call, including
        // getMapAsync.
        mapView!!.onCreate(savedInstanceState)
        // Without Google Play services the map is never ready and the view stays empty.
        mapView!!.getMapAsync(this)
        return v
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        val args = requireArguments()
        val dao = App.instance.database.interestPointsDao
        // Points whose coordinates do not parse get no marker and do not widen the bounds.
        if (args.getBoolean("mapa")) {
            val bounds = LatLngBounds.Builder()
            // Guards bounds.build(), which throws when nothing was included, such as when no point
            // has a valid position.
            var any = false
            for (point in dao.queryForAll()) {
                val position = positionOf(point) ?: continue
                addMarker(point, position)
                bounds.include(position)
                any = true
            }
            // Centers on the bounds at a fixed zoom of 12 instead of fitting them; points at
            // latitudes 38.6 and 38.8 center on 38.7.
            if (any) googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.build().center, 12f))
        } else if (args.containsKey("idRoute")) {
            val route = dao.queryForId(args.getInt("idRoute"))
            // The route is looked up in the interest points table. A missing row or a null gpx
            // passes an empty string, and the result arrives later through putGPXPointsinMap.
            GetGPXFileAsync(this, requireActivity(), route?.gpx ?: "").execute()
        } else {
            // Coordinates come from the arguments, not from the stored point; a missing key reads
            // as 0.0.
            val position = LatLng(args.getDouble("latitude"), args.getDouble("longitude"))
            val point = dao.queryForId(args.getInt("infoId"))
            // Only a point found in the database gets a title and a tag; the plain fallback marker
            // is ignored by the info window listener.
            if (point != null) addMarker(point, position) else googleMap.addMarker(MarkerOptions().position(position))
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15f))
        }
        googleMap.setOnInfoWindowClickListener { marker ->
            val point = marker.tag as? InterestPoint ?: return@setOnInfoWindowClickListener
            val detail = MapDetailFragment()
            detail.arguments = Bundle().apply {
                putInt("id", point.id)
                putString("theme", point.categoryName)
            }
            App.instance.mainActivity.performTransaction(detail)
        }
    }

    private fun positionOf(point: InterestPoint): LatLng? {
        // Accepts a comma as the decimal separator, so "38,697" becomes 38.697; a null or
        // unparseable value returns null.
        val latitude = point.latitude?.replace(",", ".")?.toDoubleOrNull() ?: return null
        val longitude = point.longitude?.replace(",", ".")?.toDoubleOrNull() ?: return null
        return LatLng(latitude, longitude)
    }

    private fun addMarker(point: InterestPoint, position: LatLng) {
        // The tag carries the point to the info window listener, which reads its id and
        // categoryName.
        map?.addMarker(MarkerOptions().position(position).title(point.title))?.tag = point
    }

    override fun putGPXPointsinMap(allGPXPoints: List<LatLng>, gpxBounds: LatLngBounds?) {
        // This overload always draws the track.
        putGPXPointsinMap(true, gpxBounds, allGPXPoints)
    }

    override fun putGPXPointsinMap(printOnMap: Boolean, gpxBounds: LatLngBounds?, allGPXPoints: List<LatLng>) {
        // An empty track draws nothing. The camera moves to the center of the bounds at zoom 13
        // whenever bounds are given, even when nothing is drawn.
        if (printOnMap && allGPXPoints.isNotEmpty()) map?.addPolyline(PolylineOptions().addAll(allGPXPoints))
        if (gpxBounds != null) map?.moveCamera(CameraUpdateFactory.newLatLngZoom(gpxBounds.center, 13f))
    }

    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        // Pause and stop reach the MapView before super, the reverse of start and resume, which
        // forward after it.
        mapView?.onPause()
        super.onPause()
    }

    override fun onStop() {
        mapView?.onStop()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView?.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    override fun onDestroyView() {
        // The MapView is destroyed with the fragment's view, not with the fragment, because a new
        // one is inflated each time in onCreateView.
        mapView?.onDestroy()
        mapView = null
        map = null
        super.onDestroyView()
    }
}
