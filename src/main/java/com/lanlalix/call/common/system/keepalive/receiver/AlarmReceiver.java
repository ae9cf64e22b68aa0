package com.lanlalix.call.common.system.keepalive.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.lanlalix.call.common.system.keepalive.service.KeepAliveService;
import com.lanlalix.call.common.system.keepalive.utils.AlarmScheduler;

/**
 * Starts the keep-alive service again when the alarm fires, and arms the next alarm. A running
 * service keeps its notification; one that was gone starts with the defaults.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, new Intent(context, KeepAliveService.class));
        AlarmScheduler.setRepeatingAlarm(context);
    }
}
