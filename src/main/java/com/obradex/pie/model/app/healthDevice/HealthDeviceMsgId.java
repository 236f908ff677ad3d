/*
 * Message IDs for the health-device class, carried in HoMsgBody.msgId.
 */
package com.obradex.pie.model.app.healthDevice;

public class HealthDeviceMsgId {
    /**
     * 胎心仪蓝牙设备连接消息
     */
    public static final int HEALTH_DEVICE_BABY_MONITOR_CONNECT = 0x0001;
}
