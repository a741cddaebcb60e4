/*
 * Keeps the most recent device location for the process through one shared instance reached with
 * getInstance. startTracking stores the context and grant config and obtains the system
 * LocationManager. When the config allows it and fine or coarse location permission is granted, it
 * registers locationListener for periodic updates plus one immediate single fix, all delivered on
 * the main looper. The listener only records each fix in lastLocation. getLongitude and
 * getLatitude read that field and return null until the first fix arrives.
 */
package com.brirotro.sdk.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.open.config.LocationGrantConfig;

public class LocationTracker {
    public static final String TAG = "MyLocationManager";

    public Context context;
    public LocationManager locationManager;
    public LocationGrantConfig grantConfig;

    public Location lastLocation;

    public static final LocationTracker getInstance() {
        return LocationTracker.InstanceHolder.getInstance();
    }

    /**
     * Holder class whose static field is created when getInstance first touches it; class
     * initialization builds the holder's instance once.
     */
    public static class InstanceHolder {
        public static final LocationTracker instance = new LocationTracker();

        public static LocationTracker getInstance() {
            return instance;
        }
    }


    public LocationTracker() {

    }

    /**
     * Must run before requestSingleFix, which uses the locationManager assigned here. If the
     * config disallows location, only the fields are set and no listener is registered. Any
     * exception from the setup is logged and not rethrown.
     */
    @SuppressLint("ServiceCast")
    public void startTracking(Context context, LocationGrantConfig locationPolicy) {
        this.context = context;
        this.grantConfig = locationPolicy;
        //获取定位管理者
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (locationPolicy.allow) {
            try {
                //位置提供者的基本信息条件
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);// 高精度
                // Fine accuracy with no cost allowed lets LocationManager pick a provider that
                // matches these criteria.
                criteria.setCostAllowed(false);

                // only when a location permission is granted
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ) {
                    // 注册位置变化监听事件
                    // * @param minTime minimum time interval between location updates in milliseconds
                    // * @param minDistance minimum distance between location updates in meters

                    locationManager.requestLocationUpdates(180000,
                            10, criteria, locationListener, Looper.getMainLooper());
                    // also request a single fix
                    requestSingleFix(context);
                }
            } catch (Exception e) {
                LogUtils.e(e);
            }
        }
    }

    public void reset() {

    }

    /**
     * Requests one fix with the same criteria and listener. It needs locationManager set by
     * startTracking, and it does nothing without a location permission.
     */
    public void requestSingleFix(Context context) {
        //位置提供者的基本信息条件
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);// 高精度
        criteria.setCostAllowed(false);

        // only when a location permission is granted
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) {
            locationManager.requestSingleUpdate(criteria, locationListener, Looper.getMainLooper());
        }
    }

    public final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Overwrites the previous fix; no history is kept.
            lastLocation = location;

            LogUtils.d(TAG, "LocationListener: " + location);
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
    };


    /**
     * Returns a boxed value so callers can tell no fix yet (null) from a real coordinate of 0.
     */
    public Double getLongitude() {
        if (getLastLocation() == null) {
            return null;
        }
        return getLastLocation().getLongitude();
    }

    public Double getLatitude() {
        if (getLastLocation() == null) {
            return null;
        }
        return getLastLocation().getLatitude();
    }

    public Location getLastLocation() {
        return lastLocation;
    }
}
