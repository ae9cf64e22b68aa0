/*
 * Shared constants for the keep-alive code: the alarm delay, foreground-service flags,
 * screen-state action suffixes, and the notification text and id.
 */
package com.lanlalix.call.common.system.keepalive.utils;

public class Constants {
    /**
     * Milliseconds that AlarmScheduler adds to SystemClock.elapsedRealtime() to set the alarm's
     * trigger time.
     */
    public static final long ALARM_INTERVAL = 2000;
    public static final Boolean FOREGROUND_SERVICE_START_STICKY = false;
    /**
     * Copies FOREGROUND_SERVICE_START_STICKY, so both flags always hold the same value.
     */
    public static final Boolean ROGUE_MODE = FOREGROUND_SERVICE_START_STICKY;
    public static final String SCREEN_STATE_ACTION_ON = "_ACTION_SCREEN_ON";
    public static final String SCREEN_STATE_ACTION_OFF = "_ACTION_SCREEN_OFF";
    public static final String NOTIFICATION_TITLE = "Sam4Gcall";
    public static final String NOTIFICATION_DESC = "Keep this service running to avoid missing calls.";
    public static final String NOTIFICATION_ACTION = "click notification";
    public static final int FOREGROUND_ID = 13691;
    public static final long JOB_SCHEDULER_EXECUTION_TIME = 30000;

}
