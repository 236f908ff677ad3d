/*
 * Message id numbers for the account protocol class, grouped as request and response pairs.
 */
package com.obradex.pie.model.net;

public class NetMsgId {

    //用户帐号类协议ID
    public static class ClassAccount
    {
        //日志上报
        public static final int	MSG_ID_REPORT_USER_LOG					=	0;
        /**
         * In every pair here a response id is its request id plus one, for example 27 and 28 for
         * the token.
         */
        public static final int	MSG_ID_REPORT_USER_LOG_RSP				=	1;

        //检查apk版本
        public static final int MSG_ID_UPDATE_APK_VER_REQ				= 		0;
        /**
         * Reuses 0 and 1 from the log report pair, so an id alone does not tell these two apart.
         */
        public static final int MSG_ID_UPDATE_APK_VER_RSP				= 		1;

        //获取用户胎心监护报告
        public static final int MSG_ID_GET_USER_FETAL_MONITOR_REPORT_REQ                  =      16;

        //token超时通知
        public static final int MSG_ID_TOKEN_TIMEOUT_IND  = 22;

        //获取token
        public static final int MSG_ID_GET_TOKEN_REQ                 =      27;
        public static final int MSG_ID_GET_TOKEN_RSP                 =      28;

        //上报用户胎心监护数据
        public static final int MSG_ID_REPORT_USER_FETAL_MONITOR_REQ	  =	      12;
        public static final int MSG_ID_REPORT_USER_FETAL_MONITOR_RSP  =	      13;

        //获取用户日志上传开关
        public static final int MSG_ID_GET_USER_LOG_UPLOAD_SWITCH_REQ   =  48;
        public static final int MSG_ID_GET_USER_LOG_UPLOAD_SWITCH_RSP   =  49;

        //获取胎心监护评分
        public static final int MSG_ID_GET_FETAL_MONITOR_SCORE_REQ       =  32;
        public static final int MSG_ID_GET_FETAL_MONITOR_SCORE_RSP       =  33;

        //用户绑定微信公众号
        public static final int MSG_ID_USER_BAND_WECHAT_REQ              =  50;
        /**
         * Ids are listed out of numeric order; check the whole class before picking a new number.
         */
        public static final int MSG_ID_USER_BAND_WECHAT_RSP              =  51;

    }

}
