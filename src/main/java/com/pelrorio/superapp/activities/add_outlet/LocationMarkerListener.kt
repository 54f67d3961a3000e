package com.pelrorio.superapp.activities.add_outlet

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

/** Makes a clicked marker's position the selected location, keeping the map's default behaviour. */
class LocationMarkerListener(private val activity: LocationMapActivity) : GoogleMap.OnMarkerClickListener {
    override fun onMarkerClick(marker: Marker): Boolean {
        activity.selectedLatLng = marker.position
        // Returning false keeps the map's default: it centres on the marker and shows its info
        // window.
        return false
    }
}
