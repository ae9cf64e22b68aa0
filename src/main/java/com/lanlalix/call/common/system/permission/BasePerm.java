/*
 * Default Perm implementation: checks run through CompletableFuture.supplyAsync on the common
 * pool, and open methods launch stock settings screens through intents. openPage tries a list of
 * intents in order and starts the first one that resolves; subclasses reuse it with their own
 * lists. checkPerm asks AppOpsManager, by reflection, for this app's mode on an op and treats only
 * MODE_ALLOWED as granted. Methods with no generic screen or check return false.
 */
package com.lanlalix.call.common.system.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.orhanobut.logger.Logger;

import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;

public abstract class BasePerm implements Perm {
    @Override
    public boolean openBatteryPage(Context context, int page_code) {
        Logger.i("%s perm: openBatteryPage", Build.BRAND);
        // The app's own details page is tried first, and the system battery-optimization list is
        // used only if that page cannot be resolved or started.
        return openPage(context, new Intent[]{new Intent().setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", context.getPackageName(), null)), new Intent().setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),});
    }

    @Override
    public CompletableFuture<Boolean> isIgnoreBattery(Context context) {
        // Runs off the caller's thread. A missing PowerManager gives false instead of an
        // exception.
        return CompletableFuture.supplyAsync(() -> {
            Logger.i("%s perm: isIgnoreBattery", Build.BRAND);
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                return pm.isIgnoringBatteryOptimizations(context.getPackageName());
            }
            return false;
        });
    }

    @Override
    public CompletableFuture<Boolean> allowLockView(Context context) {
        // No generic check exists here, so the future always completes with false unless a
        // subclass overrides it.
        return CompletableFuture.supplyAsync(() -> false);
    }

    @Override
    public CompletableFuture<Boolean> allowBgPop(Context context) {
        return CompletableFuture.supplyAsync(() -> false);
    }

    @Override
    public boolean openLockViewSettingPage(Context context, int page_code) {
        return false;
    }

    @Override
    public boolean openFloatOverlaySettingPage(Context context, int page_code) {
        Logger.i("%s perm: openFloatOverlaySettingPage", Build.BRAND);
        // This is started directly instead of through openPage, so there is no resolve check and
        // no fallback, and true only means startActivity returned.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
        return true;
    }

    @Override
    public boolean openAutoStartPage(Context context) {
        return false;
    }

    @Override
    public CompletableFuture<Boolean> allowFloatOverlay(Context context) {
        return CompletableFuture.supplyAsync(() ->
        {
            Logger.i("%s perm: allowFloatOverlay", Build.BRAND);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return this.checkPerm(context, "android:system_alert_window");
            } else {
                return Settings.canDrawOverlays(context);
            }
        });
    }

    @Override
    public CompletableFuture<Boolean> autoStart(Context context) {
        return CompletableFuture.supplyAsync(() ->
        {
            Logger.i("%s perm: autoStart", Build.BRAND);
            // The run-any-in-background app op stands in for auto-start. Any mode other than
            // MODE_ALLOWED, or a reflection failure, gives false.
            return this.checkPerm(context, "android:run_any_in_background");
        });
    }

    @Override
    public boolean openBgPopSettingPage(Context context, int page_code) {
        return false;
    }

    @Override
    public boolean openNotificationSettingPage(Context context, int page_code) {
        Logger.i("%s perm: openNotificationSettingPage", Build.BRAND);
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 33 and above with an Activity, the runtime POST_NOTIFICATIONS request
            // replaces the settings page. The answer arrives in that Activity's permission
            // callback with request code 10000, and true only means the request was made.
            if (context instanceof Activity) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ((Activity) context).requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 10000);
                    return true;
                }
            }
            // Other API 26+ cases open the per-app notification page, keyed by the package extra.
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
        } else {
            // Before API 26 the same page is addressed with the app_package and app_uid extras
            // instead.
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        }
        return openPage(context, new Intent[]{intent});
    }

    @Override
    public CompletableFuture<Boolean> allowNotification(Context context) {
        return CompletableFuture.supplyAsync(() ->
        {
            Logger.i("%s perm: allowNotification", Build.BRAND);
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        });
    }

    /**
     * Returns true for the first intent that both resolves to an activity and starts without
     * throwing. A failed start is logged and the next intent is tried. An empty array, or no
     * intent that works, returns false.
     */
    boolean openPage(Context context, Intent[] intents) {
        for (Intent intent : intents) {
            if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                // NEW_TASK lets a non-Activity context, such as a service, start the screen.
                // setFlags overwrites any flags the intent already had.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                    return true;
                } catch (Exception e) {
                    ComponentName component = intent.getComponent();
                    Logger.e("Failed to start activity: %s, message: %s", component != null ? component.getClassName() : "NULL", e.getMessage());
                }
            }
        }
        return false;
    }

    /**
     * Looks up checkOpNoThrow(int, int, String) by reflection and passes this app's uid and
     * package. Any exception, including a missing method or a null service, counts as not allowed.
     */
    boolean checkPerm(Context context, int op) {
        Object object = context.getSystemService(Context.APP_OPS_SERVICE);

        Method checkOpNoThrowMethod = null;
        try {
            checkOpNoThrowMethod = object.getClass().getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
            Integer mode = (Integer) checkOpNoThrowMethod.invoke(object, op, Process.myUid(), context.getPackageName());
            return mode != null && mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Same as the int overload but takes the op's string name, for example
     * "android:run_any_in_background".
     */
    boolean checkPerm(Context context, String perm) {
        Object object = context.getSystemService(Context.APP_OPS_SERVICE);
        Method checkOpNoThrowMethod = null;
        try {

            checkOpNoThrowMethod = object.getClass().getMethod("checkOpNoThrow", String.class, Integer.TYPE, String.class);
            Integer mode = (Integer) checkOpNoThrowMethod.invoke(object, perm, Process.myUid(), context.getPackageName());
            return mode != null && mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception ignored) {
        }
        return false;
    }
}
