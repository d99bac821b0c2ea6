/*
 * Stand-in for the Google Maps Android API, which needs Google Play services and a map renderer
 * on the device. It draws nothing: it keeps what the app gives it, so that a test can read it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** A change of the camera; a null part keeps what the camera had. */
public final class CameraUpdate {

    private final LatLng target;
    private final Float zoom;
    private final Float tilt;
    private final Float bearing;

    CameraUpdate(LatLng target, Float zoom, Float tilt, Float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    CameraPosition apply(CameraPosition camera) {
        return new CameraPosition(target != null ? target : camera.target,
                zoom != null ? zoom : camera.zoom,
                tilt != null ? tilt : camera.tilt,
                bearing != null ? bearing : camera.bearing);
    }
}
