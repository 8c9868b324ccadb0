// Stand-in for the map library (com.google.android.gms.maps), written from Google_Map's calls: a marker
// on a GoogleMap, made by GoogleMap.addMarker from a copy of its MarkerOptions.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mapMarkers;
    private final LatLng position;
    private final String title;

    /** Stand-in only: called by GoogleMap.addMarker with the map's marker list. */
    public Marker(List<Marker> mapMarkers, MarkerOptions options) {
        this.mapMarkers = mapMarkers;
        position = options.position;
        title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    /** Nothing is drawn here, so there is no info window to open. */
    public void showInfoWindow() {
    }

    public void remove() {
        mapMarkers.remove(this);
    }
}
