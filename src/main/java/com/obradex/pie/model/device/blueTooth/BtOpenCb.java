package com.obradex.pie.model.device.blueTooth;

/**
 *
 * 蓝牙开关回调接口
 *
 */
public interface BtOpenCb {

    /**
     * 蓝牙打开回调
     */
    void OnOpened();

    /**
     * 蓝牙关闭回调
     */
    void OnClosed();
}
