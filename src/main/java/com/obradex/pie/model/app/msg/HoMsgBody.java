/*
 * Base type for every queue message body; handlers read msgClass and msgId from it, and tag starts
 * out null.
 */
package com.obradex.pie.model.app.msg;

import android.os.Handler;

/**
 * 消息体，处理消息
 */
public class HoMsgBody {
    public int    msgClass;   //消息类别
    public int    msgId ;     //消息ID
    public String tag;        //消息标签
    public Handler sendHD;     // 发送消息的handler
    public Handler recvHD;      //接收消息的hebdler

    //构造函数
    public HoMsgBody(){
        msgClass = 0;
        msgId =0;
        sendHD = null;
        recvHD = null;
    }
}
