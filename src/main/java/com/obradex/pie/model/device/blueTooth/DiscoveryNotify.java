package com.obradex.pie.model.device.blueTooth;

import android.bluetooth.BluetoothDevice;

/**
 *
 * 蓝牙搜索结果返回接口
 *
 */
public interface DiscoveryNotify {

    /**
     * 搜索结果返回
     * @param device 设备对象
     * @param event 0 搜索开始, 1 搜索到设备, 2 搜索结束
     */
    void DisNotifyProc(BluetoothDevice device, int event);
}
