/*
 * Formats epoch milliseconds as local date-time text, with or without seconds. It parses the full
 * form back into milliseconds and turns a duration into hours-and-minutes text.
 */
package cn.sytarex.support;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间与字符串的转换。服务器和本地都使用 yyyy-MM-dd HH:mm:ss
 */
public class DateUtil {

    private static final String FORMAT_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String FORMAT_DATE_TIME_SHORT = "yyyy-MM-dd HH:mm";

    public static String convertMillsToDataTime(long millis) {
        return convertMillsToDataTime(millis, false);
    }

    /** withoutSeconds 为 true 时不显示秒 */
    public static String convertMillsToDataTime(long millis, boolean withoutSeconds) {
        String format = withoutSeconds ? FORMAT_DATE_TIME_SHORT : FORMAT_DATE_TIME;
        // A new SimpleDateFormat is created per call because instances are not thread-safe; it
        // uses the default time zone and locale.
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(millis));
    }

    /** 解析 yyyy-MM-dd HH:mm:ss，无法解析时返回 0 */
    public static long convertDateTimeToMills(String dateTime) {
        try {
            // Any failure returns 0, including null input or text without the seconds part.
            return new SimpleDateFormat(FORMAT_DATE_TIME, Locale.getDefault()).parse(dateTime).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /** 将毫秒时长转换为小时分钟文本 */
    public static String getDisplayDuration(long timelong, String hour, String minute) {
        // hour and minute are unit labels appended after each number, giving "1" + hour + "30" +
        // minute for 90 minutes.
        StringBuilder time = new StringBuilder();
        // Whole minutes, rounded down. 5,400,000 ms gives 90 minutes, shown as 1 hour 30 minutes.
        // 3,600,000 ms gives 1 hour with no minutes part. 59,999 ms gives 0 minutes.
        long duration = (timelong / 1000) / 60;
        if (duration >= 60) {
            long h = duration / 60;
            long m = duration % 60;
            time.append(h).append(hour);
            if (m != 0) {
                time.append(m).append(minute);
            }
        } else {
            // Under an hour, only minutes are shown, so a duration of 0 gives "0" followed by
            // minute.
            time.append(duration).append(minute);
        }
        return time.toString();
    }
}
