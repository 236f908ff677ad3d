/*
 * Callback each queue invokes, on its own thread, with the body of a message of the registered
 * class.
 */
package com.obradex.pie.model.app.msg;

/**
 * 消息处理类接口.各类消息处理类必须继承这个接口，作为回调函数
 */
public interface HoMsgHandle {
     boolean  ProcMsg(HoMsgBody msg);
}
