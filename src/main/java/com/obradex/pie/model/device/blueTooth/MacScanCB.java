/*
 * Scans for one device by MAC address, compared case-insensitively, reporting it once when found,
 * or reporting not-found when the timeout fires first.
 */
package com.obradex.pie.model.device.blueTooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

/**
 *
 * 指定MAC匹配搜索回调抽象类
 *
 */
public abstract class MacScanCB extends HoLeScanCB {

    private String m_MAC = null;

    private boolean m_hasFound = false;

    /**
     * 指定MAC匹配搜索回调抽象类
     *
     * @param timeoutMillis 搜索超时时间
     */
    public MacScanCB(String mac, long timeoutMillis) {

        super(timeoutMillis);

        m_MAC = mac;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {

        if (!m_hasFound) {

            BluetoothDevice device = result.getDevice();

            if (m_MAC.equalsIgnoreCase(device.getAddress())) {

                m_hasFound = true;

                // The scan is stopped before reporting, but the pending timeout stays armed, so
                // OnScanTimeout still runs later.
                m_leScanner.stopScan(this);

                OnDeviceFound(result);
            }
        }
    }

    /**
     * 当指定MAC设备匹配事件
     *
     * @param scanResult 搜索结果
     */
    public abstract void OnDeviceFound(ScanResult scanResult);

    /**
     * 当指定MAC设备未匹配事件
     */
    public abstract void OnDeviceNotFound();

    @Override
    public void NotifyScanCancel() {

        super.NotifyScanCancel();

        // Reset after cancelling so the same object can search again; cancel itself reports
        // nothing.
        m_hasFound = false;
    }

    @Override
    public void OnScanCancel() {}

    @Override
    public void OnScanTimeout() {

        // 已找到的设备不再报告未找到
        if (!m_hasFound) this.OnDeviceNotFound();
    }
}
