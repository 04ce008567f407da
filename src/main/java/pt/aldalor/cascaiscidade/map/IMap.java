package pt.aldalor.cascaiscidade.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

/**
 * Callback interface that receives the coordinates read from GPX files
 */
public interface IMap {
    /**
     * Receives the points and bounds of a single GPX file.
     */
    void putGPXPointsinMap(List<LatLng> allGPXPoints, LatLngBounds gpxBounds);
    /**
     * Called once per stage. bounds may be null and the list may be empty when that stage failed
     * to load.
     */
    void putGPXPointsinMap(Boolean printOnMap, LatLngBounds gpxBounds, List<LatLng> allGPXPoints);
}
