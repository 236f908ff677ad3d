/*
 * Manages a single Bluetooth LE GATT connection and turns its callback stream into per-operation
 * results. Connect, ConnectByMac or the scan-then-connect methods open the link with connectGatt
 * and pass the inner CoreBleGattCB, so every GATT event lands there first. That callback updates
 * m_connectState, relays connection events to the caller's BleGattCB, starts service discovery
 * once connected and fans each event out to listeners held in m_gattCbHashList, keyed by
 * characteristic UUID string. Read, write, notify and indicate requests register such a listener
 * and post a timeout message to the handler from BTManager before the GATT call, and the listener
 * removes that message on its first result. For the scale equipment type, service discovery also
 * triggers a write to one characteristic and, once it succeeds, notifications on another whose
 * values are turned into a weight; a reported disconnect closes the GATT and drops every listener.
 */
package com.obradex.pie.model.device.blueTooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.obradex.pie.utill.DateUtils;
import com.obradex.pie.utill.HexUtil;
import com.obradex.pie.utill.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class BLEConnectClient {

    private final String TAG = BLEConnectClient.class.getSimpleName();

    public static BLEConnectClient m_instance = null;
    /**
     * Current GATT handle. It is set by the connect calls and again by the connection callbacks,
     * and cleared to null on disconnect or error. Reads, writes, service lookups and the
     * notify/indicate setup all act on it.
     */
    private BluetoothGatt m_gatt = null;
    /**
     * Device of the latest connect attempt; replaced by each Connect or ConnectByMac call and
     * refreshed from the GATT on connect success.
     */
    private BluetoothDevice m_remoteDev = null;

    private Context m_appContext = null;
    private BTManager m_btManager = null;
    private BluetoothAdapter m_bluetooth = null;
    /**
     * Caller's connection callback from the latest connect call; CoreBleGattCB relays connecting,
     * connected, disconnected and error events to it, so it is assigned before connectGatt can
     * report anything.
     */
    private BleGattCB m_bleGattCb = null;
    /**
     * The one callback object handed to every connectGatt call from this instance; created once in
     * the constructor.
     */
    private CoreBleGattCB m_coreGattCb = null;
    /**
     * Handler from BTManager that receives the delayed timeout messages posted by ListenAndTimer.
     */
    private Handler m_msgHandler = null;
    /**
     * Holds one of the STATE_ constants; written from the GATT callback thread and by
     * CloseBluetoothGatt, read by GetConnectionState and IsConnected.
     */
    private int m_connectState = STATE_DISCONNECTED;

    /**
     * Per-operation listeners keyed by characteristic UUID string. A HashMap keeps one entry per
     * key, so a new read, write or notify request on a UUID replaces whatever listener that UUID
     * had. For example, reading a characteristic that has notifications enabled swaps out its
     * notify listener.
     */
    private HashMap<String, BluetoothGattCallback> m_gattCbHashList = new HashMap<String, BluetoothGattCallback>();
    /**
     * UUID of the descriptor into which SetCharacterNotify and SetChrctrstcIndication write the
     * enable and disable values.
     */
    private final static String UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Set in the constructor; when it equals BleEquipmentType.ELEC_SCALE, service discovery also
     * runs displayGattServices.
     */
    private int m_equipmentType = 0;

    /**
     * Receives every callback from connectGatt. Connection-state changes update m_connectState and
     * run the On* hooks below, which forward to m_bleGattCb; GATT events are then passed to each
     * listener in m_gattCbHashList.
     */
    private class CoreBleGattCB extends BleGattCB {

        /**
         * Only logs; scan results in this class are handled by the MacScanCB and NameScanCB
         * objects built in the scan methods.
         */
        @Override
        public void OnFoundDevice(ScanResult result) {
            LogUtils.i(TAG, "CoreBleGattCB：onFoundDevice ");
        }

        /**
         * Stores the GATT so it is usable while the link is still forming, then tells the caller.
         */
        @Override
        public void OnConnecting(BluetoothGatt gatt, int status) {
            LogUtils.i(TAG, "CoreBleGattCB：onConnectSuccess ");

            m_gatt = gatt;
            m_bleGattCb.OnConnecting(gatt, status);
        }

        /**
         * Runs on STATE_CONNECTED. It records the GATT and device, tells the caller, and only then
         * requests service discovery, whose result comes back in onServicesDiscovered.
         */
        @Override
        public void OnConnectSuccess(BluetoothGatt gatt, int status) {
            LogUtils.i(TAG, "CoreBleGattCB：onConnectSuccess ");

            m_gatt = gatt;
            m_remoteDev = m_gatt.getDevice();
            m_bleGattCb.OnConnectSuccess(gatt, status);

            //启动服务发现
            m_gatt.discoverServices();
        }

        /**
         * CloseBluetoothGatt runs before m_gatt is nulled because it acts only on a non-null
         * handle. It also empties m_gattCbHashList, so pending listeners get no further events,
         * and their timeout messages are left posted.
         */
        @Override
        public void OnDisConnected(BluetoothGatt gatt, int status, String info) {
            LogUtils.i(TAG, "CoreBleGattCB：onConnectFailure ");

            CloseBluetoothGatt();
            m_gatt = null;
            m_bleGattCb.OnDisConnected(gatt, status, info);
        }

        /**
         * Same cleanup as a disconnect, for errors that carry only a text reason; the caller is
         * told after the GATT is closed.
         */
        @Override
        public void OnConnectError(String errorInfo) {
            LogUtils.i(TAG, "CoreBleGattCB：onConnectFailure info = " + errorInfo);

            CloseBluetoothGatt();
            m_gatt = null;
            m_bleGattCb.OnConnectError(errorInfo);
        }

        /**
         * Maps the platform state to m_connectState, runs the matching hook, then relays the raw
         * event to listeners. A state other than connected, disconnected or connecting changes
         * nothing here but is still relayed.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {

            LogUtils.i("CoreBleGattCB", "BleGattCallback：onConnectionStateChange " + "\nstatus: " + status
                    + "\nnewState: " + newState + "\ncurrentThread: " + Thread.currentThread().getId());

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                m_connectState = STATE_CONNECTED;

                // The hook also starts service discovery, so discovery always follows a connected
                // event.
                OnConnectSuccess(gatt, status);
                if (null != m_remoteDev) {
                    long currentTime = DateUtils.getCurrentMillis();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                m_connectState = STATE_DISCONNECTED;

                // OnDisConnected clears m_gattCbHashList first, so the loop below finds no
                // listeners, and per-UUID listeners never see the disconnect.
                OnDisConnected(gatt, status,
                        "newState is BluetoothGatt.STATE_DISCONNECTED");
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                m_connectState = STATE_CONNECTING;

                OnConnecting(gatt, status);
            }

            // Walked directly rather than as a copy: a listener that added or removed entries
            // while handling this event would make the iterator throw
            // ConcurrentModificationException.
            for (Map.Entry<String, BluetoothGattCallback> entry : m_gattCbHashList
                    .entrySet()) {
                entry.getValue().onConnectionStateChange(gatt, status, newState);
            }
        }

        /**
         * Marks services as discovered, which IsConnected also counts as connected, then relays to
         * listeners before the scale-specific setup.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            LogUtils.i("CoreBleGattCB", "BleGattCallback：onServicesDiscovered ");
            m_connectState = STATE_SERVICES_DISCOVERED;

            for (Map.Entry<String, BluetoothGattCallback> entry : m_gattCbHashList
                    .entrySet()) {
                entry.getValue().onServicesDiscovered(gatt, status);
            }

            // For the scale type, discovery starts the write-then-notify sequence in
            // displayGattServices.
            if (m_equipmentType == BleEquipmentType.ELEC_SCALE) {
                displayGattServices(gatt.getServices());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {

            LogUtils.i("CoreBleGattCB", "BleGattCallback：onCharacteristicRead ");
            for (Map.Entry<String, BluetoothGattCallback> entry : m_gattCbHashList
                    .entrySet()) {
                entry.getValue().onCharacteristicRead(gatt, characteristic,
                        status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {

            LogUtils.i("CoreBleGattCB", "BleGattCallback：onCharacteristicWrite ");
            // A copy is walked: the write listener unregisters itself when it gets its result.
            for (Map.Entry<String, BluetoothGattCallback> entry : new HashMap<String, BluetoothGattCallback>(m_gattCbHashList)
                    .entrySet()) {
                entry.getValue().onCharacteristicWrite(gatt, characteristic,
                        status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {

            LogUtils.i("CoreBleGattCB", "BleGattCallback：onCharacteristicChanged ");
            // Notify and indicate listeners both act on this event and filter by their own UUID,
            // so one change can reach several listeners.
            for (Map.Entry<String, BluetoothGattCallback> entry : m_gattCbHashList
                    .entrySet()) {
                entry.getValue().onCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {

            LogUtils.i("CoreBleGattCB", "BleGattCallback：onDescriptorRead ");
            for (Map.Entry<String, BluetoothGattCallback> entry : m_gattCbHashList
                    .entrySet()) {
                entry.getValue().onDescriptorRead(gatt, descriptor, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {

            LogUtils.i("CoreBleGattCB", "BleGattCallback：onDescriptorWrite ");
            for (Map.Entry<String, BluetoothGattCallback> entry : m_gattCbHashList
                    .entrySet()) {
                entry.getValue().onDescriptorWrite(gatt, descriptor, status);
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

            LogUtils.i("CoreBleGattCB", "BleGattCallback：onDescriptorWrite ");
            for (Map.Entry<String, BluetoothGattCallback> entry : m_gattCbHashList
                    .entrySet()) {
                entry.getValue().onReliableWriteCompleted(gatt, status);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

            LogUtils.i("CoreBleGattCB", "BleGattCallback：onReadRemoteRssi ");
            for (Map.Entry<String, BluetoothGattCallback> entry : m_gattCbHashList
                    .entrySet()) {
                entry.getValue().onReadRemoteRssi(gatt, rssi, status);
            }
        }
    }

    /**
     * The equipment type is stored first so it survives an early return. Each failed step returns
     * at once and leaves the later fields null. For example, a null context leaves m_btManager,
     * m_bluetooth, m_coreGattCb and m_msgHandler null, and the scan, connect and timeout paths use
     * them.
     */
    public BLEConnectClient(Context context, int equipment_type) {

        m_equipmentType = equipment_type;
        if (null == context) {
            LogUtils.e(TAG, "BLEConnectClient: Input appContext is null !");
            return;
        }
        m_appContext = context;


        // 获取BT管理器
        m_btManager = BTManager.GetInstance();
        if (null == m_btManager) {
            LogUtils.e(TAG, "BLEConnectClient: Get m_btManager failed !");
            return;
        }

        // 获取Adapter
        m_bluetooth = m_btManager.GetAdapter();
        m_coreGattCb = new CoreBleGattCB();
        if (null == m_coreGattCb) {
            LogUtils.e(TAG, "BLEConnectClient: Get m_coreGattCb failed !");
            return;
        }

        // 获取消息队列
        m_msgHandler = m_btManager.GetMsgHandler();
        if (null == m_msgHandler) {
            LogUtils.e(TAG, "BLEConnectClient: Get m_msgHandler failed !");
            return;
        }
    }

    /**
     * 获取设备类型
     *
     * @return
     */
    public int GetEquipmentType(){
        return  m_equipmentType;
    }

    public static BLEConnectClient GetInstance() {
        return m_instance;
    }

    /**
     * 连接扫描到的蓝牙设备
     *
     * @param scanResult
     * @param bAutoConnect 是否自动连接
     * @param cb
     * @return
     */
    public boolean Connect(ScanResult scanResult, boolean bAutoConnect,
                           BleGattCB cb) {
        if (null == cb) {
            LogUtils.e(TAG, "Connect: Input callback is null !");
            return false;
        }

        // 传入参数的合法性判断
        if (null == scanResult) {
            LogUtils.e(TAG, "Connect: Input scanResult is null !");
            return false;
        }

        // m_bleGattCb is replaced before connectGatt so that every connection event of this
        // attempt reaches this cb.
        m_remoteDev = scanResult.getDevice();
        m_bleGattCb = cb;

        // connectGatt only starts the attempt. True means a GATT object was returned, and the
        // outcome arrives later through CoreBleGattCB. With bAutoConnect true, the platform waits
        // for the device to become available instead of connecting directly.
        m_gatt = m_remoteDev.connectGatt(m_appContext, bAutoConnect,
                m_coreGattCb);
        if (null == m_gatt) {
            return false;
        }
        return true;
    }

    /**
     * 通过Mac地址连接设备
     *
     * @param strMac
     * @param bAutoConnect
     * @param cb
     * @return
     */
    public boolean ConnectByMac(String strMac, boolean bAutoConnect,
                                BleGattCB cb) {
        if (null == cb) {
            LogUtils.e(TAG, "Connect: Input callback is null !");
            return false;
        }
        // An empty or null MAC fails here; getRemoteDevice throws IllegalArgumentException for a
        // malformed address.
        if (null == strMac || TextUtils.isEmpty(strMac)) {
            LogUtils.e(TAG, "Connect: Input mac is null !");
            return false;
        }

        m_remoteDev = m_bluetooth.getRemoteDevice(strMac);
        m_bleGattCb = cb;

        m_gatt = m_remoteDev.connectGatt(m_appContext, bAutoConnect,
                m_coreGattCb);

        if (null == m_gatt) {
            return false;
        }
        return true;
    }

    /**
     * 扫描设备并连接
     *
     * @param strMac
     * @param nTimeout     扫描时限
     * @param bAutoConnect
     * @param cb
     * @return
     */
    public boolean ScanMacAndConnect(String strMac, long nTimeout,
                                     boolean bAutoConnect, final BleGattCB cb) {
        if (null == strMac || TextUtils.isEmpty(strMac)) {
            LogUtils.e(TAG, "ScanMacAndConnect: Input mac is null !");
            return false;
        }
        if (null == cb) {
            LogUtils.e(TAG, "ScanMacAndConnect: Input callback is null !");
            return false;
        }

        // Copied into a final local so the anonymous scan callback can capture it.
        final boolean bAutoConn = bAutoConnect;

        // Scan callback built from the MAC and timeout. A match calls Connect with that scan
        // result, so the usual connect flow and callbacks follow.
        MacScanCB tmp_cb = new MacScanCB(strMac, nTimeout) {

            @Override
            public void OnDeviceFound(ScanResult scanResult) {
                Connect(scanResult, bAutoConn, cb);
            }

            @Override
            public void OnDeviceNotFound() {
                // Goes straight to the caller's callback, not through CoreBleGattCB, so no GATT is
                // closed and m_bleGattCb is not changed.
                cb.OnConnectError("Not find the Device!");
            }
        };

        // StartScan
        if (true != m_btManager.StartLeScanByMac(tmp_cb, strMac)) {
            LogUtils.e(TAG, "ScanMacAndConnect: call tmp_btManager.StartLeScanByMac(tmp_cb, mac) failed! mac = " + strMac);
            return false;
        }

        // True only means the scan began; the connection result arrives later through cb.
        return true;
    }


    /**
     * 通过设备name匹配，连接设备
     * <p>
     *
     * @param name
     * @param nTimeout     扫描时限
     * @param bAutoConnect
     * @param cb
     * @return
     */
    public boolean ScanNameAndConnect(String name, long nTimeout,
                                      boolean bAutoConnect, final BleGattCB cb) {
        if (null == name || TextUtils.isEmpty(name)) {
            LogUtils.e(TAG, "ScanNameAndConnect: Input name is null !");
            return false;
        }
        if (null == cb) {
            LogUtils.e(TAG, "ScanNameAndConnect: Input callback is null !");
            return false;
        }

        final boolean bAutoConn = bAutoConnect;

        // Same flow as ScanMacAndConnect, with the device matched by name instead of by MAC.
        NameScanCB tmp_cb = new NameScanCB(name, nTimeout) {

            @Override
            public void OnDeviceFound(ScanResult scanResult) {
                Connect(scanResult, bAutoConn, cb);
            }

            @Override
            public void OnDeviceNotFound() {
                cb.OnConnectError("Not find the Device!");
            }
        };

        // StartScan
        if (true != m_btManager.StartLeScanByName(tmp_cb, name)) {
            LogUtils.e(TAG, "ScanNameAndConnect: call m_btManager.StartLeScanByMac(tmp_cb, name) failed! name = " + name);
            return false;
        }

        return true;
    }

    /**
     * Message.what codes for timeout messages. Each message is posted with the request's callback
     * as obj, and removeMessages is called with the same pair, so requests with different
     * callbacks time out independently. This class posts MSG_WRITE_CHA, MSG_READ_CHA,
     * MSG_NOTIFY_CHA and MSG_INDICATE_DES.
     */
    private static final int MSG_WRITE_CHA = 1;
    private static final int MSG_WRIATE_DES = 2;
    private static final int MSG_READ_CHA = 3;
    private static final int MSG_READ_DES = 4;
    private static final int MSG_READ_RSSI = 5;
    private static final int MSG_NOTIFY_CHA = 6;
    private static final int MSG_NOTIY_DES = 7;
    private static final int MSG_INDICATE_DES = 8;

    /**
     * Values kept in m_connectState and returned by GetConnectionState; IsConnected treats the
     * last two as connected.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;
    private static final int STATE_SERVICES_DISCOVERED = 4;

    /**
     * Delay in milliseconds (60 s) before a request's timeout message is delivered to
     * m_msgHandler.
     */
    public static final int OPERATE_TIMEOUT = 60000;

    /**
     * 关闭蓝牙远程设备
     */
    public void CloseBluetoothGatt() {
        // Does nothing when no GATT is held. Otherwise it disconnects, releases the GATT with
        // close and drops every listener, so listeners must be registered again after a reconnect.
        // m_gatt itself stays set here; the core callbacks null it after calling this.
        if (null != m_gatt) {
            m_gatt.disconnect();
            m_gatt.close();
            m_gattCbHashList.clear();
            m_connectState = STATE_DISCONNECTED;
        }
    }

    /**
     * 获取Gatt的连接状态
     *
     * @return
     */
    public int GetConnectionState() {
        // Returns the raw STATE_ number; the constants are private, so callers compare against the
        // values 0, 2, 3 and 4.
        return m_connectState;
    }

    /**
     * 查看蓝牙远程设备是否建立连接
     *
     * @return
     */
    public boolean IsConnected() {
        // True after STATE_CONNECTED and after services are discovered; connecting and
        // disconnected give false.
        if (STATE_CONNECTED == m_connectState
                || STATE_SERVICES_DISCOVERED == m_connectState) {
            return true;
        }
        return false;
    }

    /**
     * 获取连接的远程设备
     *
     * @return
     */
    public BluetoothDevice GetConnectDevice() {
        // Device of the latest connect attempt; it is set before connectGatt, so it can be
        // non-null even when no connection was made.
        return m_remoteDev;
    }

    /**
     * Turns on notifications for the characteristic uuid_notify in srvTarget. The listener is
     * registered and the timeout posted before the descriptor write, so a notification that
     * arrives at once finds it. True means setCharacteristicNotification succeeded and the
     * descriptor write was queued; cb.OnSuccess then runs for every notification from that UUID.
     */
    public boolean EnableChrctrstcNotify(BluetoothGattService srvTarget,
                                         BleCharacterCB cb, String uuid_notify) {

        /**
         * 传入参数的合法性判断
         */
        if (null == srvTarget) {
            LogUtils.e(TAG, "EnableChrctrstcNotify: Input service is null !");
            return false;
        }

        if (null == uuid_notify || TextUtils.isEmpty(uuid_notify)) {
            LogUtils.e(TAG,
                    "EnableChrctrstcNotify: Input uuid_notify is null !");
            return false;
        }

        if (null == cb) {
            LogUtils.e(TAG, "EnableChrctrstcNotify: Input callback is null !");
            return false;
        }


        // UUID.fromString throws IllegalArgumentException for a string not in UUID form; a UUID
        // the service lacks gives null.
        BluetoothGattCharacteristic tmp_character = srvTarget.getCharacteristic(UUID.fromString(uuid_notify));

        if (null == tmp_character) {
            LogUtils.e(TAG, "EnableChrctrstcNotify: Get tmp_character failed !");
            return false;
        }

        // Bit test on the property mask; a characteristic that supports only indications fails
        // here and belongs to EnableChrctrstcIndicate.
        if ((tmp_character.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            //蓝牙notify特征注册处理回调
            HandleCharacterNotifyCB(cb, uuid_notify);

            //设置notify特征的监听
            return SetCharacterNotify(m_gatt, tmp_character, true, cb);
        } else {
            // Both callbacks fire so a caller waiting on OnInitiatedResult still gets an answer.
            cb.OnFailure("this characteristic not support notify!");
            cb.OnInitiatedResult(false);
            return false;
        }
    }

    /**
     * 关闭指定特征的监听
     *
     * @param tmp_character 指定的特征
     * @return
     */
    public boolean DisableChrctrstcNotify(
            BluetoothGattCharacteristic tmp_character) {
        if (null == tmp_character) {
            LogUtils.e(TAG, "DisableChrctrstcNotify: input character is null!");
            return false;
        }

        if ((tmp_character.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            // The listener is dropped before the descriptor write, so notifications still in
            // flight reach no listener. The key comes from getUuid().toString(), which is lower
            // case; a listener registered with an upper-case uuid_notify is stored under that
            // spelling and is not matched here.
            m_gattCbHashList.remove(tmp_character.getUuid().toString());
            return SetCharacterNotify(m_gatt, tmp_character, false, null);
        } else {
            LogUtils.e(TAG,
                    "DisableChrctrstcNotify: Properties is not PROPERTY_NOTIFY!");
            return false;
        }
    }

    /**
     * 打开指定特征的监听(indicate模式)
     *
     * @param srvTarget      服务
     * @param cb             回调对象
     * @param uuid_notify
     * @return
     */
    public boolean EnableChrctrstcIndicate(BluetoothGattService srvTarget,
                                           BleCharacterCB cb, String uuid_notify) {

        if (null == srvTarget) {
            LogUtils.e(TAG, "EnableChrctrstcIndicate: Input service is null !");
            return false;
        }

        if (null == uuid_notify || TextUtils.isEmpty(uuid_notify)) {
            LogUtils.e(TAG,
                    "EnableChrctrstcIndicate: Input uuid_notify is null !");
            return false;
        }

        if (null == cb) {
            LogUtils.e(TAG, "EnableChrctrstcIndicate: Input callback is null !");
            return false;
        }

        BluetoothGattCharacteristic tmp_character = srvTarget
                .getCharacteristic(UUID.fromString(uuid_notify));
        if (null == tmp_character) {
            LogUtils.e(TAG, "EnableChrctrstcIndicate: get tmp_character failed!");
            return false;
        }

        // Requires the indicate bit; a notify-only characteristic is rejected with a log, and
        // unlike the notify path, cb is not told.
        if ((tmp_character.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {

            // Registers the listener and the MSG_INDICATE_DES timeout before enabling, in the same
            // order as the notify path.
            HandleCharacterIndicationCB(cb, uuid_notify);
            return SetChrctrstcIndication(m_gatt, tmp_character, true, cb);

        } else {
            LogUtils.e(TAG,
                    "EnableChrctrstcIndicate: the characteristic Properties is not PROPERTY_INDICATE !");
            return false;
        }

    }

    /**
     * 关闭指定特征的监听(indicate模式)
     *
     * @param tmp_character 服务特征
     * @return
     */
    public boolean DisableChrctrstcIndicate(
            BluetoothGattCharacteristic tmp_character) {
        if (null == tmp_character) {
            LogUtils.e(TAG, "DisableChrctrstcIndicate: input character is null!");
            return false;
        }

        if ((tmp_character.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
            // Drops the listener before writing the disable value, matching
            // DisableChrctrstcNotify.
            m_gattCbHashList.remove(tmp_character.getUuid().toString());
            return SetChrctrstcIndication(m_gatt, tmp_character, false, null);
        } else {
            return false;
        }
    }

    /**
     * 特征写入
     *
     * @return
     */
    public boolean WriteChrctrstc(byte[] command,
                                  BluetoothGattCharacteristic tmp_character, BleCharacterCB cb) {

        if (null == command) {
            LogUtils.e(TAG, "WriteChrctrstc: the input data is null!");
            return false;
        }

        if (null == tmp_character) {
            LogUtils.e(TAG, "WriteChrctrstc: input character is null!");
            return false;
        }

        if (null == cb) {
            LogUtils.e(TAG, "WriteChrctrstc: input callback is null!");
            return false;
        }

        if (null == m_gatt) {
            LogUtils.e(TAG, "WriteChrctrstc: no connection!");
            return false;
        }

        // Accepts either write type. For example, properties holding only PROPERTY_NOTIFY give 0
        // after the mask and are rejected, while PROPERTY_WRITE_NO_RESPONSE alone passes. The
        // write type set on the characteristic is left as it is.
        if ((tmp_character.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            LogUtils.e(TAG,
                    "WriteChrctrstc: Properties is not PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE");
            return false;
        }

        // Registered before writeCharacteristic so the completion callback cannot arrive before
        // the listener exists.
        HandleCharacteristicWriteCallback(cb, tmp_character.getUuid()
                .toString());

        // setValue stores the bytes on the characteristic object, and writeCharacteristic sends
        // that stored value.
        tmp_character.setValue(command);
        boolean result = m_gatt.writeCharacteristic(tmp_character);
        // False means the platform did not queue the write; the listener and timeout message
        // registered above stay in place in that case.
        if (!result) {
            cb.OnFailure("Write Characteristic failed!");
        } else {
            // OnInitiatedResult reports only that the write was queued; the real outcome comes
            // later through the listener's OnSuccess or OnFailure.
            cb.OnInitiatedResult(result);
        }
        return result;
    }

    /**
     * 特征读取
     *
     * @return
     */
    public boolean ReadChrctrstc(BluetoothGattCharacteristic tmp_character,
                                 BleCharacterCB cb) {

        if (null == tmp_character) {
            LogUtils.e(TAG, "ReadChrctrstc: input character is null!");
            return false;
        }

        if (null == cb) {
            LogUtils.e(TAG, "ReadChrctrstc: input callback is null!");
            return false;
        }

        // PROPERTY_READ is a single bit, so this only tests whether it is set.
        if ((tmp_character.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) <= 0) {
            LogUtils.e(TAG, "ReadChrctrstc: the properties is not support read!");
            return false;
        }

        if (null == m_gatt) {
            LogUtils.e(TAG, "ReadChrctrstc: no connection!");
            return false;
        }

        // 关闭notification
        SetCharacterNotify(m_gatt, tmp_character, false, cb);

        // The SetCharacterNotify call above is given cb, so cb receives OnInitiatedResult for that
        // descriptor write and again below for the read. Its return value is ignored, so a
        // characteristic without the configuration descriptor can still be read.
        HandleCharacteristicReadCallback(cb, tmp_character.getUuid()
                .toString());

        // The outcome arrives in onCharacteristicRead. The read listener stays in m_gattCbHashList
        // after its result until it is replaced or cleared.
        boolean result = m_gatt
                .readCharacteristic(tmp_character);

        if (!result) {
            cb.OnFailure("Read Characteristic failed!");
        } else {
            cb.OnInitiatedResult(result);
        }
        return result;
    }

    /**
     * 获取具备的服务
     *
     * @return
     */
    public List<BluetoothGattService> GetServices() {
        // Returns the services found by discovery on the held GATT; the list is filled only after
        // onServicesDiscovered has run.
        return m_gatt.getServices();
    }


    /**
     * Returns null without a GATT handle or when the service is absent; uuid_service must be a
     * valid UUID string or UUID.fromString throws.
     */
    public BluetoothGattService GetSevice(String uuid_service) {
        if (null == m_gatt) {
            return null;
        }
        return m_gatt.getService(UUID.fromString(uuid_service));
    }

    /**
     * 设置蓝牙notify特征
     *
     * @param gatt           蓝牙连接成功后得到的BluetoothGatt
     * @param tmp_character  蓝牙特征
     * @param isEnable       enable/disenable，true:enable，false:disenable
     * @param cb             回调对象
     */
    private boolean SetCharacterNotify(BluetoothGatt gatt,
                                       BluetoothGattCharacteristic tmp_character, boolean isEnable,
                                       BleCharacterCB cb) {
        // setCharacteristicNotification changes only local delivery of updates; the remote device
        // starts or stops sending them only after the configuration descriptor write below.
        if (!gatt.setCharacteristicNotification(tmp_character, isEnable)) {
            LogUtils.e(TAG, "SetCharacterNotify: Set characteristic Notification failed!");
            return false;
        }
        BluetoothGattDescriptor clientConfig = tmp_character
                .getDescriptor(UUID
                        .fromString(UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR));
        if (clientConfig != null) {
            clientConfig
                    .setValue(isEnable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // True only means the descriptor write was queued. Its result comes through
            // onDescriptorWrite, which none of the listeners registered in this class handle.
            boolean result = gatt.writeDescriptor(clientConfig);
            if (null != cb) {
                cb.OnInitiatedResult(result);
            }
            return result;
        } else {
            LogUtils.e(TAG, "SetCharacterNotify: get descriptor failed!");
            return false;
        }
    }

    /**
     * Builds a listener that cancels the MSG_NOTIFY_CHA timeout on the first change event and
     * passes every change whose UUID matches uuid_notify to cb.OnSuccess. It never removes itself,
     * so it keeps reporting until DisableChrctrstcNotify runs, another registration takes the same
     * key, or CloseBluetoothGatt clears the map.
     */
    private void HandleCharacterNotifyCB(final BleCharacterCB cb,
                                         final String uuid_notify) {
        BluetoothGattCallback tmp_gattCb = new BluetoothGattCallback() {

            // getAndSet lets only the first event remove the timeout, even when callbacks run on
            // different threads.
            AtomicBoolean msgRemoved = new AtomicBoolean(false);

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {

                // 得到返回结果，删除消息
                if (!msgRemoved.getAndSet(true)) {
                    // Removed on any change event, even one whose UUID differs from uuid_notify.
                    m_msgHandler.removeMessages(MSG_NOTIFY_CHA, cb);
                }

                if (characteristic.getUuid().equals(UUID.fromString(uuid_notify))) {
                    cb.OnSuccess(gatt, characteristic);
                }
            }
        };

        // 注册消息监听，并创建timer处理消息
        ListenAndTimer(cb, MSG_NOTIFY_CHA, uuid_notify, tmp_gattCb);

    }

    /**
     * Common registration step. It links gattCb to cb and stores it under uuid, then posts a
     * message with what=msgWhat and obj=cb that m_msgHandler receives after OPERATE_TIMEOUT ms
     * unless the listener removes it first. The put replaces any listener already under uuid
     * without removing that listener's pending message.
     */
    private void ListenAndTimer(BleCB cb, int msgWhat, String uuid,
                                BluetoothGattCallback gattCb) {
        cb.SetBluetoothGattCallback(gattCb);
        m_gattCbHashList.put(uuid, gattCb);

        Message msg = m_msgHandler.obtainMessage(msgWhat, cb);
        m_msgHandler.sendMessageDelayed(msg,
                OPERATE_TIMEOUT);
    }

    /**
     * Same steps as SetCharacterNotify, but enabling writes the indication value; the disable
     * branch writes the same value SetCharacterNotify uses to turn notifications off.
     */
    private boolean SetChrctrstcIndication(BluetoothGatt gatt,
                                           BluetoothGattCharacteristic notifyCha, boolean isEnable,
                                           BleCharacterCB cb) {
        if (!gatt.setCharacteristicNotification(notifyCha, isEnable)) {
            LogUtils.e(TAG, "SetChrctrstcIndication: Set characteristic Notification failed!");
            return false;
        }

        BluetoothGattDescriptor clientConfig = notifyCha
                .getDescriptor(UUID
                        .fromString(UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR));

        if (clientConfig != null) {
            clientConfig
                    .setValue(isEnable ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                            : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            boolean result = gatt.writeDescriptor(clientConfig);
            if (null != cb) {
                cb.OnInitiatedResult(result);
            }
            return result;
        } else {
            LogUtils.e(TAG, "SetChrctrstcIndication: get descriptor failed!");
            return false;
        }
    }

    /**
     * Same listener shape as HandleCharacterNotifyCB with MSG_INDICATE_DES as the timeout code;
     * indications also arrive through onCharacteristicChanged.
     */
    private void HandleCharacterIndicationCB(final BleCharacterCB cb,
                                             final String uuid_notify) {
        BluetoothGattCallback tmp_gattCb = new BluetoothGattCallback() {

            AtomicBoolean msgRemoved = new AtomicBoolean(false);

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {

                // 得到返回结果，删除消息
                if (!msgRemoved.getAndSet(true)) {
                    m_msgHandler.removeMessages(MSG_INDICATE_DES, cb);
                }

                if (characteristic.getUuid().equals(UUID.fromString(uuid_notify))) {
                    cb.OnSuccess(gatt, characteristic);
                }
            }
        };

        // 注册消息监听，并创建timer处理消息
        ListenAndTimer(cb, MSG_INDICATE_DES, uuid_notify, tmp_gattCb);
    }

    /**
     * 蓝牙特征写处理回调
     *
     * @param cb         回调对象
     * @param uuid_write
     */
    private void HandleCharacteristicWriteCallback(final BleCharacterCB cb,
                                                   final String uuid_write) {
        // One-shot listener: the first onCharacteristicWrite removes the timeout, reports success
        // only for GATT_SUCCESS and then unregisters itself.
        BluetoothGattCallback tmp_gattCb = new BluetoothGattCallback() {

            AtomicBoolean msgRemoved = new AtomicBoolean(false);

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic, int status) {

                // 得到返回结果，删除消息
                if (!msgRemoved.getAndSet(true)) {
                    m_msgHandler.removeMessages(MSG_WRITE_CHA, cb);
                }

                // No UUID check is made, so any write completion that arrives while this listener
                // is registered is treated as its own.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    cb.OnSuccess(gatt, characteristic);
                } else {
                    LogUtils.e(TAG, "HandleCharacteristicWriteCallback: onCharacteristicWrite status failed! status = " + status);
                    cb.OnFailure("HandleCharacteristicWriteCallback: onCharacteristicWrite status failed! status = " + status);
                }
                m_gattCbHashList.remove(uuid_write);
            }
        };
        // 注册消息监听，并创建timer处理消息
        ListenAndTimer(cb, MSG_WRITE_CHA, uuid_write, tmp_gattCb);

    }

    /**
     * 读特征处理回调
     *
     * @param cb   回调对象
     * @param uuid
     */
    private void HandleCharacteristicReadCallback(final BleCharacterCB cb,
                                                  final String uuid) {
        // Like the write listener, except that it stays registered after its result; it too reacts
        // to any read completion without checking the UUID.
        BluetoothGattCallback tmp_gattCb = new BluetoothGattCallback() {

            AtomicBoolean msgRemoved = new AtomicBoolean(false);

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic, int status) {

                // 得到返回结果，删除消息
                if (!msgRemoved.getAndSet(true)) {
                    m_msgHandler.removeMessages(MSG_READ_CHA, cb);
                }

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    cb.OnSuccess(gatt, characteristic);
                } else {
                    LogUtils.e(TAG, "HandleCharacteristicReadCallback: onCharacteristicRead status failed! status = " + status);
                    cb.OnFailure("HandleCharacteristicReadCallback: onCharacteristicRead status failed! status = " + status);
                }
            }
        };

        // 注册消息监听，并创建timer处理消息
        ListenAndTimer(cb, MSG_READ_CHA, uuid, tmp_gattCb);

    }


    /**
     * 服务发现后续处理
     *
     * @param gattServices
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        // Runs only from the scale branch of onServicesDiscovered. It looks for one service UUID
        // and, inside it, one characteristic UUID to start the sequence.
        if (gattServices == null)
            return;

        String uuid = null;
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacterData = new ArrayList<ArrayList<HashMap<String, String>>>();
        ArrayList<List<BluetoothGattCharacteristic>> gattCharacteristics = new ArrayList<List<BluetoothGattCharacteristic>>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {

            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            // Services with any other UUID are skipped.
            if (!uuid.equals("0000ffb0-0000-1000-8000-00805f9b34fb")) {
                continue;
            }

            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristicTmp = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristicTmp) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<>();
                uuid = gattCharacteristic.getUuid().toString();
                // Only this characteristic starts the sequence; the others in the service are
                // passed over.
                if (uuid.equals("0000ffb1-0000-1000-8000-00805f9b34fb")) {
                    final BluetoothGattCharacteristic weightCharacter = gattCharacteristic;
                    //向连接的体重秤写入数据打开体重秤的notify特征
                    BleCharacterCB tmp_characterCB = new BleCharacterCB() {

                        @Override
                        public void OnSuccess(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic) {
                            LogUtils.i(TAG, "displayGattServices: --> @@@ OnSuccess !");

                            //监听体重秤数据的返回
                            BluetoothGattService weightService = gatt.getService(UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb"));
                            if (null != weightService) {
                                BleCharacterCB tmp_cb = new BleCharacterCB() {

                                    @Override
                                    public void OnSuccess(BluetoothGatt gatt,
                                                          BluetoothGattCharacteristic characteristic) {

                                        // Reads bytes 2 and 3 as a big-endian unsigned 16-bit
                                        // value and rounds it to tens, half up. For example, bytes
                                        // 0x01 0x31 give 305, remainder 5, so 30 + 1 = 31; bytes
                                        // 0x01 0x2F give 303, remainder 3, so 30. The result is
                                        // only logged. A value shorter than 4 bytes throws
                                        // ArrayIndexOutOfBoundsException.
                                        byte[] outData = characteristic.getValue();
                                        int weight = outData[2] & 0xff;
                                        weight = weight << 8 | (outData[3] & 0xff);

                                        int remainder = weight % 10;

                                        if (remainder >= 5) {
                                            weight = (weight / 10) + 1;
                                        } else {
                                            weight = weight / 10;
                                        }

                                        LogUtils.e(TAG, "displayGattServices: --> XXX the weight = " + weight + "g");
                                    }

                                    @Override
                                    public void OnInitiatedResult(boolean result) {
                                        LogUtils.i(TAG, "displayGattServices: --> XXX OnInitiatedResult ! result = " + result);
                                    }

                                    @Override
                                    public void OnFailure(String info_errmsg) {
                                        LogUtils.i(TAG, "displayGattServices: --> XXX OnFailure ! errorInfo = " + info_errmsg);
                                    }
                                };

                                BluetoothGattCharacteristic tmp_notifyCha = weightService.getCharacteristic(UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb"));
                                // Goes through the public notify path, so it registers a listener
                                // under this UUID and posts an MSG_NOTIFY_CHA timeout.
                                if (!EnableChrctrstcNotify(weightService, tmp_cb, "0000ffb2-0000-1000-8000-00805f9b34fb")) {
                                    LogUtils.e(TAG, "displayGattServices: EnableChrctrstcNotify failed!");
                                }
                            }

                        }

                        @Override
                        public void OnInitiatedResult(boolean result) {
                            LogUtils.i(TAG, "displayGattServices: --> @@@ OnInitiatedResult ! result = " + result);
                        }

                        @Override
                        public void OnFailure(String info_errmsg) {
                            LogUtils.i(TAG, "displayGattServices: --> @@@ OnFailure ! errorInfo = " + info_errmsg);
                        }
                    };

                    // Command bytes written to the first characteristic; once this write succeeds,
                    // the notify setup follows.
                    byte[] command = HexUtil.hexStringToBytes("0200");

                    // Registers the one-shot write listener. A false result means the write was
                    // not queued, and tmp_characterCB.OnFailure has already been called.
                    if (!WriteChrctrstc(command, weightCharacter, tmp_characterCB)) {
                        LogUtils.e(TAG, "displayGattServices: WriteChrctrstc failed!");
                    }

                }
            }
        }
    }
}
