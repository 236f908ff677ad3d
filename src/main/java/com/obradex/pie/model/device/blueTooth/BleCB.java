/*
 * Base for Bluetooth callbacks: holds an optional GATT callback and requires subclasses to report
 * failures and whether initialization succeeded.
 */
package com.obradex.pie.model.device.blueTooth;

import android.bluetooth.BluetoothGattCallback;

/**
 * 蓝牙回调抽象类
 *
 */
public abstract class BleCB {

    private BluetoothGattCallback bluetoothGattCallback;

    /**
     * Returns this so the setter can be chained right after construction.
     */
    public BleCB SetBluetoothGattCallback(BluetoothGattCallback gattCallback) {

        this.bluetoothGattCallback = gattCallback;

        return this;
    }

    public BluetoothGattCallback GetBluetoothGattCallback() {

        return bluetoothGattCallback;
    }

    public abstract void OnFailure(String errorMessage);

    public abstract void OnInitiatedResult(boolean result);
}
