package com.renvivex.swstclient.module.base.util;

import com.renvivex.swstclient.module.base.R;

import app.AppContext;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间处理工具
 */
public class TimeUtils {
    public static final String TIME_LONG_TYPE = "time_long_type";
    public static final String TIME_SHORT_TYPE = "time_short_type";

    /**
     * SimpleDateFormat is not thread-safe. formatDate is synchronized and reapplies its pattern on
     * each call. The default locale is taken when the class loads.
     */
    private static volatile SimpleDateFormat formatter = new SimpleDateFormat();

    private TimeUtils() {
    }

    /**
     * 不足两位时在前面补0
     *
     * @param time 时间
     * @return 时间
     */
    public static String padZero(long time) {
        if (time >= 10) {
            return Long.toString(time);
        }
        // Any value below 10, negatives included, gets a leading "0".
        return "0" + time;
    }

    /**
     * 获取格式化的时长
     *
     * @param duration 时间
     * @param type 类型
     * @return 时间
     */
    public static String formatDuration(long duration, String type) {
        // Duration is in milliseconds and hours wrap at 24. Example: 90,061,000 ms (25h 1m 1s) in
        // long form is "01:01:01".
        long second = (duration / 1000) % 60;
        long minute = ((duration / 1000) / 60) % 60;
        long hour = ((duration / 1000) / 60 / 60) % 24;
        // A null type throws NullPointerException. Any value other than TIME_LONG_TYPE uses the
        // short form.
        if (type.equals(TIME_LONG_TYPE)) {
            // 格式如： 00:00:00
            return padZero(hour) + ":" + padZero(minute) + ":" + padZero(second);
        } else {
            // 格式如： 0:00
            if (hour > 0) {
                // Minutes and seconds are padded here. Example: 3,725,000 ms gives "1:02:05".
                return hour + ":" + padZero(minute) + ":" + padZero(second);
            } else {
                return minute + ":" + padZero(second);
            }
        }
    }

    /**
     * 判断给定的时间是否是今天
     *
     * @param date 传入时间
     * @return 带回结果
     */
    public static boolean isToday(Date date) {
        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTime(new Date(System.currentTimeMillis()));

        Calendar pre = Calendar.getInstance();
        pre.setTime(date);
        return pre.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR)
                && pre.get(Calendar.DAY_OF_YEAR) - nowCalendar.get(Calendar.DAY_OF_YEAR) == 0;

    }

    /**
     * 判断给定时间是否是昨天
     *
     * @param date 传入的时间
     * @return 带回结果
     */
    public static boolean isYesterday(Date date) {
        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTime(new Date(System.currentTimeMillis()));
        // The day before today, so Dec 31 seen on Jan 1 counts as yesterday.
        nowCalendar.add(Calendar.DAY_OF_YEAR, -1);

        Calendar pre = Calendar.getInstance();
        pre.setTime(date);

        return pre.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR)
                && pre.get(Calendar.DAY_OF_YEAR) - nowCalendar.get(Calendar.DAY_OF_YEAR) == 0;
    }

    /**
     * 获取月份和日期
     *
     * @param date long类型时间戳
     * @return 返回结果
     */
    public static long getMonthDayAsLong(long date) {
        // Assumes the MMdd format yields digits only. Example: "0315" parses to 315. Any other
        // character throws NumberFormatException.
        return Long.parseLong(formatMonthDay(date));
    }

    /**
     * 获取时间戳对应的时间
     * 如果是当天，返回今天，昨天返回昨天，其它返回格式化后的日期
     *
     * @param timeMillis long类型的时间戳
     * @return 返回结果
     */
    public static String getRelativeDay(long timeMillis) {
        Date date = new Date(timeMillis);
        if (isToday(date)) { // 当天
            return AppContext.getInstance().getContext().getString(R.string.document_today);
        } else if (isYesterday(date)) { // 昨天
            return AppContext.getInstance().getContext().getString(R.string.document_yesterday);
        } else { // 具体时间
            return formatFullDate(timeMillis);
        }
    }

    /**
     * 按时间格式格式化时间
     *
     * @param timeMillis long类型的时间
     * @param timeFormat 时间戳的格式
     * @return 带回格式化后的时间
     */
    public static synchronized String formatDate(long timeMillis, String timeFormat) {
        formatter.applyPattern(timeFormat);
        return formatter.format(new Date(timeMillis));
    }

    /**
     * 返回格式化后月和日
     *
     * @param timeMillis long类型的时间
     * @return 带回格式化后的时间
     */
    public static String formatMonthDay(long timeMillis) {
        return formatDate(timeMillis, AppContext.getInstance().getContext().getString(R.string.date_format_MMdd));
    }

    /**
     * 按指定格式输出正确的时间
     *
     * @param timeMillis long类型的时间
     * @return 带回格式化后的时间
     */
    public static String formatFullDate(long timeMillis) {
        return formatDate(timeMillis, AppContext.getInstance().getContext().getString(R.string.date_format));
    }
}
