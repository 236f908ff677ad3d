package com.obradex.pie.model.device.blueTooth;

/**
 *
 * 蓝牙设备类型管理
 *
 */
public class BleEquipmentType {

    /**
     * 电子秤
     */
    public static final int ELEC_SCALE = 0;

    /**
     * 血糖仪
     */
    public static final int BLOOD_GLUCOSE_METER = 1;
}
