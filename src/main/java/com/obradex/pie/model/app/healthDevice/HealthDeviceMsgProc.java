/*
 * Turns a connect message into a Bluetooth connection request to the baby monitor manager, which
 * is built with the app context held by HoManager.
 */
package com.obradex.pie.model.app.healthDevice;

import com.obradex.pie.model.app.HoManager;
import com.obradex.pie.model.app.msg.HoMsgBody;
import com.obradex.pie.model.device.blueTooth.BabyMonitorManager;

public class HealthDeviceMsgProc {
    public static void connectBabyMonitor(HoMsgBody msg){
        if (msg == null) {
            return;
        }

        // Any other HoMsgBody subclass throws ClassCastException here.
        HealthDeviceMsgBody.DeviceConnectRequest deviceConnectRequest = (HealthDeviceMsgBody.DeviceConnectRequest)msg;
        BabyMonitorManager.getInstance(HoManager.GetInstance().GetAppContext()).connectDevice(deviceConnectRequest.scanResult);

    }
}
