/*
 * Shared identifiers for the badge code: the notification id, the channel id and log tag, and the
 * activity class that launchers match badges against.
 */
package com.lanlalix.call.common.system.badge;

public class Const {
    protected static final int NOTIFICATION_ID = 10001;
    protected static final String TAG = "wecall_badge";
    protected static final String CHANNEL_ID = "wecall_badge";
    protected static final String NOTIFICATION_NAME = "Sam4Gcall Badge";
    
    protected static final String MAIN_ACTIVITY = "io.dcloud.PandoraEntryActivity";
}
