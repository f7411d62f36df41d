/*
 * Keeps one shared helper that picks a location provider, listens for fixes and caches the most
 * recent one. start must run first, because it sets the manager, provider and listener that both
 * the main-looper handler and getLastLocation read. The first getLastLocation call after start
 * posts a message so that the update request is made on the main thread, and stop resets the flag
 * so the next read requests again. Until a fix arrives, reads fall back to the provider's last
 * known location.
 */
package com.melnovio.netmaster.util;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class LocationHelper {
    private static LocationHelper instance;

    private LocationManager locationManager = null;
    private Location lastLocation;
    private String provider;
    private LocationListener locationListener;

    private LocationHelper() {
    }

    /**
     * Lazily creates the single instance on the first call and returns that same object
     * afterwards.
     */
    public static LocationHelper getInstance() {
        if (null == instance) {
            instance = new LocationHelper();
        }
        return instance;
    }

    private Criteria createCriteria() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(false);
        criteria.setBearingRequired(false);
        criteria.setAltitudeRequired(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return criteria;
    }

    public void start(Activity activity) {
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With enabledOnly set to true, only enabled providers are considered; when none matches
        // the criteria the result is null and the network provider is used instead.
        provider = locationManager.getBestProvider(createCriteria(), true);
        if (provider == null) {
            provider = LocationManager.NETWORK_PROVIDER;
        }
        locationListener = new LocationListener() {

            // Provider 的状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            // Provider被enable时触发此函数，比如GPS被打开
            @Override
            public void onProviderEnabled(String provider) {
                // Uses the provider passed in, which shadows the field and may differ from the
                // chosen provider, to refresh the cached location.
                try {
                    lastLocation = locationManager.getLastKnownLocation(provider);
                } catch (SecurityException ex) {

                }
            }

            @Override
            public void onProviderDisabled(String provider) {

            }

            @Override
            public void onLocationChanged(Location location) {
                lastLocation = location;
            }
        };
        // The new listener is not registered yet, so the next getLastLocation must post a fresh
        // update request.
        locationRequested = false;
    }

    public void stop() {
        try {
            if (locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
        } catch (SecurityException ex) {
            ex.printStackTrace();
        } catch (java.lang.IllegalArgumentException ex) {
            locationListener = null;
        }
        // Clearing the flag makes the next getLastLocation call request updates again.
        locationRequested = false;
    }
    private final int MSG_REQUEST_UPDATES = 0;
    private boolean locationRequested = false;

    /**
     * Bound to the main looper, so the update request runs on the main thread whichever thread
     * called getLastLocation.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_REQUEST_UPDATES:
                    // 请求位置更新（仅在尚未请求时）
                    if (!locationRequested && provider != null) {
                        try {
                            // Asks for updates with a 30 000 ms minimum interval and a 10 m
                            // minimum distance.
                            locationManager.requestLocationUpdates(provider, 30 * 1000, 10, locationListener);
                            locationRequested = true;
                        } catch (SecurityException ex) {

                        } catch (IllegalArgumentException ex) {

                        }
                    }

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns null until start has set the location manager. A fix already delivered to the
     * listener wins; otherwise the provider's last known location is read and kept, staying null
     * if there is none or access is refused.
     */
    public Location getLastLocation() {
        if (handler != null && !locationRequested) {
            // Several reads before the handler runs can post more than one message, but the flag
            // check in the handler lets only one request succeed.
            handler.sendEmptyMessage(MSG_REQUEST_UPDATES);//首次定位
        }

        if (locationManager != null) {
            if (lastLocation == null) {
                try {
                    lastLocation = locationManager.getLastKnownLocation(provider);
                } catch (SecurityException ex) {
                    Logger.logError(ex.toString());
                    lastLocation = null;
                } catch (IllegalArgumentException ex) {
                    lastLocation = null;
                }
            }
            return lastLocation;
        }
        return null;
    }

}
