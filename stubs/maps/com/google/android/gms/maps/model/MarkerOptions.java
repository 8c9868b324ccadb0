// Stand-in for the map library (com.google.android.gms.maps), written from Google_Map's calls: what a
// marker will be; GoogleMap.addMarker copies it, so one MarkerOptions can be changed and added again.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;
    String title;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    /** Nothing is drawn here, so the icon is not kept. */
    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    /** Nothing is drawn here, so the anchor point is not kept. */
    public MarkerOptions anchor(float u, float v) {
        return this;
    }
}
