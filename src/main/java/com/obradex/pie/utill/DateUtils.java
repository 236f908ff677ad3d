/*
 * Static time helpers: current time, formatting a millisecond timestamp, turning seconds into
 * minutes and seconds, and computing the start of a query range for the IRecordOperator range
 * types.
 */
package com.obradex.pie.utill;

import com.obradex.pie.model.business.IRecordOperator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具
 */
public class DateUtils {

    public static final String YMD_HMS_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * 当前时间戳（毫秒）
     */
    public static long getCurrentMillis() {
        return System.currentTimeMillis();
    }

    /**
     * 按指定格式格式化时间戳（毫秒），使用本地时区
     */
    public static String formateTimeStamp(long timeStamp, String format) {
        // A new SimpleDateFormat is built per call, so callers on different threads share no
        // formatter state.
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(timeStamp));
    }

    /**
     * 秒数转为 mm:ss，超过一小时分钟数继续累加，如 3725 秒为 62:05
     */
    public static String secToMS(int seconds) {
        return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * 查询起点：今日零点；近一周为7天前的零点；近一月为一个月前的零点
     *
     * @param type IRecordOperator.TYPEZONE_*，其他值按今日处理
     */
    public static long getSpecifiedTimeStamp(int type) {
        // Midnight is taken in the default time zone; for TYPEZONE_MONTH on 31 March the result is
        // midnight of 28 or 29 February, because Calendar clamps the day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (type == IRecordOperator.TYPEZONE_WEEK) {
            calendar.add(Calendar.DAY_OF_MONTH, -7);
        } else if (type == IRecordOperator.TYPEZONE_MONTH) {
            calendar.add(Calendar.MONTH, -1);
        }
        return calendar.getTimeInMillis();
    }
}
