/*
 * Handles connectivity broadcasts by reading the active network and writing the result to
 * AppGlobal.isConnect. It shows a toast when there is no connection and notifies a single static
 * listener.
 */
package com.obradex.pie.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sn.library.util.ToastUtils;

public class NetworkMonitorReceiver extends BroadcastReceiver {

    public interface NetworkStateListener {

        void onNetConnect();

        void onNetDisConnect();
    }

    /**
     * Holds only one listener; each addNetChangeListener call replaces the previous one.
     */
    private static NetworkStateListener netChangeListener;

    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(context
                .CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        // A null active network means no network at all. This is reported with a different toast
        // from a network that exists but is not connected.
        if (networkInfo == null) {
            ToastUtils.showShortToast(context, "当前无网络连接");
            AppGlobal.isConnect = false;
            if (netChangeListener != null) {
                netChangeListener.onNetDisConnect();
            }
        } else {
            // isConnect becomes true only here; no toast is shown on connect.
            if (networkInfo.isConnected()) {
                AppGlobal.isConnect = true;
                if (netChangeListener != null) {
                    netChangeListener.onNetConnect();
                }
            } else {
                AppGlobal.isConnect = false;
                ToastUtils.showShortToast(context, "当前网络未连接");
                if (netChangeListener != null) {
                    netChangeListener.onNetDisConnect();
                }
            }
        }
    }


    public static void addNetChangeListener(NetworkStateListener listener) {
        // Passing null stops notifications.
        netChangeListener = listener;
    }
}
