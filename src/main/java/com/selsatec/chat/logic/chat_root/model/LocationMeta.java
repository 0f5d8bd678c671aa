/*
 * Holds a point's latitude, longitude and address text, which Message.getTextObject builds from
 * type 8 text.
 */
package com.selsatec.chat.logic.chat_root.model;

/**
 * Content of a location message (type 8).
 */
public class LocationMeta {
    private double latitude;
    private double longitude;
    private String address;

    public LocationMeta(double latitude, double longitude, String address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }
}
