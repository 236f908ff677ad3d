/*
 * Message class numbers that key the handler maps of HoMsgQue and HoUiMsgQue, carried in
 * Message.arg1. Business classes use 1 to 8 and UI classes start at 1000. HoManager registers a
 * handler only for MSG_CLASS_HEALTH_DEVICE.
 */
package com.obradex.pie.model.app.msg;

/**
 * 消息类别定义
 */
public class HoMsgClass {
    /*
     业务层消息类别
     */
    public static final int    MSG_CLASS_APP_DB    = 1;   //数据库业务
    public static final int    MSG_CLASS_APP_DEV    = 2;   //具体设备业务
    public static final int    MSG_CLASS_APP_RECORD    = 3;   //记录操作业务
    public static final int    MSG_CLASS_APP_ACCOUNT    = 4;   //账号业务
    public static final int    MSG_CLASS_APP_RECOMMEND    = 5;   //档位推荐业务
    public static final int MSG_CLASS_USER = 6;
    public static final int MSG_CLASS_HEALTH = 7;
    /**
     * Key under which HoManager.Init registers HealthDeviceMsgHd.
     */
    public static final int MSG_CLASS_HEALTH_DEVICE = 8;


 /*
 界面层消息类别
 */
    //界面层
    public static final int    MSG_CLASS_UI_DB    = 1000;   //数据库界面消息
    public  static final int    MSG_CLASS_UI_DEV    = 1001;   //设备界面消息
    public static final int    MSG_CLASS_UI_RECORD    = 1002;   //使用记录界面消息
    public static final int    MSG_CLASS_UI_ACCOUNT    = 1003;   //用户界面消息
    public static final int    MSG_CLASS_UI_GUIDE    = 1004;   //引导界面消息
}
