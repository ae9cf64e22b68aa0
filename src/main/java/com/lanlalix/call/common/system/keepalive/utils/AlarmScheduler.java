/*
 * Schedules one wake-up broadcast to AlarmReceiver a fixed delay from now, but only when the app
 * is exempt from battery optimization; otherwise it schedules nothing.
 */
package com.lanlalix.call.common.system.keepalive.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.AlarmManagerCompat;

import com.lanlalix.call.common.system.keepalive.receiver.AlarmReceiver;

public class AlarmScheduler {

    /**
     * Public entry point that only delegates to setExactAlarm, so each call arms a single alarm.
     */
    public static void setRepeatingAlarm(Context context) {
        setExactAlarm(context);
    }

    private static void setExactAlarm(Context context) {
        // 检查是否已经忽略电池优化
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (!pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
            // 如果未忽略电池优化，则不调度 Alarm
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and FLAG_UPDATE_CURRENT make every call reuse the same PendingIntent, so
        // AlarmManager replaces the pending alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // This uses the elapsed-realtime clock to match ELAPSED_REALTIME_WAKEUP below, so time
        // spent asleep counts. With ALARM_INTERVAL at 2000 ms, the alarm fires two seconds after
        // this call.
        long triggerAtMillis = SystemClock.elapsedRealtime() + Constants.ALARM_INTERVAL;

        // 使用 AlarmManagerCompat.setExactAndAllowWhileIdle 方法
        AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, pendingIntent);
    }
}
