package pt.aldalor.cascaiscidade._libraries.augmented_reality.helper;

import android.location.Location;

/**
 * WGS84 geodetic to earth-centred earth-fixed (ECEF) to local east-north-up (ENU) conversions used
 * to place points of interest around the device.
 */
public class LocationHelper {

    // WGS84 semi-major axis in metres and first eccentricity squared.
    private static final double WGS84_A = 6378137.0;
    private static final double WGS84_E2 = 0.00669437999014;

    /**
     * Latitude, longitude (degrees) and altitude (metres) to ECEF x, y, z in metres.
     */
    public static float[] WGS84toECEF(Location location) {
        double radLat = Math.toRadians(location.getLatitude());
        double radLon = Math.toRadians(location.getLongitude());

        double cLat = Math.cos(radLat);
        double sLat = Math.sin(radLat);
        double cLon = Math.cos(radLon);
        double sLon = Math.sin(radLon);

        // Prime vertical radius of curvature at this latitude.
        double n = WGS84_A / Math.sqrt(1.0 - WGS84_E2 * sLat * sLat);
        double alt = location.getAltitude();

        // Floats near 6.4e6 keep steps of 0.5 m, so the differences taken in ECEFtoENU are no
        // finer than that. For example, latitude 0, longitude 0 and altitude 0 give (6378137, 0,
        // 0).
        float x = (float) ((n + alt) * cLat * cLon);
        float y = (float) ((n + alt) * cLat * sLon);
        // Using n * (1 - e²) on the polar axis follows the flattened ellipsoid. At the equator
        // sLat = 0, so z = 0.
        float z = (float) ((n * (1.0 - WGS84_E2) + alt) * sLat);

        return new float[]{x, y, z};
    }

    /**
     * Rotates the ECEF offset between the device and a point into the device's local east, north,
     * up axes and returns it as a homogeneous vector {east, north, up, 1}. The offset is taken from
     * the point to the device (current minus point): AROverlayView projects it with the rotated
     * projection matrix and draws the points whose clip z is negative, which with this sign are
     * the points in front of the camera; the x/w and y/w screen positions are the same either way.
     */
    public static float[] ECEFtoENU(Location currentLocation, float[] ecefCurrentLocation, float[] ecefPOI) {
        double radLat = Math.toRadians(currentLocation.getLatitude());
        double radLon = Math.toRadians(currentLocation.getLongitude());

        // The rotation uses the device's own latitude and longitude, which fits points close to
        // the device.
        float cLat = (float) Math.cos(radLat);
        float sLat = (float) Math.sin(radLat);
        float cLon = (float) Math.cos(radLon);
        float sLon = (float) Math.sin(radLon);

        float dx = ecefCurrentLocation[0] - ecefPOI[0];
        float dy = ecefCurrentLocation[1] - ecefPOI[1];
        float dz = ecefCurrentLocation[2] - ecefPOI[2];

        // These are the rows of the ECEF-to-ENU rotation. At latitude 0 and longitude 0, dy is
        // pure east, dz pure north and dx pure up.
        float east = -sLon * dx + cLon * dy;
        float north = -sLat * cLon * dx - sLat * sLon * dy + cLat * dz;
        float up = cLat * cLon * dx + cLat * sLon * dy + sLat * dz;

        // w = 1 so the 4x4 matrix treats the vector as a point.
        return new float[]{east, north, up, 1};
    }
}
