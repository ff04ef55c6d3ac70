/*
 * Holds a single position, starting from the last known GPS fix, or the network fix when GPS is
 * off or has none, and replacing it with each update sent to onLocationChanged. The getters read
 * that position and answer 0 while there is none. canGetLocation only tells whether either
 * provider was enabled at construction, even if no fix came back.
 */
package com.app.aza;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * The device's last known position, from the GPS provider or else the network one; 0 until there is a fix.
 * As a listener (G.GPSTrack) it keeps the newest position it is sent.
 */
public class GPSTracker implements LocationListener {
    /**
     * Set once in the constructor; the empty provider callbacks below never change it.
     */
    private final boolean canGetLocation;
    private Location location;

    public GPSTracker(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        canGetLocation = gps || network;
        try {
            if (gps) location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // The network provider is asked only when GPS gave nothing, for example GPS enabled
            // but with no cached fix.
            if (location == null && network) location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            // Thrown when location permission is not granted; the position stays null, so both
            // getters answer 0.
            location = null;
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        // A 0 here cannot be told from no fix; GMapActivity.request passes it on as the start
        // position.
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0 : location.getLongitude();
    }

    @Override
    public void onLocationChanged(Location location) {
        // The newest update always wins, whatever its provider or accuracy.
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
