/*
 * Extends the base callback with a success event that delivers the GATT connection and the
 * characteristic involved.
 */
package com.obradex.pie.model.device.blueTooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * 客户端特征回调抽象类
 *
 */
public abstract class BleCharacterCB extends BleCB {

    public abstract void OnSuccess(BluetoothGatt bluetoothGatt,
                                   BluetoothGattCharacteristic characteristic);
}
