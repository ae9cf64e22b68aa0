package com.lanlalix.call.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in phone: Android's part in running the app's own services, which
 * Robolectric leaves to its caller. A service is created once; a start reaches its
 * onStartCommand, and a bind hands its connection the service's real binder, both on the main
 * looper. Starts are still recorded as Robolectric records them.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowServiceRunner extends ShadowContextImpl {

    private static final Map<ComponentName, Service> running = new HashMap<>();

    /**
     * startForegroundService comes here too.
     */
    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        post(() -> service(intent).onStartCommand(intent, 0, 1));
        return super.startService(intent);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        post(() -> connection.onServiceConnected(intent.getComponent(), service(intent).onBind(intent)));
        return true;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * The running service, created on first use. It is known before its onCreate runs, since
     * creating it runs the main looper, where a start or bind of it may be waiting.
     */
    @SuppressWarnings("unchecked")
    private static synchronized Service service(Intent intent) {
        Service service = running.get(intent.getComponent());
        if (service == null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent);
                service = controller.get();
                running.put(intent.getComponent(), service);
                controller.create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("No such service: " + intent.getComponent(), e);
            }
        }
        return service;
    }

    public static synchronized List<Service> running() {
        return new ArrayList<>(running.values());
    }

    public static synchronized void reset() {
        running.clear();
    }
}
