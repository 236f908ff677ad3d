/*
 * Runs a looper thread that dispatches data messages to one handler per message class. AllocMsg
 * builds a message with the class in arg1 and the body in obj, and SendMessage or SendMessageDealy
 * queues it. On the thread, handleMessage looks up arg1 in m_classHd and passes the body to
 * ProcMsg. SendMsg2UI and SendMsg2Target hand a message to the main-thread queue or another
 * HoMsgQue, and DestoryQue stops the looper.
 */
package com.obradex.pie.model.app.msg;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obradex.pie.utill.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 消息处理队列类
 * 处理来自各处消息的模块分发，数据和ui消息的分发！
 */
public class HoMsgQue extends Thread {
    /**
     * Assigned on the queue's own thread inside run(). Until start() has led there it is null, and
     * AllocMsg returns null while the send methods return false.
     */
    public Handler msgHandler = null;
    HoMsgQue  m_instance = null;
    private Map<Integer, HoMsgHandle> m_classHd = new HashMap<>();
    private final String TAG = "HoMsgQue";

    @Override
    public void run() {
        Looper.prepare();
        msgHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(null==msg){
                    LogUtils.e(TAG,"run(): input msg is null!");
                    return ;
                }
                if(null==m_classHd){
                    LogUtils.e(TAG,"run(): input m_classHd is null!");
                    return ;
                }

                // For example AllocMsg(MSG_CLASS_HEALTH_DEVICE, 1, body) gives arg1 = 8, which
                // finds HealthDeviceMsgHd once Init has run. obj must then be a HoMsgBody for the
                // cast below, and the handler's boolean result is not used.
                HoMsgHandle msgHd = m_classHd.get(msg.arg1);
                if(null==msgHd){
                    LogUtils.e(TAG,"run(): not support this msg class! msgClass = "+msg.arg1);
                    return ;
                }
                //处理消息
                msgHd.ProcMsg((HoMsgBody) msg.obj);
                msg.obj = null;
            }
        };
        if(msgHandler == null){
            LogUtils.e(TAG,"run(): get msgHandler failed!" );
            return;
        }
        // Blocks here, processing messages until DestoryQue quits the looper.
        Looper.loop();
    }

    public  boolean SetInstance(HoMsgQue instance){
        if(instance==null) return false;
        m_instance = instance;
        return  true;
    }

    public HoMsgQue GetInstance(){
        return m_instance;
    }

    public Handler GetMsgHander(){ return msgHandler;   }

    //注册消息处理
    public boolean RegisterMsgClassHandler(int msgClass,HoMsgHandle msgHD){
        if(null==msgHD){
            LogUtils.e(TAG,"RegisterMsgClassHandler: input handle is null!");
            return  false;
        }
        if(null==m_classHd){
            LogUtils.e(TAG,"RegisterMsgClassHandler: m_classHd is null!");
            return false;
        }
        // Registering the same object twice succeeds without change. A different object for a
        // class that is already taken returns false, and the first handler stays.
        if(m_classHd.containsKey(msgClass)){
            if(m_classHd.get(msgClass)==msgHD){
                LogUtils.i(TAG,"RegisterMsgClassHandler: the handle is aleady registed!");
                return true;
            } else{
                LogUtils.e(TAG,"RegisterMsgClassHandler: the handle is aleady registed! and the handle is not equal!");
                return false;
            }
        }
        m_classHd.put(msgClass,msgHD);
        return true;
    }

    //消息发送
    /*
    申请一个标准数据消息
     */
    public Message  AllocMsg(int msgClass, int msgId, HoMsgBody body){
        if(null==msgHandler){
            return  null;
        }
        // what and arg2 both carry msgId, while arg1 carries the msgClass used for dispatch.
        return msgHandler.obtainMessage(msgId,msgClass,msgId,body);
    }
    /*
    发送申请好的消息到消息队列
     */
    public boolean  SendMessage(Message msg){
        if (null==msgHandler)   return  false;
        if(null==msg)   return  false;
        return  msgHandler.sendMessage(msg);
    }

    /*
   发送申请好的消息到消息队列,延迟执行
    */
    public boolean  SendMessageDealy(Message msg,long delay){
        if (null==msgHandler)   return  false;
        if(null==msg)   return  false;
        return  msgHandler.sendMessageDelayed(msg,delay);
    }
    /*
    直接发送消息给UI
     */
    public  boolean SendMsg2UI(Message msg){
        if(msg==null)   return false;
        HoUiMsgQue uiMsgQue = HoUiMsgQue.GetInstance();
        if(null==uiMsgQue) return  false;

        Handler uiHandler = uiMsgQue.GetUiMsgHander();
        if(null==uiHandler) return false;
        // The message then runs on the main thread in HoUiMsgQue's handler, which dispatches by
        // arg1 through its own map.
        msg.setTarget(uiHandler);
        return  uiHandler.sendMessage(msg);
    }

    public boolean SendMsg2Target(Message msg,HoMsgQue target){
        if(target==null||msg==null)   return false;
        Handler targetHandler = target.GetMsgHander();
        if(null==targetHandler) return false;
        msg.setTarget(targetHandler);
        return  targetHandler.sendMessage(msg);
    }

    //Que销毁
    public void DestoryQue(){
        //注销处理函数
        if(null!=m_classHd){
            for ( HoMsgHandle msgHd:m_classHd.values()) {
                msgHd = null;
            }
            // Once this is null, RegisterMsgClassHandler returns false, and handleMessage drops
            // any message that is still delivered.
            m_classHd = null;
        }

        //退出本线程的消息队列
        if(null!=msgHandler){
            // quitSafely lets messages that are already due finish but drops delayed ones.
            msgHandler.getLooper().quitSafely();
        }
        msgHandler = null;
        m_instance = null;
    }

}
