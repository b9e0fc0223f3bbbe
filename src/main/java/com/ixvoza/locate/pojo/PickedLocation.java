package com.ixvoza.locate.pojo;

/**
 * A point picked on the map by a long press, with the address the geocoder gave for it.
 */
public class PickedLocation extends ItemType {
    private String address;
    private double latitude;
    private double longitude;

    public PickedLocation(String address, double latitude, double longitude) {
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public int getType() {
        return TYPE_PICKED_LOCATION;
    }

    public String getAddress() {
        return address;
    }
}
