package com.obradex.pie.model.device.blueTooth;

import android.bluetooth.BluetoothSocket;

/**
 *
 * 客户端连接提示接口
 *
 */
public interface ClientConnectHandle {

    /**
     * 链接Socket方式回调
     *
     * @param cliSocket 客户端Socket
     */
    void ConnectSocketProc(BluetoothSocket cliSocket);
}
