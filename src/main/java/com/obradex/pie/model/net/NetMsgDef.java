/*
 * Protocol constants: sender process ids, message classes and reply status codes.
 */
package com.obradex.pie.model.net;

public class NetMsgDef {

    /**
     * Identifies which kind of endpoint sent a message, from server 0 to PC client 3.
     */
    public static class NetPid
    {
        public static final int PID_SERVER				=	0;
        public static final int PID_ANDROID_CLIENT 		=	1;//安卓
        public static final int PID_IOS_CLIENT			=	2;//IOS
        public static final int PID_PC_CLIENT		 	=	3;//PC
    }


    public static class NetMsgClass
    {
        public static final int MSG_CLASS_ACCOUNT         		= 	0;		//帐户类
    }

    //状态码定义
    public static final int STATUS_CODE_SUCCESS					=	0;
    /**
     * Nonzero codes are SMS-specific failures; zero is the shared success value.
     */
    public static final int SMS_STATUS_CODE_ERROR               =   1;
    public static final int SMS_STATUS_CODE_TIMEOUT             =   2;
    public static final int SMS_STATUS_CODE_REPHONE             =   3;
    public static final int SMS_STATUS_CODE_UNKNOWN             =   4;

}
