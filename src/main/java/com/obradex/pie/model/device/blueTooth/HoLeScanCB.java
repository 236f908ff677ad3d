/*
 * Base BLE scan callback that stops the scan by itself after a timeout. A caller sets the scanner,
 * starts the scan, then calls NotifyScanStart to arm one delayed stop; NotifyScanCancel disarms it
 * and stops at once. Subclasses decide what a result, a timeout and a cancel mean.
 */
package com.obradex.pie.model.device.blueTooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;

import com.obradex.pie.utill.LogUtils;

/**
 *
 * 持续Ble搜索回调基础抽象类
 *
 */
public abstract class HoLeScanCB extends ScanCallback {

    private Handler m_handler = null;

    /**
     * Upper bound on the timeout; the constructor only ever lowers it, so a request for 120000
     * stays 60000 while 30000 becomes 30000.
     */
    private long m_timeoutMillis = 60 * 1000;

    /**
     * Package-visible so subclasses can stop the scan themselves when they find a match.
     */
    BluetoothLeScanner m_leScanner = null;

    /**
     * @param timeoutMillis 设置搜索超时时间
     */
    public HoLeScanCB(long timeoutMillis) {

        if (timeoutMillis < m_timeoutMillis) {

            m_timeoutMillis = timeoutMillis;
        }

        // The no-argument Handler binds to the constructing thread's Looper, so the timeout
        // runnable runs on that thread.
        m_handler = new Handler();

        if (m_handler == null) {

            LogUtils.e("HoLeScanCB", "HoLeScanCB: new m_handler failed!");

            return;
        }
    }

    public boolean SetScanner(BluetoothLeScanner btScanner) {

        if (btScanner == null) {

            return false;
        }

        m_leScanner = btScanner;

        return true;
    }

    /**
     * 通知搜索开始，启动超时计时
     */
    public void NotifyScanStart() {

        // A zero or negative timeout, or no scanner set yet, means no timer is armed.
        if (m_timeoutMillis > 0 && m_handler != null && m_leScanner != null) {

            // Clears any earlier pending stop so repeated starts keep only one timer.
            RemoveHandlerMsg();

            m_handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    m_leScanner.stopScan(HoLeScanCB.this);

                    OnScanTimeout();
                }
            }, m_timeoutMillis);
        }
    }

    /**
     * 搜索取消方法
     */
    public void NotifyScanCancel() {

        RemoveHandlerMsg();

        if (m_leScanner != null) {

            m_leScanner.stopScan(this);

            // Cancel is reported only when a scanner was set.
            OnScanCancel();
        }
    }

    /**
     * 搜索取消回调方法（override）
     */
    public abstract void OnScanCancel();

    /**
     * 搜索超时回调方法（override）
     */
    public abstract void OnScanTimeout();

    private void RemoveHandlerMsg() {

        if (m_handler != null) {

            m_handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 扫描失败时调用
     * @param errorCode
     */
    @Override
    public void onScanFailed(int errorCode) {

        LogUtils.i("HoLeScanCB", "onScanFailed: errorCode = " + errorCode);
    }

    /**
     * 扫描结果回调
     * @param callbackType
     * @param result
     */
    @Override
    public void onScanResult(int callbackType, ScanResult result) {

        BluetoothDevice btDevice = result.getDevice();

        LogUtils.i("HoLeScanCB", "onScanResult: dev_name = " + btDevice.getName() + " dev_mac = " + btDevice.getAddress());
    }
}
