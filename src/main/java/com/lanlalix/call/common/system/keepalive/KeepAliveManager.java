package com.lanlalix.call.common.system.keepalive;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.lanlalix.call.common.system.keepalive.service.KeepAliveService;
import com.lanlalix.call.common.system.keepalive.utils.AlarmScheduler;
import com.lanlalix.call.common.system.keepalive.utils.Constants;

import org.apache.commons.lang3.StringUtils;

public class KeepAliveManager {

    /**
     * Starts the foreground keep-alive service, whose notification takes title and description
     * from opt (null or blank values take the Constants defaults), and arms the restart alarm.
     */
    public static void startKeepAlive(Context context, JSONObject opt) {
        String title = opt != null ? opt.getString("title") : null;
        String description = opt != null ? opt.getString("description") : null;
        Intent intent = new Intent(context, KeepAliveService.class)
                .putExtra(KeepAliveService.EXTRA_TITLE, StringUtils.isBlank(title) ? Constants.NOTIFICATION_TITLE : title)
                .putExtra(KeepAliveService.EXTRA_DESCRIPTION,
                        StringUtils.isBlank(description) ? Constants.NOTIFICATION_DESC : description);
        ContextCompat.startForegroundService(context, intent);
        AlarmScheduler.setRepeatingAlarm(context);
    }
}
