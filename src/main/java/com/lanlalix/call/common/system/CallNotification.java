/*
 * Wakes the screen, dismisses the lock screen and brings the app's entry activity to the front for
 * an incoming call, and posts or cancels one high-priority call notification. showActivity4call
 * runs unlock and then toAppForeground, and lockAgain undoes this by clearing the window flags and
 * re-enabling the keyguard. The static wakeLock and keyguardLock fields are shared between unlock,
 * wakePhone and lockAgain, so the keyguard step in lockAgain only acts after unlock has disabled a
 * locked keyguard. showNotify creates the channel before it builds the notification, and both
 * steps read the same keys from the data object: vibrate, vibratePeriod, title, content and
 * click2app.
 */
package com.lanlalix.call.common.system;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSONObject;
import com.orhanobut.logger.Logger;
import com.lanlalix.call.R;

import org.apache.commons.lang3.StringUtils;

public class CallNotification {

    /**
     * A fixed id, so each showNotify replaces the previous call notification and cancelNotify
     * removes it.
     */
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Shared by createChannel and buildNotification, because on Android 8.0 and later the
     * notification takes its importance and vibration from this channel.
     */
    private static final String CHANNEL_ID = "call_notification_channel";

    /**
     * Set by unlock and wakePhone. lockAgain releases it only while it is still held, then clears
     * it.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * Non-null only after unlock has disabled a locked keyguard. lockAgain re-enables it and
     * resets it to null, so a second lockAgain skips this step.
     */
    private static KeyguardManager.KeyguardLock keyguardLock;
    
    
    /**
     * Unlocks first so that the activity started next can appear over a screen that was off or
     * locked.
     */
    public static void showActivity4call(Context context, JSONObject data) {
		 unlock(context);
		 toAppForeground(context, data);
    }

    public static void toAppForeground(Context context, JSONObject data) {
        // The window flags apply only when the caller passes an Activity. With any other Context
        // only the launch below happens.
        if (context instanceof Activity) {
            ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        
        Intent launchIntent = new Intent();
        // Targets the entry activity by class name inside this app's own package, the same class
        // the badge code names as MAIN_ACTIVITY.
        launchIntent.setComponent(new ComponentName(context.getPackageName(), "io.dcloud.PandoraEntryActivity"));
        // A null data object is sent as an empty JSON object, so the started activity always gets
        // a params string, for example "{}".
        launchIntent.putExtra("params", (data == null ? new JSONObject() : data).toJSONString());
        // NEW_TASK lets a non-Activity context start the activity. CLEAR_TOP closes any activities
        // stacked above a running instance of it.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        context.startActivity(launchIntent);
    }
    
    public static void toAppBackground(Context context) {
    	// Clears the four flags that toAppForeground adds, so the screen may turn off and the lock
    	// screen may show again. A non-Activity context is left untouched.
    	if (context instanceof Activity) {
            Logger.i("Move App to background!");
            ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    public static void unlock(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // The screen is woken only when it is off. ACQUIRE_CAUSES_WAKEUP turns it on at the moment
        // the lock is taken.
        if (keyguardManager != null && powerManager != null && !powerManager.isInteractive()) {
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "WeCall::lockTag");
            wakeLock.acquire(20000);
            wakeLock.release();
        }

        // Only a locked keyguard is disabled. On a device that is already unlocked, keyguardLock
        // keeps its earlier value.
        if (keyguardManager != null && keyguardManager.isKeyguardLocked()) {
            keyguardLock = keyguardManager.newKeyguardLock("WeCall::keyguardLock");
            keyguardLock.disableKeyguard();
        }
    }
    
    /**
     * The same screen wake-up as in unlock, but with a 30 second timeout and without touching the
     * keyguard.
     */
    public static void wakePhone(Context context) {
    	PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    	if (powerManager != null && !powerManager.isInteractive()) {
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "WeCall::lockTag");
            wakeLock.acquire(30000);
            wakeLock.release();
        }
    }


    // Lock again the screen to restore the previous state of the phone
    public static void lockAgain(Context context) {
    	Logger.i("Context is activity: " + (context instanceof Activity));
    	
    	// Clears the window flags before the keyguard is re-enabled.
    	toAppBackground(context);
        // Re-enable the keyguard
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
            keyguardLock = null;
        }

        // Release the WakeLock
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }
    
    public static void cancelNotify(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
        	notificationManager.cancel(NOTIFICATION_ID);
        }
    }
    
    public static void showNotify(Context context, JSONObject data) {
    	// On Android 8.0 and later the channel must exist before notify is called, or the
    	// notification is not shown.
    	createChannel(context, data);
    	Notification notification = buildNotification(context, data);
    	
    	NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
        	notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }
    
    
    private static void createChannel(Context context, JSONObject data) {
    	// Channels exist only from Android 8.0 (API 26). Older versions use the priority and
    	// vibration set in buildNotification.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // IMPORTANCE_HIGH allows heads-up display. Once a channel exists, creating it again does
        // not change its importance or its vibration.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Sam4Gcall", NotificationManager.IMPORTANCE_HIGH);
        channel.setShowBadge(false);
        // On Android 8.0 and later the channel, not the notification, vibrates.
        Boolean vibrate = data.getBoolean("vibrate");
        // getIntValue gives 0 for a missing key, and 0 means no custom pattern. For example,
        // vibratePeriod 800 gives the pattern {0, 800}: no delay, then 800 ms of vibration.
        int vibratePeriod = data.getIntValue("vibratePeriod");
        if (vibrate != null && vibrate && vibratePeriod != 0) {
            channel.setVibrationPattern(new long[] { 0, vibratePeriod});
        }
        
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }
    
    private static Notification buildNotification(Context context, JSONObject data) {
    	String title = data.getString("title");
    	String content = data.getString("content");
    	// A blank or missing title falls back to the fixed app title, while content is passed on
    	// as given, even when it is null.
    	NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(StringUtils.isBlank(title) ? "Sam4Gcall" : title)
                .setContentText(content)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                .setNumber(0)
                .setAutoCancel(true);
    	
    	Boolean click2app = data.getBoolean("click2app");
    	// Only an explicit true adds a tap action. A missing key or false leaves the notification
    	// without one.
    	if (click2app != null && click2app) {
        	Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            
            if (launchIntent != null) {
            	launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
                // UPDATE_CURRENT refreshes the extras of an existing PendingIntent with request
                // code 0.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, 
                    0, 
                    launchIntent, 
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                
                builder.setContentIntent(pendingIntent);
            }
        }
    	
    	// Repeats the channel's vibration check for versions before Android 8.0, where the
    	// notification itself vibrates.
    	Boolean vibrate = data.getBoolean("vibrate");
    	int vibratePeriod = data.getIntValue("vibratePeriod");
    	if (vibrate != null && vibrate && vibratePeriod != 0) {
    		builder.setVibrate(new long[] { 0, vibratePeriod});
    	}
    	return builder.build();
    }
}
