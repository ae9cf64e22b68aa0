/*
 * Keeps the app's process alive as a foreground service with an ongoing notification, paired with
 * GuardService. Each start shows the notification and binds the guard. Once connected, the current
 * title and description are sent to the guard through wakeUp, so both show the same text. A lost
 * guard connection starts and rebinds it. Title and description are kept in fields, so starts
 * without extras reuse the last values.
 */
package com.lanlalix.call.common.system.keepalive.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.lanlalix.call.GuardAidl;
import com.lanlalix.call.R;
import com.lanlalix.call.common.system.keepalive.utils.Constants;
import com.orhanobut.logger.Logger;

/**
 * Foreground service in the app's process, joined to GuardService in the guard process: each
 * wakes the other when their connection is lost.
 */
public class KeepAliveService extends Service {

    /**
     * Extra keys read by onStartCommand. A start is treated as carrying new text only when
     * EXTRA_TITLE is present.
     */
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_DESCRIPTION = "description";
    private static final String CHANNEL_ID = "keep_alive";

    /**
     * Constants defaults until a start brings EXTRA_TITLE. After that they hold the last text
     * given, for as long as this instance lives.
     */
    private String title = Constants.NOTIFICATION_TITLE;
    private String description = Constants.NOTIFICATION_DESC;

    private final ServiceConnection guardConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            GuardAidl guard = GuardAidl.Stub.asInterface(service);
            // Stub.asInterface returns null only for a null binder, and then there is no guard to
            // wake.
            if (guard == null) {
                return;
            }
            // The cross-process call can fail, for example when the guard process has just died.
            // That is logged, and onServiceDisconnected handles the restart.
            try {
                guard.wakeUp(title, description, R.mipmap.ba_keepalive_icon);
            } catch (Exception e) {
                Logger.e(e, "Failed to wake up guard service!");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The guard's process is gone: start it again and join it.
            Logger.w("Guard service disconnected, restart it!");
            startService(new Intent(KeepAliveService.this, GuardService.class));
            bindGuard();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without the extras, as from AlarmReceiver, keeps the current notification.
        if (intent != null && intent.hasExtra(EXTRA_TITLE)) {
            // Both fields are replaced together. An intent with a title but no description leaves
            // the description null.
            title = intent.getStringExtra(EXTRA_TITLE);
            description = intent.getStringExtra(EXTRA_DESCRIPTION);
        }
        // A startForegroundService call must be followed by startForeground. It is therefore done
        // on every start, including restarts from AlarmReceiver and GuardService.
        startForeground(Constants.FOREGROUND_ID, notification(this, title, description, R.mipmap.ba_keepalive_icon));
        bindGuard();
        // Constants.FOREGROUND_SERVICE_START_STICKY decides whether the system recreates the
        // service after killing it.
        return Constants.FOREGROUND_SERVICE_START_STICKY ? START_STICKY : START_NOT_STICKY;
    }

    private void bindGuard() {
        bindService(new Intent(this, GuardService.class), guardConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // GuardService only needs a live binder so its connection notices when this process dies.
        // The plain Binder carries no calls.
        return new Binder();
    }

    static Notification notification(Context context, String title, String description, int iconRes) {
        // Notification channels exist only from Android 8.0 (O). Creating one with an existing id
        // again does not duplicate it, so this runs for every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, Constants.NOTIFICATION_TITLE,
                    NotificationManager.IMPORTANCE_LOW);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // Ongoing keeps the user from swiping the notification away while the service is in the
        // foreground.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(iconRes)
                .setContentTitle(title)
                .setContentText(description)
                .setOngoing(true)
                .build();
    }
}
