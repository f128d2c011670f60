/*
 * Singleton that tracks the device's last known position from Android location providers and
 * passes each change to registered HostLocationListener objects. setApplicationContext must come
 * before start, which registers one listener per provider, and stop removes them. Both provider
 * listeners forward every fix through getInstance().setLocation, so whichever provider reported
 * last sets the stored pair.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton holding the last known latitude and longitude. Both stay NaN until the first
 * fix, so readers must check with Double.isNaN.
 */
public class HostLocationManager {

    private Context context;

    private double latitude = Double.NaN;
    private double longitude = Double.NaN;

    private static HostLocationManager instance;

    public static synchronized HostLocationManager getInstance() {
        if (instance == null)
            instance = new HostLocationManager();
        return instance;
    }

    /**
     * Kept in fields so stop can remove the same instances that start registered.
     */
    LocationListener gpsLocationListener = new GpsLocationListener();

    LocationListener networkLocationListener = new NetworkLocationListener();

    /**
     * Called in list order on every setLocation.
     */
    private List<HostLocationListener> listeners = new ArrayList<HostLocationListener>();

    /**
     * setApplicationContext must be called first, or context is null here. The network provider
     * is always registered, and the GPS provider too on devices that have GPS; stop removes both.
     */
    public void start(){

        LocationManager lm;

        boolean hasGps = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);

        Log.e("", "hasGps? :" + hasGps);

        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if(hasGps){

            // A minimum time and distance of 0 ask for every update the provider produces.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsLocationListener);

        }
        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkLocationListener);

    }

    public void stop(){

        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Both listeners are removed whether or not GPS was registered in start.
        lm.removeUpdates(gpsLocationListener);
        lm.removeUpdates(networkLocationListener);
    }

    /**
     * Each call replaces the stored context; it is only read by start and stop.
     */
    public void setApplicationContext(Context context){
        this.context = context;
    }

    //UPDATE VALUE with listener notification

    public void setLocation(double latitude, double longitude){
        // Listeners are called synchronously after both values are written, so each reads the new
        // pair.
        this.latitude = latitude;
        this.longitude = longitude;

        for(HostLocationListener listener:this.listeners){
            listener.onLocationUpdated();
        }
    }

    public double getLatitude(){
        return this.latitude;
    }

    public double getLongitude(){
        return this.longitude;
    }

    /**
     * Forwards each GPS fix; status and enable or disable events are ignored.
     */
    private final class GpsLocationListener implements LocationListener {
        public void onLocationChanged(Location location) {

            //update location

            HostLocationManager.getInstance().setLocation(location.getLatitude(), location.getLongitude());

        }

        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        public void onProviderEnabled(String s) {
        }

        public void onProviderDisabled(String s) {
        }

    }

    /**
     * Same as the GPS listener, for network fixes.
     */
    private final class NetworkLocationListener implements LocationListener {
        public void onLocationChanged(Location location) {

            //update location

            HostLocationManager.getInstance().setLocation(location.getLatitude(), location.getLongitude());
        }

        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        public void onProviderEnabled(String s) {
        }

        public void onProviderDisabled(String s) {
        }
    }

}
