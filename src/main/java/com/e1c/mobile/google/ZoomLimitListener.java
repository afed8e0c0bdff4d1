/*
 * Caps the zoom once after CameraBoundsListener has fitted the map to its points. On the next
 * camera change it moves a zoom above 17 back to 17 around the same target, then removes itself so
 * that later zooming is not limited.
 */
package com.e1c.mobile.google;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

public final class ZoomLimitListener
        implements GoogleMap.OnCameraChangeListener {

    public final CameraBoundsListener owner;

    public ZoomLimitListener(CameraBoundsListener owner) {
        this.owner = owner;
    }

    // OnCameraChangeListener
    @Override
    public void onCameraChange(CameraPosition camera) {
        if (camera.zoom > 17) {
            owner.mapImpl.googleMap.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(camera.target, 17));
        }
        owner.mapImpl.googleMap.setOnCameraChangeListener(null);
    }
}
