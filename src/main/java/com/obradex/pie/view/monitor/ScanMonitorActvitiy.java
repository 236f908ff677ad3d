/*
 * Drives device discovery for this screen: onCreate builds an empty device list, openBluetooth
 * asks BTManager to turn Bluetooth on, and only its OnOpened callback starts a BLE scan. Each
 * ScanResult reported by the scan callback is appended to DeviceAdapter, and when the timed scan
 * ends the status text says whether anything was found. Tapping a row stops the scan and opens
 * MonitorDataActivity with that ScanResult, while onDestroy stops any scan still running.
 * textScanStatus is where every step reports progress or failure.
 */
package com.obradex.pie.view.monitor;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obradex.pie.R;
import com.obradex.pie.base.TitleBarActivity;
import com.obradex.pie.model.device.blueTooth.BTManager;
import com.obradex.pie.model.device.blueTooth.BtOpenCb;
import com.obradex.pie.model.device.blueTooth.ListScanCB;
import com.obradex.pie.utill.LayoutManagerUtill;
import com.obradex.pie.utill.LogUtils;
import com.sn.library.common.QuickAdapter;
import com.sn.library.util.ActivityUtils;
import com.sn.library.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索胎心仪：打开蓝牙后进行 BLE 搜索，逐个列出搜索到的设备（名称和地址），点击设备停止搜索并进入监测界面
 */
public class ScanMonitorActvitiy extends TitleBarActivity {
    private static final String TAG = "ScanMonitorActvitiy";
    // 搜索超时时间
    private static final long SCAN_TIMEOUT = 10 * 1000;

    private TextView textScanStatus;
    private RecyclerView recyclerView;
    private DeviceAdapter adapter;
    /**
     * Set from BTManager.GetInstance() in openBluetooth and may be null, which onDestroy checks.
     */
    private BTManager btManager;

    public static void start(Activity activity) {
        ActivityUtils.start(activity, new Intent(activity, ScanMonitorActvitiy.class));
    }

    @Override
    protected int getContentViewID() {
        return R.layout.activity_scan_monitor;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBack();
        setTitle("搜索胎心仪");

        textScanStatus = findViewById(R.id.text_scan_status);
        recyclerView = findViewById(R.id.recycler_device);
        LayoutManagerUtill.setVerticalLayout(this, recyclerView);
        adapter = new DeviceAdapter(new ArrayList<ScanResult>());
        recyclerView.setAdapter(adapter);

        // Must run after the adapter and status view are set, since the Bluetooth callbacks write
        // to both.
        openBluetooth();
    }

    /**
     * 蓝牙已打开则直接搜索，否则先打开蓝牙，打开后再搜索
     */
    private void openBluetooth() {
        btManager = BTManager.GetInstance();
        // A null manager or a phone without Bluetooth stops here with a message, so no scan is
        // attempted.
        if (btManager == null || !btManager.hasBluetooth()) {
            textScanStatus.setText("当前手机不支持蓝牙");
            return;
        }
        textScanStatus.setText("正在打开蓝牙...");
        btManager.OpenBluetooth(new BtOpenCb() {
            @Override
            public void OnOpened() {
                startScan();
            }

            @Override
            public void OnClosed() {
                textScanStatus.setText("蓝牙未打开，无法搜索胎心仪");
            }
        });
    }

    private void startScan() {
        textScanStatus.setText("正在搜索胎心仪...");
        // 搜索到的设备逐个加入列表，超时后没有设备则提示
        boolean started = btManager.StartLeScan(new ListScanCB(SCAN_TIMEOUT) {
            @Override
            public void OnScanning(ScanResult scanResult) {
                LogUtils.i(TAG, "found device: " + scanResult.getDevice().getAddress());
                adapter.addItemToLast(scanResult);
            }

            @Override
            public void OnScanningComplete(ScanResult[] scanResults) {
                // An empty array at completion gives the not-found hint; any results switch the
                // text to a prompt to pick one.
                if (scanResults.length == 0) {
                    textScanStatus.setText("未搜索到胎心仪，请确认胎心仪已开机并靠近手机");
                } else {
                    textScanStatus.setText("请选择要连接的胎心仪");
                }
            }
        });
        // A false return from StartLeScan is reported right away, replacing the searching text.
        if (!started) {
            textScanStatus.setText("搜索失败，请检查蓝牙是否打开");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (btManager != null) {
            btManager.StopScan();
        }
    }

    private class DeviceAdapter extends QuickAdapter<ScanResult> {

        DeviceAdapter(List<ScanResult> list) {
            super(list);
        }

        @Override
        public int getLayoutId(int viewType) {
            return R.layout.item_scan_monitor;
        }

        @Override
        public void convert(VH holder, final ScanResult scanResult, int position) {
            BluetoothDevice device = scanResult.getDevice();
            String name = device.getName();
            // Devices that report no name are listed as 未知设备, with their address still shown.
            holder.setText(R.id.item_device_name, StringUtils.isEmpty(name) ? "未知设备" : name);
            holder.setText(R.id.item_device_address, device.getAddress());
            holder.getView(R.id.item_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 停止搜索后连接所选设备
                    btManager.StopScan();
                    // The scan has just been stopped, and the tapped ScanResult is passed to the
                    // monitoring screen.
                    MonitorDataActivity.start(ScanMonitorActvitiy.this, scanResult);
                }
            });
        }
    }
}
