/*
 * Exposes the fused client built from the given context and turns GPS updates on and off through
 * one listener. Start and stop must therefore be paired on the same instance.
 */
package com.galtevik.males.gps

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng

/**
 * Gives the fused location client and keeps the providers' fixes fresh while tracking.
 */
class LocationTracker(context: Context) {

    val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)

    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Does nothing with fixes; it exists so requestLocationUpdates and removeUpdates have the same
     * object to register and remove.
     */
    private val listener = LocationListener { }

    fun startLocationTracking() {
        try {
            // Asks for at most one update per 1000 ms with no distance threshold. A missing
            // permission or provider makes the call a silent no-op.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener)
        } catch (e: SecurityException) {
            // no location permission
        } catch (e: IllegalArgumentException) {
            // no such provider
        }
    }

    fun stopLocationTracking() {
        manager.removeUpdates(listener)
    }

    fun handleLocationResult(location: Location): LatLng {
        return LatLng(location.latitude, location.longitude)
    }
}
