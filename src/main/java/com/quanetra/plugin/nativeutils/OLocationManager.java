/*
 * Obtains one location reading for an activity, looks up its city name, and reports the outcome
 * through an UpdateLocationListener. requestLocation checks the fine-location permission, then
 * uses the fused provider when Google Play services is available and the platform LocationManager
 * otherwise. Each path first tries a last known location and otherwise asks for a single update.
 * Every result passes through handleLocation or handleError into finishLocation, which calls the
 * listener, clears it and removes the update listeners, so a later result reports nothing. If the
 * fused provider reports that location is unavailable, the platform path is used instead.
 */
package com.quanetra.plugin.nativeutils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class OLocationManager {
    /**
     * success is false only when the call comes from handleError, which passes a null city and -1
     * for both coordinates.
     */
    public interface UpdateLocationListener {
        void onGetLocation(boolean success, String errorStr, String cityStr, float latitude, float longitude);
    }

    /**
     * Stays null when the constructor gets null; requestLocation then reports an error.
     */
    public Activity activity = null;
    public UpdateLocationListener updateListener = null;
    /**
     * Both clients are created lazily and set back to null by finishLocation, so each request
     * starts with fresh ones.
     */
    public LocationManager locationManager = null;
    public FusedLocationProviderClient fusedClient = null;
    public LocationRequest locationRequest = null;

    public OLocationManager(Activity activity) {
        if (activity == null) {
            return;
        }
        this.activity = activity;
    }

    /**
     * Platform listener: a new location goes to handleLocation, and a disabled provider ends the
     * request with an error.
     */
    public final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            notifyLocation(OLocationManager.this, location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {
            notifyError(OLocationManager.this, "Provider Disabled");
        }
    };

    public static void notifyLocation(OLocationManager manager, Location location) {
        manager.handleLocation(location);
    }

    public static void notifyError(OLocationManager manager, String error) {
        manager.handleError(error);
    }

    /**
     * Fused callback: an availability report of false switches to the platform LocationManager,
     * while the fused updates may still be registered; a result passes its last location on.
     */
    public final LocationCallback fusedCallback = new LocationCallback() {

        @Override
        public void onLocationAvailability(LocationAvailability availability) {
            if (!availability.isLocationAvailable()) {
                //unavailable
                getLocationTraditional();
            }
        }

        @Override
        public void onLocationResult(LocationResult result) {
            Location loc = result.getLastLocation();
            notifyLocation(OLocationManager.this, loc);
        }
    };

    /**
     * Reverse-geocodes with the default locale and at most one address. If the lookup throws or
     * finds nothing, the city is null but the result still counts as a success. The coordinates
     * are narrowed to float.
     */
    public final void handleLocation(Location loc) {
        double latitude = loc.getLatitude();
        double longitude = loc.getLongitude();

        Geocoder gc = new Geocoder(activity, Locale.getDefault());
        List<Address> addresses = null;
        String city = null;
        try {
            addresses = gc.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                city = address.getLocality();  //获取城市
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        finishLocation(true, null, city, (float) latitude, (float) longitude);
    }

    public final void handleError(String reason) {
        finishLocation(false, reason, null, -1, -1);
    }

    // reports the result once, then stops all pending location updates
    public final void finishLocation(boolean success, String errorStr, String cityStr, float latitude, float longitude) {
        if (updateListener != null) {
            updateListener.onGetLocation(success, errorStr, cityStr, latitude, longitude);
        }
        // Cleared after the call, so a late reading from either provider reports nothing.
        updateListener = null;
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }
        if (fusedClient != null) {
            fusedClient.removeLocationUpdates(fusedCallback);
            fusedClient = null;
        }
    }

    /**
     * Asks for one low-power update, with a 10000 ms interval and a 1000 ms fastest interval.
     */
    public void getLocationGoogle() {
        locationRequest = LocationRequest.create()
                .setNumUpdates(1)
                .setPriority(LocationRequest.PRIORITY_LOW_POWER)
                .setInterval(10000)
                .setFastestInterval(1000);
        if (fusedClient == null) {
            fusedClient = LocationServices.getFusedLocationProviderClient(activity);
        }
        FusedLocationProviderClient fusedLocationClient = fusedClient;

        Task<Location> lastLocationTask = fusedLocationClient.getLastLocation();
        Location lastLocation = null;
        // The last-location task is read only if it has already completed at this moment; a
        // pending task counts as no location.
        if (lastLocationTask != null && lastLocationTask.isComplete()) {
            lastLocation = lastLocationTask.getResult();
        }

        if (lastLocation != null) {
            handleLocation(lastLocation);
        } else {
            // Removing the callback first keeps repeated calls from stacking registrations.
            fusedLocationClient.removeLocationUpdates(fusedCallback);
            fusedLocationClient.requestLocationUpdates(locationRequest, fusedCallback, null);
        }
    }

    public void getLocationTraditional() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);

        if (locationManager == null) {
            locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        }
        LocationManager locationManagerTemp = locationManager;

        // Only enabled providers are considered; a null provider means no last location, so the
        // code falls through to a single update chosen by the criteria.
        String bestProvider = locationManagerTemp.getBestProvider(criteria, true);
        Location lastLocation = null;
        if (bestProvider != null) {
            lastLocation = locationManagerTemp.getLastKnownLocation(bestProvider);
        }
        if (lastLocation != null) {
            handleLocation(lastLocation);
        } else {
            // Removes the listener before registering, as on the fused path.
            locationManagerTemp.removeUpdates(locationListener);
            locationManagerTemp.requestSingleUpdate(criteria, locationListener, null);
        }
    }

    /**
     * The listener is stored first, so even the early errors below reach it.
     */
    public void requestLocation(UpdateLocationListener listener) {
        updateListener = listener;
        if (activity == null) {
            handleError("Activity is null");
            return;
        }

        boolean permission_state = PermissionManager.getPermissionSate(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission_state) {
            // permission granted
            GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();
            int googlePlayStatus = gaa.isGooglePlayServicesAvailable(activity);
            if (googlePlayStatus == ConnectionResult.SUCCESS) {
                // Google Play Service
                getLocationGoogle();
            } else {
                getLocationTraditional();
            }
        } else {
            // Asks for the permission but reports "permission denied" at once; the caller must
            // call again after the user grants it.
            PermissionManager.requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
            handleError("permission denied");
        }
    }
}
