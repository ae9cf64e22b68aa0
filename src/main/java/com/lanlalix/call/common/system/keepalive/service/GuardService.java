/*
 * Runs the guard half of the keep-alive pair. When KeepAliveService binds and calls wakeUp, the
 * guard enters the foreground with the same notification text and binds back to KeepAliveService.
 * If that binding drops, the guard starts KeepAliveService again and rebinds, so either side can
 * bring back the other.
 */
package com.lanlalix.call.common.system.keepalive.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.lanlalix.call.GuardAidl;
import com.lanlalix.call.common.system.keepalive.utils.Constants;
import com.orhanobut.logger.Logger;

/**
 * Guard service in its own process. KeepAliveService wakes it through GuardAidl; it then stays
 * in the foreground and starts KeepAliveService again when their connection is lost.
 */
public class GuardService extends Service {

    private final ServiceConnection keepAliveConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.i("Keep-alive service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.w("Keep-alive service disconnected, restart it!");
            // Starting KeepAliveService as a foreground service runs its onStartCommand, which
            // restores its notification and rebinds the guard. Binding alone would only create it.
            ContextCompat.startForegroundService(GuardService.this, new Intent(GuardService.this, KeepAliveService.class));
            bindKeepAlive();
        }
    };

    private final GuardAidl.Stub binder = new GuardAidl.Stub() {
        @Override
        public void wakeUp(String title, String description, int iconRes) {
            // Uses the same notification id and channel as KeepAliveService, built by its
            // notification helper, with the text and icon that service passes across.
            startForeground(Constants.FOREGROUND_ID, KeepAliveService.notification(GuardService.this, title, description, iconRes));
            bindKeepAlive();
        }
    };

    private void bindKeepAlive() {
        bindService(new Intent(this, KeepAliveService.class), keepAliveConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
