/*
 * Reports whether location can be used for pairing: whether fine-location permission is still
 * needed, whether location services are off, and a LiveData of provider enable and disable
 * changes. The LiveData drives GPS updates: while it has active observers the listener receives
 * GPS updates every 3000 ms, and the updates are removed when the last observer goes away. Only
 * the provider enable and disable callbacks post values; location fixes themselves are ignored.
 */
package com.cyteria.home.companion.pairing;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class LocationStateMonitor {
    private Context context;


    private MutableLiveData<Boolean> enabledState = new MutableLiveData<Boolean>() {
        @Override
        protected void onActive() {
            super.onActive();
            updateLocationUpdates(true);
        }

        @Override
        protected void onInactive() {
            updateLocationUpdates(false);
            super.onInactive();
        }
    };
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {
            // postValue may be called from any thread and delivers the value to observers on the
            // main thread.
            enabledState.postValue(true);
        }

        @Override
        public void onProviderDisabled(String s) {
            enabledState.postValue(false);
        }
    };

    public LocationStateMonitor(Context context) {
        this.context = context;
    }

    public boolean needsLocationPermission() {
        // Before API 23 permissions are granted at install time, so this returns false there.
        return supportsRuntimePermissions() &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED;
    }

    public boolean isLocationServiceDisabled() {
        boolean disabled = false;
        // On releases before API 23 this always reports enabled; a missing LocationManager counts
        // as disabled.
        if (supportsRuntimePermissions()) {
            LocationManager locMan = (LocationManager)
                    context.getSystemService(Context.LOCATION_SERVICE);
            if (locMan == null || !LocationManagerCompat.isLocationEnabled(locMan)) {
                disabled = true;
            }
        }
        return disabled;
    }

    private boolean supportsRuntimePermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public LiveData<Boolean> getEnabledState() {
        return enabledState;
    }

    public void updateLocationUpdates(boolean requestUpdates) {

        // Get an instance of the Location Manager
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Check for Permissions
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without fine-location permission this returns silently, so the LiveData then gets no
            // new values.
            return;
        }
        if(requestUpdates) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, locationListener);
        }else{
            locationManager.removeUpdates(locationListener);
        }

    }
}
