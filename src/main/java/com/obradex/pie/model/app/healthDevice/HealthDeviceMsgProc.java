package com.obradex.pie.model.app.healthDevice;

import com.obradex.pie.model.app.msg.HoMsgBody;

public class HealthDeviceMsgProc {
    public static void connectBabyMonitor(HoMsgBody msg){
        if (msg == null) {
            return;
        }

        // Any body that is not a DeviceConnectRequest throws ClassCastException here.
        HealthDeviceMsgBody.DeviceConnectRequest deviceConnectRequest = (HealthDeviceMsgBody.DeviceConnectRequest)msg;

    }
}
