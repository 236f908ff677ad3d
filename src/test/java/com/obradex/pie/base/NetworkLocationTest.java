/*
 * Checks three behaviours under Robolectric: NetworkMonitorReceiver turning CONNECTIVITY_ACTION
 * broadcasts into AppGlobal connection state, toasts and listener calls; LocationUtill answering
 * overlapping location requests; and LocationUtill's parsing of rational coordinate strings. The
 * network test changes the shadow ConnectivityManager's active NetworkInfo and then calls
 * broadcast, so the receiver reads the new state before each assertion. The listener is registered
 * through a static method of NetworkMonitorReceiver, so a later registration in the same test
 * decides who hears the following broadcasts.
 */
package com.obradex.pie.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.obradex.pie.utill.LocationUtill;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkLocationTest {

    @Test
    public void networkReceiverKeepsConnectStateAndListenerInStep() {
        Application app = RuntimeEnvironment.getApplication();
        // Each callback appends in order, so the final list checks both how many notifications
        // came and their sequence.
        final List<String> heard = new ArrayList<>();
        NetworkMonitorReceiver.addNetChangeListener(new NetworkMonitorReceiver.NetworkStateListener() {
            @Override
            public void onNetConnect() {
                heard.add("connect");
            }

            @Override
            public void onNetDisConnect() {
                heard.add("disconnect");
            }
        });
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));

        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        broadcast(app);
        // isNetworkConnected reads the active network directly; a CONNECTED Wi-Fi info makes it
        // true.
        assertTrue(AppGlobal.isNetworkConnected(app));

        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        broadcast(app);
        // A DISCONNECTED info makes the receiver clear AppGlobal.isConnect and show its toast.
        assertFalse(AppGlobal.isConnect);
        assertEquals("当前网络未连接", ShadowToast.getTextOfLatestToast());

        // With no active network at all, the receiver takes a separate branch with its own toast;
        // isNetworkConnected then shows a third toast, which is why the latest toast is checked
        // again after that call.
        connectivity.setActiveNetworkInfo(null);
        broadcast(app);
        assertEquals("当前无网络连接", ShadowToast.getTextOfLatestToast());
        assertFalse(AppGlobal.isNetworkConnected(app));
        assertEquals("网络不可用，请检查您的网络", ShadowToast.getTextOfLatestToast());
        // Both the DISCONNECTED info and the null info reach the listener as disconnects, giving
        // two "disconnect" entries.
        assertEquals(Arrays.asList("connect", "disconnect", "disconnect"), heard);

        // Registering null replaces the earlier listener, so the reconnect below still sets
        // isConnect but heard stays at three entries.
        NetworkMonitorReceiver.addNetChangeListener(null);
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        broadcast(app);
        assertTrue(AppGlobal.isConnect);
        assertEquals(3, heard.size());
    }

    /**
     * sendBroadcast only queues delivery; idling the main looper runs onReceive before the caller
     * asserts, otherwise the old state would be seen.
     */
    private static void broadcast(Application app) {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void secondLocationRequestAnswersItsOwnCallback() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission and an enabled network provider give judgeProvider a usable provider for
        // both requests.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        final List<String> heard = new ArrayList<>();
        // Both requests are made before any fix arrives, so they overlap.
        for (final String caller : Arrays.asList("first", "second")) {
            LocationUtill.getLoacation(app, new LocationUtill.LocationCallback() {
                @Override
                public void getCurrentLocation(Location location) {
                    heard.add(caller);
                }
            });
        }
        // The simulated fix uses the provider judgeProvider picks, matching what the requests
        // listen on; only the second callback hears it.
        shadowOf(locationManager).simulateLocation(new Location(LocationUtill.judgeProvider(locationManager)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.contains("second"));
        assertFalse(heard.contains("first"));
        // Frees what LocationUtill holds for the request.
        LocationUtill.releaseLocationResource(app);
    }

    @Test
    public void convertRationalLatLonToFloatParsesExifRationals() {
        // 30 + 15/60 + (3600/100)/3600 = 30 + 0.25 + 0.01 = 30.26; "N" keeps the sign positive.
        assertEquals(30.26, LocationUtill.convertRationalLatLonToFloat("30/1,15/1,3600/100", "N"), 1e-9);
        // 121 + 30/60 + 0 = 121.5, negated for "W"; spaces after the commas are accepted.
        assertEquals(-121.5, LocationUtill.convertRationalLatLonToFloat("121/1, 30/1, 0/1", "W"), 1e-9);
        // an unreadable numerator counts as 0, an unreadable denominator as 1
        assertEquals(-30.5, LocationUtill.convertRationalLatLonToFloat("30/x,30/1,y/1", "S"), 1e-9);
        // Only two parts instead of degrees, minutes and seconds, so the result is 0.0.
        assertEquals(0.0, LocationUtill.convertRationalLatLonToFloat("30/1,15/1", "N"), 0);
        assertEquals(0.0, LocationUtill.convertRationalLatLonToFloat("30/1,15/1,0/1", ""), 0);
    }
}
