// Stand-in for Baidu's location SDK, which no registry serves. It hands on to Android's LocationManager:
// each fix of the GPS or network provider reaches the registered listeners as a BDLocation of the matching type.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private final LocationManager locationManager;
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started = false;

    private final LocationListener providerListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Every fix not from the GPS provider is typed as a network fix, and no failure type
            // is ever sent, unlike Baidu's client, which also reports failures to listeners with
            // an error locType.
            int type = LocationManager.GPS_PROVIDER.equals(location.getProvider())
                    ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
            BDLocation result = new BDLocation(type, location.getLongitude(), location.getLatitude());
            for (BDLocationListener listener : listeners) {
                listener.onReceiveLocation(result);
            }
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

    public LocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (option.openGps) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.scanSpan, 0, providerListener, Looper.getMainLooper());
        }
        // A scan span of 0 asks for continuous updates here, whereas Baidu's client locates once
        // for spans under 1000 ms.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, option.scanSpan, 0, providerListener, Looper.getMainLooper());
        started = true;
    }

    public void stop() {
        locationManager.removeUpdates(providerListener);
        started = false;
    }
}
