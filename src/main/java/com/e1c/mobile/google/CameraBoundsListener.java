/*
 * Fits the map camera around every point in mapImpl.latLngs with 50 pixels of padding on the first
 * camera change. It then hands the map to a ZoomLimitListener, which caps the zoom on the next
 * change. LatLngBounds.Builder.build needs at least one included point, so latLngs must not be
 * empty.
 */
package com.e1c.mobile.google;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraBoundsListener
        implements GoogleMap.OnCameraChangeListener {

    public final MapImpl mapImpl;

    public CameraBoundsListener(MapImpl mapImpl) {
        this.mapImpl = mapImpl;
    }

    // OnCameraChangeListener
    @Override
    public void onCameraChange(CameraPosition camera) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng marker : mapImpl.latLngs) {
            builder.include(marker);
        }
        mapImpl.googleMap.moveCamera(
                CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
        // Replacing itself makes the fit run only once; the move just made triggers the new
        // listener next.
        mapImpl.googleMap.setOnCameraChangeListener(new ZoomLimitListener(this));
    }
}
