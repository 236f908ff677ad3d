package com.obradex.pie.model.device.blueTooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.le.ScanResult;

/**
 * GATT抽象类
 *
 */
public abstract class BleGattCB extends BluetoothGattCallback {

    /**
     * 发现蓝牙设备回调
     *
     * @param result
     */
    public void OnFoundDevice(ScanResult result) { }

    /**
     * 蓝牙设备连接中回调
     *
     * @param gatt
     * @param status
     */
    public void OnConnecting(BluetoothGatt gatt, int status) { }

    /**
     * 连接失败回调
     *
     * @param errorMessage
     */
    public abstract void OnConnectError(String errorMessage);

    /**
     * 连接成功回调
     *
     * @param gatt
     * @param status
     */
    public abstract void OnConnectSuccess(BluetoothGatt gatt, int status);

    /**
     * 断开连接回调
     *
     * @param gatt
     * @param status
     */
    public abstract void OnDisConnected(BluetoothGatt gatt, int status, String errorMessage);
}
