/*
 * Holds the app-wide context, a data-server flag and the two message queues, all reached through a
 * lazily built singleton. Building it starts a HoMsgQue worker thread for data messages and
 * fetches the main-thread HoUiMsgQue. Init then registers the health-device handler on the data
 * queue. The app context must be set before any health-device connect message is processed,
 * because that handler reads it from here.
 */
package com.obradex.pie.model.app;

import android.content.Context;

import com.obradex.pie.model.app.healthDevice.HealthDeviceMsgHd;
import com.obradex.pie.model.app.msg.HoMsgClass;
import com.obradex.pie.model.app.msg.HoMsgQue;
import com.obradex.pie.model.app.msg.HoUiMsgQue;
import com.obradex.pie.utill.LogUtils;

/**
 * 数据管理器
 * 管理全局变量和消息队列
 */
public class HoManager {
    /**
     * Built by the first GetInstance call and returned by every later one.
     */
    static HoManager m_intance = null;
    private HoMsgQue appMsgQue = null;
    private HoUiMsgQue uiMsgQue = null;
    private final String TAG = "HoManager";
    private Context m_appContext = null;

    // 判断标识位，指定机器当前接收或者处理数据的角色
    private boolean isDataServer = false;

    HoManager(){
        //创建data消息队列线程
        appMsgQue = new HoMsgQue();
        if(null==appMsgQue){
            LogUtils.e(TAG, "Get appMsgQue Failed!");
            return ;
        }
        appMsgQue.SetInstance(appMsgQue);
        // The thread's handler is only created once run() has executed, so a send made right after
        // construction can find no handler yet.
        appMsgQue.start();

        //设置ui消息队列
        uiMsgQue = HoUiMsgQue.GetInstance();
        if(null==uiMsgQue){
            LogUtils.e(TAG, "Get uiMsgQue Failed!");
            return ;
        }
        uiMsgQue.SetInstance(uiMsgQue);
    }
    //获取单例
    static public HoManager GetInstance(){
        if(null == m_intance){
            m_intance = new HoManager();
        }
        return m_intance;
    }

    //模块初始化
    public void Init(){
        // A second call registers a new HealthDeviceMsgHd object, which the queue refuses because
        // the class is taken, so the first handler stays.
        MsgHandleRegist();
    }

    //dataQue消息处理注册
    private void   MsgHandleRegist() {
        // 注册健康设备消息处理对象
        appMsgQue.RegisterMsgClassHandler(HoMsgClass.MSG_CLASS_HEALTH_DEVICE, new HealthDeviceMsgHd());
    }

    //设置程序上下文，方便获取上下文资源
    public void  SetAppContext(Context context){
        m_appContext = context;
    }
    public Context GetAppContext() { return m_appContext;}
    public HoMsgQue GetAppMsgQue(){return appMsgQue;}
    public HoUiMsgQue GetUiMsgQue(){return uiMsgQue;}
    public boolean isDataServer() {
        return isDataServer;
    }
    public void setDataServer(boolean dataServer) {
        isDataServer = dataServer;
    }
    public enum TYPE{
        googlenet,mobilenet,squeezenet
    }

}
