/*
 * Collects each distinct device seen during a scan, reports each one as it first appears, and
 * hands over the whole list when the scan times out or is cancelled.
 */
package com.obradex.pie.model.device.blueTooth;

import android.bluetooth.le.ScanResult;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 获取设备列表搜索回调抽象类
 *
 */
public abstract class ListScanCB extends HoLeScanCB {

    //结果列表
    private List<ScanResult> m_resultList = new ArrayList<>();

    private boolean m_hasFound = false;

    /**
     * 获取设备列表搜索回调抽象类
     *
     * @param timeoutMillis 搜索超时时间
     */
    public ListScanCB(long timeoutMillis) {

        super(timeoutMillis);
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {

        // Devices are compared with equals, so a repeat advertisement from the same device is
        // dropped rather than reported again.
        m_hasFound = false;

        for (ScanResult item : m_resultList) {

            if (item.getDevice().equals(result.getDevice())) {

                m_hasFound = true;

                break;
            }
        }

        if (!m_hasFound) {

            m_resultList.add(result);

            OnScanning(result);
        }

    }

    @Override
    public void OnScanTimeout() {

        // The list is not cleared on timeout, so a later scan with this same object keeps the
        // earlier devices.
        ScanResult[] scanResults = new ScanResult[m_resultList.size()];

        for(int i = 0; i < scanResults.length; i++) {

            scanResults[i] = m_resultList.get(i);
        }

        OnScanningComplete(scanResults);
    }

    /**
     * 搜索结束事件
     * @param scanResults 搜索结果数组
     */
    public abstract void OnScanningComplete(ScanResult[] scanResults);

    /**
     * 搜索中事件
     * @param scanResult 搜索结果
     */
    public abstract void OnScanning(ScanResult scanResult);

    @Override
    public void NotifyScanCancel() {

        // The base call stops the scan and triggers OnScanCancel, which reports the list; clearing
        // must come after or the report would be empty.
        super.NotifyScanCancel();

        m_resultList.clear();
    }

    @Override
    public void OnScanCancel() {

        OnScanningComplete(m_resultList.toArray(new ScanResult[m_resultList.size()]));
    }
}
