/*
 * Opens an RFCOMM client connection to a remote Bluetooth device, chosen by address, for the
 * service UUID given at construction. StartConnect builds the socket and starts a ConnectThread.
 * That thread connects in the background and then passes the same socket to the caller's
 * ClientConnectHandle again and again while the link holds. StopConnect clears the shared volatile
 * m_isConnect flag and closes the socket, which ends that loop; it expects StartConnect to have
 * created the socket first.
 */
package com.obradex.pie.model.device.blueTooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.obradex.pie.utill.LogUtils;

import java.io.IOException;
import java.util.UUID;

public class BTConnectClient {
    private String m_uuid = null;
    private BluetoothSocket m_socket = null;
    private BluetoothDevice m_device = null;
    private BluetoothAdapter m_bluetooth = null;
    /**
     * Written by the connect thread and read by StopConnect on the caller's thread, so it is
     * volatile.
     */
    private volatile boolean m_isConnect = false;
    private ClientConnectHandle m_connectHd = null;
    private ConnectThread m_connectThread = null;

    public BTConnectClient(String uuid) {
        if (uuid == null) {
            LogUtils.e("BTConnectClient","input uuid = null !");
        }

        m_uuid = uuid;
        m_bluetooth = BluetoothAdapter.getDefaultAdapter();
    }

    public boolean StartConnect(String peerAddr, ClientConnectHandle connectHd) {
        if (m_bluetooth == null) {
            LogUtils.e("BTConnectClient","m_bluetooth is null !");
            return false;
        }

        m_device = m_bluetooth.getRemoteDevice(peerAddr);
        if (m_device == null) {
            LogUtils.e("BTConnectClient","get peer device falied ! peerAddr = " + peerAddr );
            return false;
        }

        try {
            m_socket = m_device.createRfcommSocketToServiceRecord(UUID.fromString(m_uuid));
        } catch (IOException e) {
            LogUtils.e("BTConnectClient","create socket falied ! m_uuid = " + m_uuid);
            return  false;
        }

        m_connectHd = connectHd;

        //连接蓝牙
        m_connectThread = new ConnectThread();
        if (m_connectThread == null) {
            LogUtils.e("BTConnectClient","create ConnectThread falied ! " );
            return false;
        }else{
            // True here means only that the thread started, not that the link is up; a failed
            // connect is never reported to connectHd.
            m_connectThread.start();
            return true;
        }
    }

    public boolean StopConnect() {
        // Clearing the flag stops the loop after the current ConnectSocketProc call returns, and
        // closing the socket also makes isConnected() false.
        m_isConnect = false;
        m_connectThread = null;
        try {
            m_socket.close();
        } catch (IOException e) {
            LogUtils.e("BTConnectClient","input uuid = null !");
            return false;
        }
        m_connectThread = null;
        return true;
    }

    private class ConnectThread extends Thread {


        @Override
        public void run() {
            // 在尝试连接前始终关闭发现设备
            m_bluetooth.cancelDiscovery();
            // 连接设备
            try {
                // connect() blocks until the link is up or fails. On failure the thread ends
                // without calling the handle, and m_isConnect stays false.
                m_socket.connect();
            } catch (IOException connectException) {
                // 无法连接, 关闭 socket 后到此为止
                try {
                    m_socket.close();
                } catch (IOException closeException) { }
                return;
            }

            m_isConnect = true;
            // ConnectSocketProc is called repeatedly on the same socket until StopConnect clears
            // m_isConnect or closes the socket (a stop during connect is then not lost).
            while (m_isConnect && m_socket.isConnected()){
                if (m_connectHd != null)
                {
                    // There is no pause between calls, so the loop runs as fast as
                    // ConnectSocketProc returns.
                    m_connectHd.ConnectSocketProc(m_socket);
                }
            }
        }

        /**
         * Closing the socket makes a blocked connect or read on it throw IOException, which is how
         * a pending connect can be broken off.
         */
        public void cancel() {
            try {
                m_socket.close();
            } catch (IOException e) {}
        }
    }

}
