/*
 * Wraps the device's Bluetooth adapter: switching it on, classic discovery, BLE scans filtered by
 * address or name, and a list of BLE connections looked up by equipment type. One
 * BroadcastReceiver tracks adapter state and discovery events. It records the state, fetches the
 * LE scanner once the adapter is on, and fires the pending BtOpenCb and the DiscoveryNotify set by
 * StartDiscovering. Only the two-argument constructor also builds the connection list and a looper
 * thread whose Handler turns each message into a timeout failure on the BleCB it carries. A
 * process-wide instance sits in a static field that callers fill through SetInstance.
 */
package com.obradex.pie.model.device.blueTooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.obradex.pie.utill.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

@SuppressLint("NewApi")
public class BTManager {
    private BluetoothManager m_bluetoothManager = null;
    private BluetoothAdapter m_bluetooth = null;
    private BluetoothStateListener m_listener = null;
    /**
     * One-permit semaphore held around each enable() call. The receiver adds a permit on STATE_ON
     * and STATE_OFF only when none is free, so a permit lost to an interrupted acquire is put
     * back.
     */
    private Semaphore m_btSem = null;
    private DiscoveryNotify m_notifyProc = null;
    private BluetoothLeScanner m_leScanner = null;
    private Context m_appContext = null;
    /**
     * Last scan callback handed to startScan, kept so StopScan can stop that same scan.
     */
    private HoLeScanCB m_leScanCb = null;
    /**
     * Last adapter state seen by the receiver, one of the BluetoothAdapter STATE_ constants, or 0
     * before any state broadcast arrives.
     */
    private int m_btState = 0;
    private Handler m_bleMsgHandler = null;
    private List<BLEConnectClient> m_bleCnnctList = null;
    /**
     * Holds at most one pending open callback. The receiver calls it once and then clears it.
     */
    private BtOpenCb m_opendCb = null;
    private final String TAG = "BTManager";
    //单例实例对象
    public static BTManager m_instance = null;

    /**
     * A single receiver registered four times, each time with a one-action filter. onReceive
     * dispatches on the action string.
     */
    private class BluetoothStateListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            //蓝牙状态改变
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The extra defaults to -1 when it is missing, which matches no case and so is
                // ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:            //STATE_ON       他是表示蓝牙已经开启，
                        m_btState = BluetoothAdapter.STATE_ON;
                        if (m_btSem.availablePermits() == 0)
                        {
                            m_btSem.release();
                        }

                        // Fetched again here because the scanner can be null while the adapter is
                        // off, as it may have been at construction. Fetched before OnOpened, which
                        // may start a scan at once.
                        m_leScanner = m_bluetooth.getBluetoothLeScanner();

                        // Cleared after the call so that a later state change does not fire the
                        // same callback again.
                        if (m_opendCb != null)
                        {
                            m_opendCb.OnOpened();
                            m_opendCb = null;
                        }

                        if (m_leScanner == null) {
                            LogUtils.e("BTManager", "BTManager: get m_leScanner failed! ");
                            return;
                        }

                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:    //STATE_TURNING_ON       他则是处于一个正在开启的状态。  他会在STATE_ON之前执行。
                        m_btState = BluetoothAdapter.STATE_TURNING_ON;
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        //STATE_OFF则是表示蓝牙已经关闭
                        m_btState = BluetoothAdapter.STATE_OFF;
                        if (m_btSem.availablePermits() == 0)
                        {
                            m_btSem.release();
                        }

                        if (m_opendCb != null)
                        {
                            m_opendCb.OnClosed();
                            m_opendCb = null;
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF://处于一个正在关闭的状态
                        m_btState = BluetoothAdapter.STATE_TURNING_OFF;
                        // A pending open that ends with the adapter turning off gets OnClosed
                        // here. STATE_OFF then finds the callback already cleared, so OnClosed
                        // fires once per pending open.
                        if (m_opendCb != null)
                        {
                            m_opendCb.OnClosed();
                            m_opendCb = null;
                        }
                        break;
                }
            }
            //蓝牙开始搜索设备
            else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)){
                if (m_notifyProc != null)
                {
                    // DisNotifyProc codes used in this receiver: 0 means discovery started (no
                    // device), 1 means a device was found, and 2 means discovery finished (no
                    // device).
                    m_notifyProc.DisNotifyProc(null, 0);
                }
            }
            //搜索结束
            else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
                if (m_notifyProc != null)
                {
                    m_notifyProc.DisNotifyProc(null, 2);
                }
            }
            //搜索到设备
            else if(BluetoothDevice.ACTION_FOUND.equals(action)){
                if (m_notifyProc != null)
                {
                    BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    m_notifyProc.DisNotifyProc(dev, 1);
                }
            }
        }
    }

    /**
     * A thread with its own Looper, so that timeout messages are handled away from the main
     * thread.
     */
    private class BTMsgThread extends Thread  {
        /**
         * Volatile so that the constructor's polling loop sees the Handler as soon as run()
         * assigns it.
         */
        public volatile Handler mm_Handler = null;

        @Override
        public void run()
        {
            Looper.prepare();

            // The no-argument Handler binds to the Looper of the current thread, which is why it
            // is created after Looper.prepare().
            mm_Handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg == null) {
                        LogUtils.e("BTManager","BTMsgThread: The input msg is null !" );
                        return;
                    }

                    // Every message counts as a timeout. obj must be a BleCB or this cast throws
                    // ClassCastException, and a null obj is skipped.
                    BleCB cb = (BleCB) msg.obj;
                    if (cb != null) {
                        cb.OnFailure("Operation time out! ");
                    }
                    // Drops the reference so the callback is not held once it has been handled.
                    msg.obj = null;
                }
            };
            if (mm_Handler == null) {
                LogUtils.e("BTManager","BTMsgThread: Get mm_Handler failed! " );
                return;
            }
            // loop() blocks for the life of the thread and dispatches each message to mm_Handler.
            Looper.loop();
        }

        public Handler GetHandler() {
            return this.mm_Handler;
        }
    }

    @SuppressLint("MissingPermission")
    public BTManager(Context appContext)  {
        if (appContext == null) {
            LogUtils.e("BTManager","Input appContext is null !" );
            return;
        }

        //方式1
        m_appContext = appContext;
        m_btSem = new Semaphore(1);
        if (m_btSem == null) {
            LogUtils.e("BTManager","Alloc m_btSem failed!" );
            return;
        }


        //蓝牙初始化
        m_bluetooth = BluetoothAdapter.getDefaultAdapter();

        if(m_bluetooth == null){
            LogUtils.e("BTManager","BTManager: m_bluetooth == null" );
            return;
        }

        //注册广播接收器
        m_listener = new BluetoothStateListener();
        m_appContext.registerReceiver(m_listener, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));        //监听蓝牙状态改变
        m_appContext.registerReceiver(m_listener, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));    //监听开始搜索
        m_appContext.registerReceiver(m_listener, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));   //监听搜索结束
        m_appContext.registerReceiver(m_listener, new IntentFilter(BluetoothDevice.ACTION_FOUND)); //监听搜索蓝牙设备


        //蓝牙开启
        if (!OpenBluetooth())  {
            LogUtils.e("BTManager","BTManager: open buletooth failed! " );
        }

        m_leScanner = m_bluetooth.getBluetoothLeScanner();
        if (m_leScanner == null) {
            LogUtils.e("BTManager","BTManager: get m_leScanner failed! " );
            return;
        }
    }

    @SuppressLint("MissingPermission")
    public BTManager(Context appContext, int mode)  {
        if (appContext == null) {
            LogUtils.e("BTManager","Input appContext is null !" );
            return;
        }

        //方式2
        m_appContext = appContext;
        m_btSem = new Semaphore(1);
        if (m_btSem == null) {
            LogUtils.e("BTManager","Alloc m_btSem failed!" );
            return;
        }

        m_bluetoothManager = (BluetoothManager)appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (m_bluetoothManager == null) {
            LogUtils.e("BTManager","BTManager: get m_bluetoothManager failed!" );
            return;
        }


        m_bluetooth = m_bluetoothManager.getAdapter();
        if (m_bluetooth == null) {
            LogUtils.e("BTManager","BTManager: get m_bluetooth failed!" );
            return;
        }

        //注册广播接收器
        m_listener = new BluetoothStateListener();
        m_appContext.registerReceiver(m_listener, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));        //监听蓝牙状态改变
        m_appContext.registerReceiver(m_listener, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));    //监听开始搜索
        m_appContext.registerReceiver(m_listener, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));   //监听搜索结束
        m_appContext.registerReceiver(m_listener, new IntentFilter(BluetoothDevice.ACTION_FOUND)); //监听搜索蓝牙设备

        //创建连接信息
        m_bleCnnctList = new ArrayList<BLEConnectClient>();
        if (m_bleCnnctList == null) {
            LogUtils.e("BTManager","BTManager: get m_bleCnnctList failed!" );
            return;
        }

        // When the adapter is off, only enable() is requested, and the receiver fetches the
        // scanner later on STATE_ON.
        if (true == m_bluetooth.isEnabled())  {
            m_leScanner = m_bluetooth.getBluetoothLeScanner();
            if (m_leScanner == null) {
                LogUtils.e("BTManager","BTManager: get m_leScanner failed! " );
                // This early return skips the message thread, so m_bleMsgHandler stays null.
                return;
            }
        } else {
            m_bluetooth.enable();
        }

        //创建消息处理线程
        BTMsgThread t = new BTMsgThread();
        t.start();
        try {
            // sleep is static: it pauses the constructing thread for 20 ms at a time, not t, until
            // t has created its Handler.
            while (t.GetHandler() == null) {
                t.sleep(20);
            }
        } catch (InterruptedException e) {
            // On interrupt the loop is left with the Handler possibly still null; the check below
            // catches that case.
            LogUtils.e("BTManager","BTManager: sleep failed! " );
        }

        m_bleMsgHandler = t.GetHandler();
        if (m_bleMsgHandler == null) {
            LogUtils.e("BTManager","BTManager: get m_bleMsgHandler failed! " );
            return;
        }
    }


    public boolean hasBluetooth()  {
        return (m_bluetooth != null);
    }
    /**
     * 判断是否支持低功耗蓝牙
     *
     * @return 支持返回true
     */
    public boolean isSupportBle() {
        // Checks only the device feature, not whether the adapter is present or on.
        return m_appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * 判断蓝牙是否打开
     *
     * @return 已打开返回true
     */
    public boolean isOpenBluetooth() {
        if ((m_bluetooth != null) && m_bluetooth.isEnabled())  {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 打开蓝牙
     *
     * @return true : 若蓝牙已开启或已请求开启<br>
     *         false : 若没有蓝牙或等待信号量被中断<br>
     *
     */
    @SuppressLint("MissingPermission")
    public boolean OpenBluetooth() {
        // True does not mean the adapter is on yet, because enable() only starts the switch. The
        // permit is given back before returning, so the semaphore only keeps concurrent enable()
        // calls from overlapping.
        if (m_bluetooth == null) {
            return false;
        }

        if (true == m_bluetooth.isEnabled()) {
            return true;
        } else {
            if (m_btSem == null) {
                return false;
            }

            try {
                m_btSem.acquire();
                m_bluetooth.enable();
                m_btSem.release();
                return true;
            } catch (InterruptedException e) {
                LogUtils.e("BTManager","OpenBluetooth: call m_btSem.tryAcquire() failed!" );
                return false;
            }
        }
    }

    @SuppressLint("MissingPermission")
    public boolean OpenBluetooth(BtOpenCb cb) {
        if (cb == null) {
            LogUtils.e("BTManager","OpenBluetooth: input callback is null!");
            return false;
        }

        if ((m_bluetooth == null) || (m_btSem == null)) {
            return false;
        }

        m_opendCb = cb;
        if (true == m_bluetooth.isEnabled())
        {
            m_opendCb.OnOpened();
            m_opendCb = null;
            return true;
        }
        else
        {
            try {
                m_btSem.acquire();
                m_bluetooth.enable();
                m_btSem.release();
                return true;
            } catch (InterruptedException e) {
                LogUtils.e("BTManager","OpenBluetooth: call m_btSem.tryAcquire() failed!" );
                return false;
            }
        }
    }

    /**
     * An instance method that writes the static field, so any instance can replace the shared one.
     */
    public void SetInstance(BTManager mgr)  {
        m_instance = mgr;
    }

    public static BTManager GetInstance() {
        return m_instance;
    }

    public BluetoothAdapter GetAdapter() {
        return m_bluetooth;
    }

    public Handler GetMsgHandler() {
        return m_bleMsgHandler;
    }

    @SuppressLint("MissingPermission")
    public Set<BluetoothDevice> GetBondedDevs() {
        if (m_bluetooth == null) {
            return null;
        }

        return m_bluetooth.getBondedDevices();
    }

    @SuppressLint("MissingPermission")
    public boolean IsDiscovering() {
        if (m_bluetooth == null){
            // Reports true when there is no adapter.
            return true;
        }

        return m_bluetooth.isDiscovering();
    }

    // 开始查找设备
    @SuppressLint("MissingPermission")
    public boolean StartDiscovering(DiscoveryNotify notifyProc)  {
        if (m_bluetooth == null)
        {
            return false;
        }

        // Stored even if startDiscovery returns false. The receiver forwards every discovery
        // broadcast to it while it is set, including discoveries started elsewhere, and it is
        // never cleared here.
        m_notifyProc = notifyProc;
        return m_bluetooth.startDiscovery();
    }

    // 停止搜索设备
    @SuppressLint("MissingPermission")
    public boolean CancelDiscovery() {
        if (m_bluetooth == null)
        {
            return false;
        }

        return m_bluetooth.cancelDiscovery();
    }

    public boolean StartLeScan(ListScanCB cb) {
        if (!m_bluetooth.isEnabled()) {
            LogUtils.e("BTManager","bluetooth is not turn on!" );
            return false;
        }

        if (m_leScanner == null || cb == null)
        {
            LogUtils.e("BTManager","StartLeScan: The input callback is null !" );
            return false;
        }

        m_leScanCb = cb;
        // The callback gets the scanner, and NotifyScanStart runs, before startScan, so the
        // callback is ready if results arrive at once.
        m_leScanCb.SetScanner(m_leScanner);
        m_leScanCb.NotifyScanStart();
        // No filters and default settings, so every advertiser in range is reported.
        m_leScanner.startScan(m_leScanCb);

        return true;
    }

    @SuppressLint("MissingPermission")
    public void StopScan() {
        if (!isOpenBluetooth()) {
            return;
        }

        // Stops only the scan of the most recent callback stored by a Start method. m_leScanCb is
        // kept after stopping, and nothing is stopped while the adapter is off.
        if (m_leScanner != null && m_leScanCb != null) {
            m_leScanner.stopScan(m_leScanCb);
        }
    }

    public boolean StartLeScanByMac(MacScanCB cb, String mac) {
        if (cb == null) {
            LogUtils.e("BTManager","StartLeScan--> mac: The input callback is null !" );
            return false;
        }

        // TextUtils.isEmpty is also true for null, so either check alone covers a null mac.
        if (mac == null || TextUtils.isEmpty(mac)) {
            LogUtils.e("BTManager","StartLeScan--> mac: The input mac is null !" );
            return false;
        }

        if (!isOpenBluetooth() || m_leScanner == null) {
            LogUtils.e("BTManager","StartLeScan--> mac: bluetooth is not turn on!" );
            return false;
        }

        m_leScanCb = cb;
        m_leScanCb.SetScanner(m_leScanner);

        ScanFilter scanFilter = null;
        // setDeviceAddress throws IllegalArgumentException for a string that is not a valid
        // Bluetooth address, for example one written in lower case.
        scanFilter = new ScanFilter.Builder().setDeviceAddress(mac).build();
        m_leScanCb.NotifyScanStart();
        List<ScanFilter> filters = new ArrayList<ScanFilter>();
        filters.add(scanFilter);
        // Low-latency mode scans most often, giving quicker results at a higher power cost.
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        m_leScanner.startScan(filters, settings, m_leScanCb);

        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public boolean StartLeScanByName(NameScanCB cb, String name) {
        if (cb == null) {
            LogUtils.e("BTManager","StartLeScan--> Name: The input callback is null !" );
            return false;
        }

        if (name == null || TextUtils.isEmpty(name)) {
            LogUtils.e("BTManager","StartLeScan--> Name: The input name is null !" );
            return false;
        }

        if (!isOpenBluetooth() || m_leScanner == null) {
            LogUtils.e("BTManager","StartLeScan--> Name: bluetooth is not turn on!" );
            return false;
        }

        m_leScanCb = cb;
        m_leScanCb.SetScanner(m_leScanner);

        ScanFilter scanFilter = null;
        // The filter matches the advertised device name exactly.
        scanFilter = new ScanFilter.Builder().setDeviceName(name).build();
        m_leScanCb.NotifyScanStart();
        List<ScanFilter> filters = new ArrayList<ScanFilter>();
        filters.add(scanFilter);
        // MATCH_MODE_AGGRESSIVE reports a match after fewer or weaker sightings. setMatchMode
        // needs API 23, which is why the method carries RequiresApi M.
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE).build();
        m_leScanner.startScan(filters, settings, m_leScanCb);

        return true;
    }

    public boolean AddConnection2Manager(BLEConnectClient connect) {
        if (connect == null) {
            LogUtils.e("BTManager","AddConnection2Manager: input connection is null !" );
            return false;
        }

        if (m_bleCnnctList == null) {
            LogUtils.e("BTManager","AddConnection2Manager: m_bleCnnctList is null !" );
            return false;
        }

        // No duplicate check is made. A connection added twice appears twice, and each
        // DelConnectionFromManager call removes one occurrence.
        m_bleCnnctList.add(connect);
        return true;
    }

    public boolean DelConnectionFromManager(BLEConnectClient connect)  {
        if (m_bleCnnctList == null) {
            return false;
        }

        // Removes the first element equal to connect, and returns false when none is present.
        return m_bleCnnctList.remove(connect);
    }

    /**
     * Returns the device of the first connected entry of the given type, in insertion order, or
     * null when none matches or the list is empty or absent.
     */
    public BluetoothDevice GetCurrentConnectDev(int type) {
        if (m_bleCnnctList == null || m_bleCnnctList.size() == 0) {
            return null;
        }

        Iterator<BLEConnectClient> it = m_bleCnnctList.iterator();
        while (it.hasNext()) {
            BLEConnectClient connect = it.next();
            if(connect.IsConnected() && connect.GetEquipmentType() == type) {
                return connect.GetConnectDevice();
            }
        }
        return null;
    }

    public List<BluetoothDevice> GetCurrentConnectDevs(int type) {
        List<BluetoothDevice> devList = new ArrayList<BluetoothDevice>();

        // An empty or absent list gives null, but a list with no matching entry gives an empty
        // list, so callers must handle both.
        if (m_bleCnnctList == null || m_bleCnnctList.size() == 0) {
            return null;
        }

        Iterator<BLEConnectClient> it = m_bleCnnctList.iterator();
        while (it.hasNext()) {
            BLEConnectClient connect = it.next();
            if(connect.IsConnected() && connect.GetEquipmentType() == type) {
                devList.add(connect.GetConnectDevice());
            }
        }

        return devList;
    }

    public List<BLEConnectClient> GetCurrentConnects(int type) {
        List<BLEConnectClient> connects = new ArrayList<BLEConnectClient>();

        if (m_bleCnnctList == null || m_bleCnnctList.size() == 0) {
            return null;
        }

        Iterator<BLEConnectClient> it = m_bleCnnctList.iterator();
        while (it.hasNext()) {
            BLEConnectClient connect = it.next();
            if(connect.IsConnected() && connect.GetEquipmentType() == type) {
                connects.add(connect);
            }
        }

        return connects;
    }

    /**
     * Returns the first connected entry of the type. An empty list needs no special case here,
     * since the loop simply finds nothing and null is returned.
     */
    public BLEConnectClient GetCurrentConnect(int type) {
        if (m_bleCnnctList == null) {
            return null;
        }

        Iterator<BLEConnectClient> it = m_bleCnnctList.iterator();
        while (it.hasNext()) {
            BLEConnectClient connect = it.next();
            if(connect.IsConnected() && connect.GetEquipmentType() == type) {
                return connect;
            }
        }

        return null;
    }

    public boolean DisconnectDev(String mac, int type)  {
        if (mac == null)  {
            LogUtils.e("BTManager","DisconnectDev: input mac is null!" );
            return false;
        }

        if (m_bleCnnctList == null || m_bleCnnctList.size() == 0) {
            return false;
        }

        // Only the first entry that is connected, has the type and has the given address is closed
        // and removed.
        Iterator<BLEConnectClient> it = m_bleCnnctList.iterator();
        while (it.hasNext()) {
            BLEConnectClient connect = it.next();
            if(connect.IsConnected()
                    && connect.GetEquipmentType() == type
                    && mac.equals(connect.GetConnectDevice().getAddress())) {

                connect.CloseBluetoothGatt();

                // Removes through the list rather than the iterator, so the break that follows is
                // required: advancing the iterator after this change would throw
                // ConcurrentModificationException.
                m_bleCnnctList.remove(connect);
                break;
            }
        }

        // True also when no entry matched. False only for a null mac or an empty or absent list.
        return true;
    }
}
