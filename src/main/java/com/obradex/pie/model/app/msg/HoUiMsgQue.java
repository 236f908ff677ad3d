/*
 * Main-thread counterpart to HoMsgQue: a lazily created singleton whose Handler is bound to the
 * main looper in the constructor, so it can send at once without starting a thread. Like HoMsgQue,
 * it dispatches by arg1 to handlers registered per class, and HoMsgQue.SendMsg2UI delivers
 * data-queue messages to it.
 */
package com.obradex.pie.model.app.msg;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * 消息处理队列类
 * 处理来自各处消息的模块分发，数据和ui消息的分发！
 */
public class HoUiMsgQue {
    public Handler msgHandler = null;
    /**
     * Static, unlike HoMsgQue's field, so GetInstance and SetInstance share one instance across
     * the app.
     */
    static HoUiMsgQue m_instance = null;
    private Map<Integer, HoMsgHandle> m_classHd = new HashMap<>();
    private final String TAG = "HoUiMsgQue";
    HoUiMsgQue(){
        msgHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                if(null==msg)   return;
                if(null==m_classHd)    return;

                HoMsgHandle handle = m_classHd.get(msg.arg1);
                if(null==handle)    return;

                handle.ProcMsg((HoMsgBody) msg.obj);
                msg.obj = null;
            }
        };
        if(null==msgHandler)    return;
    }

    public  boolean SetInstance(HoUiMsgQue ins){
        if(ins==null)   return  false;
        m_instance = ins;
        return  true;
    }

    static public HoUiMsgQue GetInstance(){
            if(null==m_instance){
                m_instance = new HoUiMsgQue();
            }
            return  m_instance;
    }
    public Handler GetUiMsgHander(){return  msgHandler;}
    /**
     * Same duplicate rules as HoMsgQue, without logging: the same object returns true, and another
     * object for a taken class returns false.
     */
    public  boolean RegisterMsgClassHandler(int msgClass,HoMsgHandle msgHD){
        if(null==msgHD) {
            return false;
        }
        if(null==m_classHd){
            return false;
        }
        if(m_classHd.containsKey(msgClass)){
            if(m_classHd.get(msgClass) == msgHD){
                return  true;
            } else {
                return false;
            }
        }
        m_classHd.put(msgClass,msgHD);
        return true;
    }

    public Message  AllocMsg(int msgClass, int msgId, HoMsgBody body){
        if(null==msgHandler)    return  null;
        return msgHandler.obtainMessage(msgId,msgClass,msgId,body);
    }

    public boolean SendMsg2Target(Message msg,HoMsgQue target){
        if(msg==null||target==null)   return false;
        Handler targetHandler = target.GetMsgHander();
        if(null==targetHandler) return false;
        msg.setTarget(targetHandler);
        return  targetHandler.sendMessage(msg);
    }
    //发送申请好的消息到消息队列
    public boolean  SendMsg(Message msg){
        // Needs a live handler: after DestoryQue has set msgHandler to null, this call throws
        // NullPointerException.
        return  msgHandler.sendMessage(msg);
    }

    //发送延时消息
    public boolean  SendMsgDelay(Message msg,long delay){   return  msgHandler.sendMessageDelayed(msg,delay);   }

    public void DestoryQue(){
        if(null!=m_classHd){
            for ( HoMsgHandle msgHd: m_classHd.values()) {
                msgHd = null;
            }
            m_classHd = null;
        }

        // Only the reference is dropped here, and the main looper keeps running. Because
        // m_instance is cleared too, a later GetInstance builds a fresh queue with an empty map.
        msgHandler = null;
        m_instance = null;
    }

}
