/*
 * Handles health-device messages taken off the data queue, where HoManager registers it under
 * MSG_CLASS_HEALTH_DEVICE.
 */
package com.obradex.pie.model.app.healthDevice;

import com.obradex.pie.model.app.msg.HoMsgBody;
import com.obradex.pie.model.app.msg.HoMsgClass;
import com.obradex.pie.model.app.msg.HoMsgHandle;
import com.obradex.pie.utill.LogUtils;

public class HealthDeviceMsgHd implements HoMsgHandle {

    public static final String TAG = "HealthDeviceMsgHd";

    @Override
    public boolean ProcMsg(HoMsgBody msg) {
        if (msg == null) {
            LogUtils.e(TAG, "ProcMsg: input msg is null !");
            return false;
        }

        // Checks the body's own msgClass field, not the queue's arg1, so the sender must set both
        // to MSG_CLASS_HEALTH_DEVICE.
        if (msg.msgClass != HoMsgClass.MSG_CLASS_HEALTH_DEVICE) {
            LogUtils.e(TAG, "ProcMsg: msg.msgClass is not HoMsgClass.MSG_CLASS_HEALTH_DEVICE !");
            return false;
        }
        switch (msg.msgId) {
            case HealthDeviceMsgId.HEALTH_DEVICE_BABY_MONITOR_CONNECT:
                HealthDeviceMsgProc.connectBabyMonitor(msg);
                break;
            default:
                break;
        }
        // Returns false on every path, and unknown message IDs are ignored.
        return false;
    }
}
