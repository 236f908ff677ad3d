/*
 * Finds the best enabled location provider, fetches the device location through it and hands
 * results to a caller's callback, and converts degree/minute/second rational strings into signed
 * decimal degrees. getLoacation keeps one shared listener and the latest callback in static
 * fields, so a later call redirects pending and future updates to the newer callback. The periodic
 * updates it starts keep running until releaseLocationResource is called.
 */
package com.obradex.pie.utill;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.sn.library.util.StringUtils;

import java.util.List;

public class LocationUtill {
    /**
     * Created once and reused across calls until releaseLocationResource clears it, so repeated
     * calls register the same listener object rather than new ones.
     */
    private static LocationListener mLocationListener;
    /**
     * Overwritten by every getLoacation call; the shared listener reads it when a location
     * arrives, so updates go to whichever callback was set last.
     */
    private static LocationCallback mLocationCallback;

    /**
     * 判断当前可用的定位provider
     * @param locationManager
     * @return 可用的provider名称（gps/network/passive），如果无可用渠道，则返回null
     */
    public static String judgeProvider(LocationManager locationManager) {
        // Passing true keeps only enabled providers; the checks below pick GPS first, then
        // network, then passive, e.g. an enabled list of network and passive yields network.
        List<String> prodiverlist = locationManager.getProviders(true);
        if (prodiverlist.contains( LocationManager.GPS_PROVIDER)) {
            return  LocationManager.GPS_PROVIDER;
        } else if (prodiverlist.contains( LocationManager.NETWORK_PROVIDER)) {
            return  LocationManager.NETWORK_PROVIDER;
        } else if(prodiverlist.contains( LocationManager.PASSIVE_PROVIDER)) {
            return LocationManager.PASSIVE_PROVIDER;
        }
        return null;
    }

    /**
     * 获取手机当前地理位置
     * @param context
     * @param callback
     */
    public static void getLoacation(final Context context, final LocationCallback callback) {
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider = LocationUtill.judgeProvider(locationManager);

        // With no usable provider no fix can be requested, so the caller is answered at once with
        // null instead of waiting.
        if (locationManager == null || StringUtils.isEmpty(provider)) {
            callback.getCurrentLocation(null);
            return;
        }

        //检查权限
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && ActivityCompat
                .checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            // Either fine or coarse permission is enough to continue; only when both are denied
            // does the caller get null.
            callback.getCurrentLocation(null);
            return;
        }

        // Define a listener that responds to location updates; it answers the latest callback
        mLocationCallback = callback;
        if (mLocationListener == null) {
            mLocationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    // Called when a new location is found.
                    mLocationCallback.getCurrentLocation(location);
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {}

                public void onProviderEnabled(String provider) {}

                public void onProviderDisabled(String provider) {}
            };
        }

        // A single fix is requested first so the caller need not wait for the periodic schedule,
        // and a null looper makes the callbacks run on the calling thread. The same listener then
        // keeps receiving updates at least 600000 ms (10 minutes) and 500 metres apart, so the
        // callback can fire many times.
        locationManager.requestSingleUpdate(provider, mLocationListener, null);
        // Register the listener with the Location Manager to receive location updates
        locationManager.requestLocationUpdates(provider, 10 * 60 * 1000, 500, mLocationListener);
    }

    /**
     * Unregisters the shared listener and nulls it so the next getLoacation builds a fresh one;
     * the stored callback is left in place, and nothing happens if no listener exists.
     */
    public static void releaseLocationResource(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (mLocationListener != null && locationManager != null) {
            locationManager.removeUpdates(mLocationListener);
            mLocationListener = null;
        }
    }

    /**
     * 将经纬度由字符串转为double类型的值
     * @param rationalString
     * @param ref
     * @return
     */
    public static double convertRationalLatLonToFloat(String rationalString, String ref) {
        // Expects three comma-separated numerator/denominator pairs for degrees, minutes and
        // seconds, plus a hemisphere letter; an empty value for either argument gives 0.0.
        if (StringUtils.isEmpty(rationalString) || StringUtils.isEmpty(ref)) {
            return 0.0;
        }
        double result = 0;
        try {
            String[] parts = rationalString.split(",");
            String[] pair;
            pair = parts[0].split("/");
            // A numerator that fails to parse counts as 0 and a bad denominator as 1, but a pair
            // without a slash throws an index error that the handlers below turn into 0.0.
            double degrees = parseDouble(pair[0].trim(), 0.0)
                    / (parseDouble(pair[1].trim(), 1.0));

            pair = parts[1].split("/");
            double minutes = parseDouble(pair[0].trim(), 0.0)
                    / (parseDouble(pair[1].trim(), 1.0));

            pair = parts[2].split("/");
            double seconds = parseDouble(pair[0].trim(), 0.0)
                    / (parseDouble(pair[1].trim(), 1.0));

            // Example: "30/1,15/1,3600/100" gives 30 + 15/60 + 36/3600 = 30.26; with ref "S" or
            // "W" the result is -30.26, and any other ref keeps it positive.
            result = degrees + (minutes / 60) + (seconds / 3600);
            if ((ref.equals("S") || ref.equals("W"))) {
                return -result;
            }
            return result;
        } catch(NumberFormatException e) {
            return 0.0;
        } catch(ArrayIndexOutOfBoundsException e) {
            return 0.0;
        } catch(Throwable e) {
            return 0.0;
        }
    }

    /**
     * Catches any parse failure, including the NullPointerException thrown for a null string, and
     * returns the given fallback.
     */
    private static double parseDouble(String s, double defaultValue) {
        try {
            return Double.parseDouble(s);
        } catch(Throwable e) {
            return defaultValue;
        }
    }

    /**
     * Receives null when no provider is enabled or permission is missing, otherwise each Location
     * the shared listener delivers.
     */
    public interface LocationCallback {
        void getCurrentLocation(Location location);
    }
}
