// Stand-in for the map library (com.google.android.gms.maps), written from Google_Map's calls: a marker
// icon (see BitmapDescriptorFactory); nothing is drawn, so it holds nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
