/*
 * Scans for the first device whose advertised name contains a given substring, or any one of
 * several substrings, then stops the scan and reports it once. Not-found is reported on timeout,
 * or straight from the constructor when no usable name is given.
 */
package com.obradex.pie.model.device.blueTooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.text.TextUtils;

/**
 *
 * 指定单个或数个名字匹配搜索回调抽象类
 *
 */
public abstract class NameScanCB extends HoLeScanCB {

    private String m_name = null;

    private String[] m_names = null;

    private boolean m_hasFound = false;

    /**
     * 指定名字匹配搜索回调抽象类
     * @param deviceName 指定名字
     * @param timeoutMillis 搜索超时时间
     */
    public NameScanCB(String deviceName, long timeoutMillis) {

        super(timeoutMillis);

        // A null or empty name leaves the filter unset and calls OnDeviceNotFound during
        // construction; every later result is then ignored because m_name and m_names both stay
        // null.
        if (deviceName != null && !TextUtils.isEmpty(deviceName)) {

            m_name = deviceName;

        } else {

            this.OnDeviceNotFound();
        }
    }

    /**
     * 指定数个名字匹配搜索回调抽象类
     * @param deviceNames 指定数个名字
     * @param timeoutMillis 搜索超时时间
     */
    public NameScanCB(String[] deviceNames, long timeoutMillis) {

        super(timeoutMillis);

        // A null or empty array is handled the same way as an empty single name.
        if (deviceNames != null && deviceNames.length >= 1) {

            m_names = deviceNames;

        } else {

            this.OnDeviceNotFound();
        }
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {

        if (!m_hasFound) {

            BluetoothDevice device = result.getDevice();

            // 未广播名字的设备无法按名字匹配
            if (device.getName() == null) {

                return;
            }

            // Matching is by substring and case-sensitive: with "Scale", a device named
            // "MyScale-01" matches but "myscale" does not.
            if (m_name != null) {

                if (device.getName().contains(m_name)) {

                    m_hasFound = true;

                    OnDeviceFound(result);

                    m_leScanner.stopScan(this);
                }
            }
            else if (m_names != null) {

                // Names are tried in array order and the first hit ends the loop, so only one
                // report is made per scan.
                for (String name : m_names) {

                    if (device.getName().contains(name)) {

                        m_hasFound = true;

                        OnDeviceFound(result);

                        m_leScanner.stopScan(this);

                        break;
                    }
                }
            }
        }
    }

    /**
     * 当指定名字设备匹配事件
     *
     * @param scanResult 搜索结果
     */
    public abstract void OnDeviceFound(ScanResult scanResult);

    /**
     * 当指定名字设备未匹配事件
     */
    public abstract void OnDeviceNotFound();

    @Override
    public void NotifyScanCancel() {

        super.NotifyScanCancel();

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
