/*
 * Streams data from a single Bluetooth monitor device through an LMTPDecoder into
 * BabyMonitorRecord objects that go to a registered callback and, while recording, into a batched
 * list. connectDevice stores the target device and, once it is bonded, hands off to a long-lived
 * connect thread that opens an RFCOMM socket and then starts a read thread that feeds socket bytes
 * into the decoder. The decoder's listener turns each decoded FhrData into a record and writes
 * decoder commands back through the socket's output stream. A broadcast receiver registered by
 * getInstance reacts to adapter, bond and ACL events and drives the same mState machine, including
 * reconnecting after a disconnect. startRecord and finishRecord bracket a wave recording and hand
 * the collected records to Listener for saving.
 */
package com.obradex.pie.model.device.blueTooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.taltavel.lmtpdecorder.LMTPDecoder;
import com.taltavel.lmtpdecorder.LMTPDecoderListener;
import com.taltavel.lmtpdecorder.data.FhrData;
import com.taltavel.lmtpdecorder.help.Utils;
import com.obradex.pie.base.AppGlobal;
import com.obradex.pie.model.app.bean.BabyMonitorRecord;
import com.obradex.pie.utill.DateUtils;
import com.obradex.pie.utill.LogUtils;
import com.obradex.pie.view.monitor.Listener;
import com.sn.library.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Process-wide singleton; getInstance must be called with a Context before pairing broadcasts can
 * reach the receiver, and release() undoes that registration.
 */
public class BabyMonitorManager {

    private static final String TAG = BabyMonitorManager.class.getSimpleName();

    /**
     * Created in the constructor, nulled by release(), and created again by
     * startBluetoothReadThread when a connection succeeds after a release.
     */
    private volatile LMTPDecoder mLMTPDecoder = null;

    private volatile LMTPDListener mLMTPDListener = null;

    /**
     * Replaced on every connect attempt and closed and nulled by cancel(); both the connect thread
     * and the read thread use it.
     */
    private volatile BluetoothSocket mBluetoothSocket = null;

    /**
     * Set only after a successful connect; sendCommand writes decoder commands to it and is a
     * no-op while it is null.
     */
    private volatile OutputStream mBluetoothOutputStream = null;

    /**
     * Non-null exactly while registered, which is what stops initBase from registering a second
     * receiver.
     */
    private volatile BluetoothReceiver mReceiver = null;

    private Context mContext;


    private volatile MontiorCallback mMontiorCallback = null;


    /**
     * Target device; broadcast events are matched against it by name only, so a device with the
     * same name is treated as this one.
     */
    private BluetoothDevice mDevice = null;

    /**
     * Both threads are started lazily; the connect thread is reused across reconnects while the
     * read thread is recreated once the previous one has ended.
     */
    private volatile BluetoothReadThread mBluetoothReadThread = null;
    private volatile BluetoothConnectThread mBluetoothConnectThread = null;



    /**
     * Gates fhrDataChanged: records are always shown through the callback but are only buffered
     * through addFhrData while this is true.
     */
    private volatile boolean isRecording;


    /**
     * Prepares and starts the decoder immediately, so data can be decoded and displayed before any
     * recording begins.
     */
    private BabyMonitorManager() {
        initLMTPD();
    }


    /**
     * Holder idiom: the instance is created on first access to SingleHolder, and JVM class
     * initialization makes that creation happen once.
     */
    private static class SingleHolder {
        private final static BabyMonitorManager instance = new BabyMonitorManager();
    }

    /**
     * Each call points mContext at the given context, while the receiver is registered only on the
     * first call or the first call after release().
     */
    public static BabyMonitorManager getInstance(Context context) {
        SingleHolder.instance.initBase(context);
        return SingleHolder.instance;
    }

    public void setMontiorCallback(MontiorCallback montiorCallback) {
        mMontiorCallback = montiorCallback;
    }

    /**
     * Each failure reports an error code and returns; only a device that is already bonded leads
     * straight to a connect, otherwise bluetoothBond may start pairing and the bond-state
     * broadcast continues the flow.
     */
    public void connectDevice(ScanResult scanResult) {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            LogUtils.e(TAG, "device is not support bluetooth.");
            error(MontiorCallback.ERROR_BLUETOOTH_NOT_SUPPORTED);
            return;
        }
        // Snapshot taken before any state change below, so the check at the BOND_BONDED case
        // compares against the state at entry.
        int innerState = getState();

        if (scanResult == null) {
            LogUtils.e(TAG, "input param scanResult is null.");
            error(MontiorCallback.ERROR_INPUT_PARAM);
            return;
        }
        BluetoothDevice device = scanResult.getDevice();
        if (device == null) {
            LogUtils.e(TAG, "scan result device is null.");
            error(MontiorCallback.ERROR_INPUT_PARAM);
            return;
        }

        setDevice(device);
        // The device is kept first, so the receiver can pair and connect it once bluetooth is on.
        if (!bluetoothAdapter.isEnabled()) {
            LogUtils.e(TAG, "device is not enable bluetooth.");
            error(MontiorCallback.ERROR_BLUETOOTH_NOT_ENABLE);
            return;
        }

        LogUtils.i(TAG, "connect device. " + " device:" + device.getName()

                + " type:" + device.getType()
                + " innerState:" + getString(innerState)
        );

        // 配对/连接设备
        switch (bluetoothBond()) {
            // bluetoothBond returns the bond state read before any pairing it starts, so a
            // BOND_NONE device lands in default and waits for the BOND_BONDED broadcast.
            case BluetoothDevice.BOND_BONDED: {
                // CONNECTING, CONNECTED and READING are left out, so calling this again during an
                // active connection does not restart the connect thread.
                if (innerState == MontiorCallback.STATUS_INIT
                        || innerState == MontiorCallback.STATUS_PAIRING
                        || innerState == MontiorCallback.STATUS_PAIRED
                        || innerState == MontiorCallback.STATUS_DISCONNECT) {
                    stateChanged(MontiorCallback.STATUS_PAIRED);
                    startBluetoothConnectThread(MontiorCallback.STATUS_PAIRED);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * start is a millisecond timestamp reused as the file base name; for example start = 12345
     * creates "12345.wav" and sets recordFileName to "12345".
     */
    public void startRecord(long start) {
        if (mLMTPDecoder != null) {

            // Kept for saveRecord, which derives the recording's duration from it.
            mStartTime = start;

            File audioFilePath = Utils.getRecordFilePath();
            LogUtils.i(TAG, "path: " + audioFilePath + " startTime: " + start);

            startRecordTime = DateUtils.formateTimeStamp(start,DateUtils.YMD_HMS_FORMAT);
            recordFileName = start+"";

            File audioFile = new File(audioFilePath, start + ".wav");
            // Recording is only switched on when the .wav file exists or could be created; on
            // failure isRecording stays unchanged and only a log is written.
            if (FileUtils.createOrExistsFile(audioFile)) {
                // The decoder may have been stopped by cancel(), so it is restarted before the
                // wave recording begins.
                if (!mLMTPDecoder.isWorking()) {
                    mLMTPDecoder.startWork();
                }


                mLMTPDecoder.beginRecordWave(audioFilePath, recordFileName);
                // Set after beginRecordWave so that fhrDataChanged starts buffering records only
                // once the wave file is being written.
                isRecording = true;

            } else {
                LogUtils.e(TAG, "audio file create failed");
            }
        } else {
            LogUtils.e("LMTPDecoder instance is null");
        }
    }

    /**
     * isRecording is cleared before saveRecord so no further records are appended to dataList
     * while it is handed off.
     */
    public void finishRecord() {
        if (mLMTPDecoder != null) {

            LogUtils.i(TAG, "bluetooth finish record.");


            mLMTPDecoder.finishRecordWave();
            isRecording = false;

            saveRecord();
        } else {
            LogUtils.e("LMTPDecoder instance is null");
        }
    }

    private long mStartTime;
    private  String startRecordTime;
    private  String recordFileName;

    /**
     * Duration is whole seconds since mStartTime, truncated: 90,500 ms elapsed gives 90; a
     * fallback name is used when no device is set.
     */
    private void saveRecord(){
        // dataList holds only the records added since the last 600-record flush in addFhrData.
        Listener.saveToLocal(dataList);
        Listener.updateDuration(
                (int) ((DateUtils.getCurrentMillis()-mStartTime)/1000),
                mDevice!=null?mDevice.getName():"mengyapie",startRecordTime
        );

    }

    /**
     * Clearing isReading ends the read loop, and closing the socket makes a blocked read throw so
     * the loop can notice; the connect thread keeps running.
     */
    public void cancel() {
        LogUtils.d(TAG, "bluetooth cancel...");

        isReading = false;
        isRecording = false;

        if (mBluetoothSocket != null) {
            try {
                LogUtils.d(TAG, "bluetooth cancel, socket close. ");
                mBluetoothSocket.close();
                mBluetoothSocket = null;
            } catch (IOException e) {
                // The reference is dropped even when close fails, so the next bluetoothConnect
                // always creates a fresh socket.
                mBluetoothSocket = null;
                LogUtils.e(TAG, "bluetooth cancel, socket close error. reason:" + e.getMessage());
            }
        }
        // Only the reference is dropped; the thread itself ends when its loop sees isReading
        // false.
        mBluetoothReadThread = null;

        // The decoder stays allocated; startRecord restarts it if it is not working.
        if (mLMTPDecoder != null) mLMTPDecoder.stopWork();
    }

    /**
     * Because mMontiorCallback is cleared first, the final error and stateChanged calls only log
     * and reset mState to STATUS_INIT without notifying anyone.
     */
    public void release() {
        LogUtils.d(TAG, "bluetooth release...");

        if (mLMTPDecoder != null) mLMTPDecoder.release();

        mMontiorCallback = null;
        mLMTPDecoder = null;
        mLMTPDListener = null;

        if (mBluetoothOutputStream != null) {
            try {
                mBluetoothOutputStream.close();
            } catch (IOException e) {
                LogUtils.e(TAG, "bluetooth release, socket close error. reason:" + e.getMessage());
            }
        }
        mBluetoothOutputStream = null;

        mDevice = null;
        // Receiver and context are cleared together, so the next getInstance registers a new
        // receiver with the context it is given.
        if (mContext != null && mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
            mContext = null;
        }

        if (mBluetoothConnectThread != null) {
            // The connect thread exits after its current 500 ms sleep once run is false.
            mBluetoothConnectThread.setRun(false);

            mBluetoothConnectThread = null;
        }


        error(MontiorCallback.ERROR_NONE);
        stateChanged(MontiorCallback.STATUS_INIT);
    }

    /**
     * These three setters forward a command to the decoder and do nothing once release() has
     * nulled it.
     */
    public void setTocoReset(int interval) {
        if (mLMTPDecoder != null) mLMTPDecoder.sendTocoReset(interval);
    }

    public void setFM() {
        if (mLMTPDecoder != null) mLMTPDecoder.setFM();
    }

    public void setFhrVolume(int percent) {
        if (mLMTPDecoder != null) mLMTPDecoder.sendFhrVolue(percent);
    }

    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Set true only by startBluetoothReadThread and cleared by cancel() or by a read failure; it
     * both controls the read loop and blocks starting a second one.
     */
    private volatile boolean isReading = false;

    public boolean isReading() {
        return isReading;
    }

    /**
     * Service record UUID passed to createInsecureRfcommSocketToServiceRecord in bluetoothConnect.
     */
    public static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private void initLMTPD() {
        LogUtils.d(TAG, "init LMTPD");

        // The listener is attached before prepare and startWork so that no decoded data or command
        // arrives without a handler.
        mLMTPDListener = new LMTPDListener();
        mLMTPDecoder = new LMTPDecoder();
        mLMTPDecoder.setLMTPDecoderListener(mLMTPDListener);

        mLMTPDecoder.prepare();
        mLMTPDecoder.startWork();
    }

    private void initBase(Context context) {
        LogUtils.d(TAG, "init base");

        if (mReceiver == null) {
            mReceiver = new BluetoothReceiver();

            // Covers adapter on/off, bond changes, ACL connect and disconnect, and pairing
            // requests, all handled in BluetoothReceiver.onReceive.
            IntentFilter intentFilter = new IntentFilter();
            // 监听设备的配对状态
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            // 监听设备的连接状态
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            // 监听多次配对请求
            intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            context.registerReceiver(mReceiver, intentFilter);
        }

        mContext = context;
    }

    private void setDevice(BluetoothDevice device) {
        mDevice = device;
    }

    private BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * A single connect thread is reused: setting innerState and clearing isConnect makes its next
     * 500 ms cycle attempt a connect, for example after a disconnect with STATUS_DISCONNECT.
     */
    private void startBluetoothConnectThread(int innerState) {
        LogUtils.d(TAG, "bluetooth start connect thread.");

        if (mBluetoothConnectThread == null) {
            mBluetoothConnectThread = new BluetoothConnectThread();
            mBluetoothConnectThread.start();
        }

        // innerState is set before isConnect is cleared, so the loop sees the new state when it
        // sees the request.
        mBluetoothConnectThread.setInnerState(innerState);
        mBluetoothConnectThread.setConnect(false);
    }

    /**
     * Called from the connect thread after a successful connect; it recreates the decoder if
     * release() dropped it.
     */
    private void startBluetoothReadThread() {
        LogUtils.d(TAG, "bluetooth start data read thread.");

        if (mLMTPDecoder == null) initLMTPD();

        if (!isReading) {
            isReading = true;
            // A new read thread is started only when none exists or the last one has finished, so
            // two loops never read the same socket.
            if (mBluetoothReadThread == null || !mBluetoothReadThread.isAlive()) {
                mBluetoothReadThread = new BluetoothReadThread();
                mBluetoothReadThread.start();
            }
        }
    }


    /**
     * 蓝牙设备配对
     *
     * @return the device's bond state, or BluetoothDevice.ERROR while no device is set
     */
    private int bluetoothBond() {
        BluetoothDevice device = getDevice();
        if (device == null) return BluetoothDevice.ERROR;
        int bondState = device.getBondState();
        LogUtils.i(TAG, "bluetooth bonding... device: " + device.getName() + " state: " + bondState);
        // Only BOND_NONE triggers work: the PIN "0000" is set, bonding started and the pairing
        // prompt cancelled through reflection; any failure is printed and ignored.
        switch (bondState) {
            case BluetoothDevice.BOND_NONE: {
                try {
                    Method setPinMethod = device.getClass().getDeclaredMethod("setPin", byte[].class);
                    setPinMethod.invoke(device, "0000".getBytes());
                    Method createBondMethod = device.getClass().getMethod("createBond");
                    createBondMethod.invoke(device);
                    Method cancelPairingUserInputMethod = device.getClass().getMethod("cancelPairingUserInput");
                    cancelPairingUserInputMethod.invoke(device);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case BluetoothDevice.BOND_BONDING: {
                break;
            }
            case BluetoothDevice.BOND_BONDED: {
                break;
            }
            default: {

                break;
            }
        }
        LogUtils.d(TAG, "bluetooth bonding result. device: " + device.getName() + " state: " + bondState);
        // This is the state read before any pairing attempt, so callers see BOND_NONE even when
        // bonding has just been started.
        return bondState;

    }

    /**
     * 通过socket进行连接，此处会阻塞
     *
     * @return 0 on success, otherwise an error code (1-4)
     */
    private int bluetoothConnect() {
        BluetoothDevice device = getDevice();
        // Snapshot used in the connect catch block to decide whether an exception still counts as
        // a failure.
        int innerState = getState();
        LogUtils.i(TAG, "bluetooth connecting... device: " + device.getName());


        // Return codes: 1 socket creation failed or socket gone, 2 connect threw while not
        // connected, 3 not connected afterwards, 4 output stream unavailable.
        try {
            // A socket left by a failed or dropped connection is closed before it is replaced.
            if (mBluetoothSocket != null) mBluetoothSocket.close();
        } catch (IOException e) {
            mBluetoothSocket = null;
        }

        try {
            mBluetoothSocket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
            LogUtils.d(TAG, "bluetooth connecting, create socket for device: " + device.getName() + " is connected: " + mBluetoothSocket.isConnected());

        } catch (IOException e) {
            LogUtils.e(TAG, "bluetooth create socket error... device: " + device.getName() + " error:" + e.getMessage());
            return 1;
        }

        try {
            LogUtils.d(TAG, "bluetooth connecting device: " + device.getName());

            // Blocks until the link is up or fails; this runs on the connect thread, not the
            // caller's thread.
            mBluetoothSocket.connect();

        } catch (IOException e) {
            // The socket can be nulled concurrently by cancel() while connect() is blocked.
            if (mBluetoothSocket == null) {
                return 1;
            } else {

                // A connect exception is tolerated when the socket still reports connected or the
                // prior state was CONNECTED or READING; the check at the isConnected test below
                // then decides.
                if (!mBluetoothSocket.isConnected() && (innerState != MontiorCallback.STATUS_CONNECTED) && (innerState != MontiorCallback.STATUS_READING)) {
                    LogUtils.e(TAG, "bluetooth connect error... device: " + device.getName() + " error:" + e.getMessage());
                    return 2;
                }
            }
        }

        LogUtils.d(TAG, "bluetooth connect completed device: " + device.getName());

        // Even after a tolerated exception, a socket that is not connected yields 3 here.
        if (mBluetoothSocket != null && mBluetoothSocket.isConnected()) {
            LogUtils.i(TAG, "bluetooth connect success!");

            try {
                // Stored so LMTPDListener.sendCommand can write decoder commands to the device.
                mBluetoothOutputStream = mBluetoothSocket.getOutputStream();
            } catch (IOException e) {
                mBluetoothOutputStream = null;
                LogUtils.e(TAG, "bluetooth get output stream error... device: " + device.getName() + " error:" + e.getMessage());

                return 4;
            }
        } else {
            return 3;
        }

        // 0 makes the connect thread mark the link connected and start the read thread.
        return 0;
    }


//--------------------
// error & state
//--------------------

    private String getString(int value) {
        // One switch serves both kinds of code because error codes (0x00-0x06) and status codes
        // (100-140) never overlap; an unlisted value such as 7 gives "UNKNOWN 7".
        String message;
        switch (value) {
            case MontiorCallback.ERROR_NONE: {
                message = "ERROR_NONE";
                break;
            }
            case MontiorCallback.ERROR_UNKNOWN: {
                message = "ERROR_UNKNOWN";
                break;
            }
            case MontiorCallback.ERROR_INPUT_PARAM: {
                message = "ERROR_INPUT_PARAM";
                break;
            }
            case MontiorCallback.ERROR_BLUETOOTH_PAIR_ERROR: {
                message = "ERROR_BLUETOOTH_PAIR_ERROR";
                break;
            }
            case MontiorCallback.ERROR_BLUETOOTH_CONNECT_ERROR: {
                message = "ERROR_BLUETOOTH_CONNECT_ERROR";
                break;
            }
            case MontiorCallback.ERROR_BLUETOOTH_NOT_SUPPORTED: {
                message = "ERROR_BLUETOOTH_NOT_SUPPORTED";
                break;
            }
            case MontiorCallback.ERROR_BLUETOOTH_NOT_ENABLE: {
                message = "ERROR_BLUETOOTH_NOT_ENABLE";
                break;
            }
            case MontiorCallback.STATUS_INIT: {
                message = "STATUS_INIT";
                break;
            }
            case MontiorCallback.STATUS_PAIRING: {
                message = "STATUS_PAIRING";
                break;
            }
            case MontiorCallback.STATUS_PAIRED: {
                message = "STATUS_PAIRED";
                break;
            }
            case MontiorCallback.STATUS_CONNECTING: {
                message = "STATUS_CONNECTING";
                break;
            }
            case MontiorCallback.STATUS_CONNECTED: {
                message = "STATUS_CONNECTED";
                break;
            }
            case MontiorCallback.STATUS_DISCONNECT: {
                message = "STATUS_DISCONNECT";
                break;
            }
            case MontiorCallback.STATUS_READING: {
                message = "STATUS_READING";
                break;
            }

            default: {
                message = "UNKNOWN " + String.valueOf(value);
                break;
            }
        }

        return message;
    }

    /**
     * Always logged; forwarded only while a callback is set, so it is silent after release().
     */
    private void error(int error) {
        LogUtils.d(TAG, "error. " + getString(error));

        if (mMontiorCallback != null) mMontiorCallback.onError(error);
    }

    /**
     * Shared state written by connectDevice, the broadcast receiver and the connect thread; all
     * transitions go through stateChanged.
     */
    private int mState = MontiorCallback.STATUS_INIT;

    /**
     * The log shows the old and new state, so it is written before mState is overwritten; the
     * callback runs on whichever thread made the change.
     */
    private void stateChanged(int state) {
        LogUtils.d(TAG, "state changed. " + getString(mState) + " -> " + getString(state));

        mState = state;
        if (mMontiorCallback != null) mMontiorCallback.onStateChanged(mState);
    }

    private int getState() {
        return mState;
    }


//--------------------
// class
//--------------------

    class LMTPDListener implements LMTPDecoderListener {

        /**
         * Called once per decoded FhrData; each record goes to the callback, and to the buffer
         * only while recording.
         */
        @Override
        public void fhrDataChanged(FhrData fhrData) {


            // Packs flags into one byte: bits 0-1 fhrSignal, bit 2 afmFlag, bit 3 fmFlag, bit 4
            // tocoFlag; fhrSignal 2, afm 1, fm 0, toco 1 gives 2+4+0+16 = 22 (0x16).
            byte fhrStatus = (byte) ((fhrData.fhrSignal & 0x03) + ((fhrData.afmFlag << 2) & 0x04) + ((fhrData.fmFlag << 3) & 0x08) + ((fhrData.tocoFlag << 4) & 0x10));

            BabyMonitorRecord record = new BabyMonitorRecord();
            record.setUserId(AppGlobal.userId);
            // Both values come from the last startRecord and are null before any recording has
            // started.
            record.setStartTime(startRecordTime);
            record.setFileName(recordFileName);
            record.setRecordTime(DateUtils.getCurrentMillis());
            record.setCreateTime(DateUtils.getCurrentMillis());

            record.setHeartRate(fhrData.fhr1);
            record.setTocoWave(fhrData.toco);
            record.setAfmWave(fhrData.afm);

            record.setStatus1(fhrStatus);
            record.setStatus2(0x00);
            record.setBeatBd(0x00);

            record.setDevicePower(fhrData.devicePower);
            record.setFhrSignal(fhrData.fhrSignal);

            // Display path runs whether or not a recording is active.
            if (mMontiorCallback != null) mMontiorCallback.dispData(record);

            if (!isRecording) return;
            addFhrData(record);
        }

        @Override
        public void sendCommand(byte[] buffer) {
            // Commands are dropped while there is no output stream, which is before a connect
            // succeeds and after release(); write errors are only logged.
            if (mBluetoothOutputStream != null) {
                try {
                    mBluetoothOutputStream.write(buffer);
                    mBluetoothOutputStream.flush();
                } catch (IOException e) {
                    LogUtils.e(TAG, "bluetooth send command, socket close error. reason:" + e.getMessage());
                }
            }
        }
    }

   /**
    * Current batch of recorded records; created together with cacheList on the first addFhrData.
    */
   private List<BabyMonitorRecord> dataList;

    /**
     * Receives each full batch before it is saved; it is not cleared in this class, so a second
     * flush passes 1200 records to saveToLocal.
     */
    private List<BabyMonitorRecord> cacheList;

    private   final int MAX = 600;
    /**
     * When dataList already holds MAX records, they move to cacheList and are saved before the new
     * record is added; the 601st record starts a fresh batch of one.
     */
    private void addFhrData(BabyMonitorRecord data) {
        if (dataList == null) {
            dataList = new ArrayList<>();
            cacheList = new ArrayList<>();
        }
        if(dataList.size()>=MAX){
            cacheList.addAll(dataList);
            dataList.clear();
            Listener.saveToLocal(cacheList);
        }
        dataList.add(data);
    }


    /**
     * Error codes go to onError and status codes to onStateChanged; the two ranges are disjoint,
     * which getString relies on.
     */
    public interface MontiorCallback {
        // Error state
        int ERROR_NONE = 0x00;
        int ERROR_UNKNOWN = 0x01;
        int ERROR_INPUT_PARAM = 0x02;
        int ERROR_BLUETOOTH_PAIR_ERROR = 0x03;
        int ERROR_BLUETOOTH_CONNECT_ERROR = 0x04;
        int ERROR_BLUETOOTH_NOT_SUPPORTED = 0x05;
        int ERROR_BLUETOOTH_NOT_ENABLE = 0x06;

        int STATUS_INIT = 100;          // init the device
        int STATUS_PAIRING = 110;       // device pairing
        int STATUS_PAIRED = 115;        // device paired
        int STATUS_CONNECTING = 120;    // device connecting
        int STATUS_CONNECTED = 125;     // device connected
        int STATUS_DISCONNECT = 130;    // device disconnect
        int STATUS_READING = 140;       // device is reading

        void onError(int error);

        void onStateChanged(int state);

        /**
         * Receives every decoded record, recording or not.
         */
        void dispData(BabyMonitorRecord record);
    }

    private class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // innerState is read once on arrival, so every transition below compares against the
            // state before this broadcast was handled.
            String action = intent.getAction();
            int innerState = getState();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {              // bluetooth adapter 状态改变广播
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                LogUtils.d(TAG, "bluetooth broadcast... action:" + action + " state:" + state + " innerState:" + getString(innerState));

                switch (state) {
                    case BluetoothAdapter.STATE_TURNING_ON: {
                        break;
                    }
                    // The checks below use the innerState snapshot, not the STATUS_INIT just set,
                    // so the PAIRING and PAIRED transitions only follow if the state was already
                    // INIT or PAIRING.
                    case BluetoothAdapter.STATE_ON: {
                        stateChanged(MontiorCallback.STATUS_INIT);

                        // bluetoothBond returns BluetoothDevice.ERROR when no device is set, which
                        // matches no case and does nothing.
                        switch (bluetoothBond()) {
                            case BluetoothDevice.BOND_NONE:
                            case BluetoothDevice.BOND_BONDING: {
                                if (innerState == MontiorCallback.STATUS_INIT) {
                                    stateChanged(MontiorCallback.STATUS_PAIRING);
                                }
                                break;
                            }
                            case BluetoothDevice.BOND_BONDED: {
                                if (innerState == MontiorCallback.STATUS_INIT || innerState == MontiorCallback.STATUS_PAIRING) {
                                    stateChanged(MontiorCallback.STATUS_PAIRED);
                                    startBluetoothConnectThread(MontiorCallback.STATUS_PAIRED);
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case BluetoothAdapter.STATE_TURNING_OFF: {
                        break;
                    }
                    // release() unregisters this receiver and clears the callback, so the error
                    // below is only logged.
                    case BluetoothAdapter.STATE_OFF: {
                        cancel();
                        release();

                        error(MontiorCallback.ERROR_BLUETOOTH_NOT_ENABLE);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            } else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {        // 设备配对请求广播
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                LogUtils.d(TAG, "bluetooth broadcast... action:" + action +

                        " device:" + device.getName() +

                        " innerState:" + getString(innerState));

                // Repeats the reflective PIN and bond attempt for requests from any device while
                // INIT or PAIRING; once PAIRED, requests are ignored.
                switch (innerState) {
                    case MontiorCallback.STATUS_INIT: {
                        try {
                            Method setPinMethod = device.getClass().getDeclaredMethod("setPin", byte[].class);
                            setPinMethod.invoke(device, "0000".getBytes());
                            Method createBondMethod = device.getClass().getMethod("createBond");
                            createBondMethod.invoke(device);
                            Method cancelPairingUserInputMethod = device.getClass().getMethod("cancelPairingUserInput");
                            cancelPairingUserInputMethod.invoke(device);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case MontiorCallback.STATUS_PAIRING: {
                        try {
                            Method setPinMethod = device.getClass().getDeclaredMethod("setPin", byte[].class);
                            setPinMethod.invoke(device, "0000".getBytes());
                            Method createBondMethod = device.getClass().getMethod("createBond");
                            createBondMethod.invoke(device);
                            Method cancelPairingUserInputMethod = device.getClass().getMethod("cancelPairingUserInput");
                            cancelPairingUserInputMethod.invoke(device);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case MontiorCallback.STATUS_PAIRED: {

                        break;
                    }
                }
            } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {       // 设备配对状态改变广播
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int preState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                int curState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);

                LogUtils.d(TAG, "bluetooth broadcast... action:" + action +

                        " device:" + device.getName() +

                        " state:" + preState + " -> " + curState +

                        " innerState:" + getString(innerState));


                // Only events for the target device, compared by name, drive the state machine;
                // unnamed or other devices are logged and dropped.
                if (getDevice() != null && device.getName() != null && device.getName().equals(getDevice().getName())) {
                    switch (curState) {
                        // Falling back to BOND_NONE while PAIRING means the attempt failed, so
                        // pairing is tried again with the same PIN.
                        case BluetoothDevice.BOND_NONE: {
                            if (innerState == MontiorCallback.STATUS_PAIRING) {
                                try {
                                    Method setPinMethod = device.getClass().getDeclaredMethod("setPin", byte[].class);
                                    setPinMethod.invoke(device, "0000".getBytes());
                                    Method createBondMethod = device.getClass().getMethod("createBond");
                                    createBondMethod.invoke(device);
                                    Method cancelPairingUserInputMethod = device.getClass().getMethod("cancelPairingUserInput");
                                    cancelPairingUserInputMethod.invoke(device);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        }
                        case BluetoothDevice.BOND_BONDING: {
                            if (innerState == MontiorCallback.STATUS_INIT) stateChanged(MontiorCallback.STATUS_PAIRING);
                            break;
                        }
                        case BluetoothDevice.BOND_BONDED: {
                            // Bonding completing from INIT or PAIRING is the point where the
                            // connect thread takes over.
                            if (innerState == MontiorCallback.STATUS_INIT || innerState == MontiorCallback.STATUS_PAIRING) {
                                stateChanged(MontiorCallback.STATUS_PAIRED);
                                startBluetoothConnectThread(MontiorCallback.STATUS_PAIRED);
                            }
                            break;
                        }
                        // Any other value, such as the ERROR default when the extra is missing, is
                        // reported as ERROR_UNKNOWN.
                        default: {
                            error(MontiorCallback.ERROR_UNKNOWN);
                            break;
                        }
                    }
                } else {
                    // discard
                    LogUtils.w(TAG, "discard device. device:" + device.getName());
                }
            } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {          // 设备连接建立广播
                // Only logged; the connected state comes from the connect thread, not from this
                // broadcast.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                LogUtils.d(TAG, "bluetooth broadcast... action:" + action +

                        " device:" + device.getName() +

                        " innerState:" + getString(innerState));



            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {       // 设备连接断开广播
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                LogUtils.d(TAG, "bluetooth broadcast... action:" + action +

                        " device:" + device.getName() +

                        " innerState:" + getString(innerState));


                // A drop of the target link sets DISCONNECT and makes the connect thread retry
                // until bluetoothConnect returns 0.
                if (getDevice() != null && device.getName() != null && device.getName().equals(getDevice().getName())) {
                    stateChanged(MontiorCallback.STATUS_DISCONNECT);
                    startBluetoothConnectThread(MontiorCallback.STATUS_DISCONNECT);
                } else {
                    // discard
                    LogUtils.w(TAG, "discard device. device:" + device.getName());
                }
            }
        }
    }

    /**
     * Polling loop that performs blocking connects off the caller's thread; it runs until
     * setRun(false).
     */
    private class BluetoothConnectThread extends Thread {
        private volatile boolean run = true;
        /**
         * Starts true, so a newly started thread idles until startBluetoothConnectThread clears
         * it.
         */
        private volatile boolean isConnect = true;

        private int innerState = MontiorCallback.STATUS_INIT;

        public void setConnect(boolean connect) {
            isConnect = connect;
        }

        public void setInnerState(int state) {
            innerState = state;
        }

        public void setRun(boolean run) {
            this.run = run;
        }

        @Override
        public void run() {
            LogUtils.i(TAG, "bluetooth connect thread running... ");

            // Each 500 ms cycle tries to connect only while isConnect is false and innerState is
            // PAIRING, PAIRED or DISCONNECT; a failure leaves both unchanged, so it retries on the
            // next cycle.
            while (run) {
                if (!isConnect) {
                    if (innerState == MontiorCallback.STATUS_PAIRING || innerState == MontiorCallback.STATUS_PAIRED || innerState == MontiorCallback.STATUS_DISCONNECT) {
                        stateChanged(MontiorCallback.STATUS_CONNECTING);
                        if (bluetoothConnect() != 0) {
                            stateChanged(MontiorCallback.STATUS_DISCONNECT);
                        } else {
                            // Set before starting the read thread so later cycles stop trying to
                            // connect.
                            isConnect = true;
                            stateChanged(MontiorCallback.STATUS_CONNECTED);
                            startBluetoothReadThread();
                            // READING is reported right after the read thread is started, so
                            // observers see CONNECTING, CONNECTED and READING in that order.
                            stateChanged(MontiorCallback.STATUS_READING);
                        }
                    }
                }

                try {
                    // An interrupt is only logged; the loop ends solely through setRun(false).
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    LogUtils.e(TAG, "bluetooth connect sleep error. reason:" + e.getMessage());
                }
            }
        }
    }

    private class BluetoothReadThread extends Thread {
        private InputStream mIs = null;

        @Override
        public void run() {
            LogUtils.i(TAG, "bluetooth data read thread running...");
            try {
                // Uses whatever socket is current when the thread starts; failure clears isReading
                // so the loop body never runs.
                mIs = mBluetoothSocket.getInputStream();
            } catch (IOException e) {
                isReading = false;
            }

            // Each read returns at most 107 bytes, and only the first size bytes are passed to the
            // decoder.
            byte[] buffer = new byte[107];
            int size;
            while (isReading) {
                try {
                    size = mIs.read(buffer);
                    mLMTPDecoder.putData(buffer, 0, size);

                    try {
                        // Short pause between reads; the read call itself blocks until data
                        // arrives.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        LogUtils.e(TAG, "bluetooth read data sleep error. reason:" + e.getMessage());
                    }
                } catch (IOException e) {
                    // Any read error, including the one caused by cancel() closing the socket,
                    // ends the loop without changing mState.
                    isReading = false;
                }
            }
        }
    }
}
