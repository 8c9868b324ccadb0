// Stand-in for the map library (com.google.android.gms.maps), written from Google_Map's calls: a camera
// move made by CameraUpdateFactory and carried out by GoogleMap.moveCamera/animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
