/*
 * Reads one location-history item from a JSON object into fields that nothing changes after
 * construction, and exposes each through a getter. Every absent key gets a zero or empty default,
 * so a report can always be built from a partial object.
 */
package com.ixvoza.locate.pojo;

import org.json.JSONObject;

/**
 * One entry of a person's location history (an item of "locationReports").
 */
public class LocationReport {
    private double latitude;
    private double longitude;
    private long time;
    private double distance;
    private String country;
    private String city;
    private String street;
    private int radius;

    /**
     * The opt lookups never throw. A missing key, or a value that can't be read as the asked type,
     * takes the default instead. For example {"latitude":41.0} gives longitude 0.0, time 0, radius
     * 0 and an empty country, city and street.
     */
    public LocationReport(JSONObject jsonObject) {
        this.latitude = jsonObject.optDouble("latitude", 0.0);
        this.longitude = jsonObject.optDouble("longitude", 0.0);
        // Epoch milliseconds.
        this.time = jsonObject.optLong("time", 0);
        this.distance = jsonObject.optDouble("distance", 0.0);
        this.country = jsonObject.optString("country", "");
        this.city = jsonObject.optString("city", "");
        this.street = jsonObject.optString("street", "");
        this.radius = jsonObject.optInt("radius", 0);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getTime() {
        return time;
    }

    public double getDistance() {
        return distance;
    }

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public String getStreet() {
        return street;
    }

    public int getRadius() {
        return radius;
    }
}
