/*
 * Text helpers: one renders a Throwable's full stack trace as a String, and the other formats a
 * Date, or the current time, with a caller-given pattern.
 */
package com.lanlalix.call.utils;

import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {

    /**
     * 获取异常堆栈信息
     */
    public static String getStackTrace(Throwable e) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        return writer.toString();
    }


    public static String formatTime(Date date, String dateFormat) {
        String dateStr;
        // On API 26 and above this uses java.time in the system zone; below that it uses
        // SimpleDateFormat with the default locale. The pattern must mean the same thing to both
        // formatter APIs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocalDateTime localDateTime = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormat);
            dateStr = localDateTime.format(formatter);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
            dateStr = sdf.format(date);
        }

        return dateStr;
    }

    public static String formatTime(String dateFormat) {
        return formatTime(new Date(), dateFormat);
    }
}
