/*
 * Holds one point of interest: an id, a name, an image and a Location built from latitude,
 * longitude and altitude, plus screen x and y left as public mutable fields.
 */
package pt.aldalor.cascaiscidade._libraries.augmented_reality.model;

import android.location.Location;

import pt.aldalor.backend.database.tables.image.Image;

/**
 * Model of a point of interest
 */
public class ARPoint {
    private final String name;
    private final Location location;
    private final Image image;
    private final int id;

    public float x;
    public float y;

    // Constructor
    public ARPoint(int id, String name, Image image, double latitude, double longitude, double altitude) {
        this.name = name;
        // The provider string only labels this Location; only latitude, longitude and altitude are
        // set on it.
        this.location = new Location("ARPoint");
        this.location.setLatitude(latitude);
        this.location.setLongitude(longitude);
        this.location.setAltitude(altitude);
        this.image = image;
        this.id = id;
    }

    // Getters
    public Location getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public int getDistance(Location location) {
        // distanceTo gives metres as a float, and the int cast truncates toward zero, so 12.9 m
        // becomes 12.
        return (int) this.location.distanceTo(location);
    }

    public Image getImage() {
        return image;
    }

    public int getId() {
        return id;
    }
}
