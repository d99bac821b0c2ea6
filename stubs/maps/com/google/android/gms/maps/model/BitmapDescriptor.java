/*
 * Stand-in for the Google Maps Android API, which needs Google Play services and a map renderer
 * on the device. It draws nothing: it keeps what the app gives it, so that a test can read it.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    public final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
