// Stand-in for the map library (com.google.android.gms.maps), written from Google_Map's calls: a marker
// icon, either a default marker of a hue or a bitmap (see BitmapDescriptorFactory).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Float hue;
    private final Bitmap bitmap;

    BitmapDescriptor(Float hue, Bitmap bitmap) {
        this.hue = hue;
        this.bitmap = bitmap;
    }

    /** Stand-in only: the hue of a default marker, or null for a bitmap icon. */
    public Float getHue() {
        return hue;
    }

    /** Stand-in only: the bitmap of a bitmap icon, or null for a default marker. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
