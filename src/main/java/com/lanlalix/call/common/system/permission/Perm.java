/*
 * Contract for per-brand permission helpers. Check methods return futures that resolve to whether
 * something is granted, and open methods launch a settings screen or request and return whether
 * one was started. PermManager chooses the implementation from the device brand, and callers only
 * see this interface.
 */
package com.lanlalix.call.common.system.permission;

import android.content.Context;

import java.util.concurrent.CompletableFuture;

public interface Perm {
    boolean openBatteryPage(Context context, int page_code);

    CompletableFuture<Boolean> isIgnoreBattery(Context context);

    CompletableFuture<Boolean> allowLockView(Context context);

    CompletableFuture<Boolean> allowBgPop(Context context);

    boolean openLockViewSettingPage(Context context, int page_code);

    boolean openFloatOverlaySettingPage(Context context, int page_code);

    boolean openNotificationSettingPage(Context context, int page_code);

    boolean openAutoStartPage(Context context);

    CompletableFuture<Boolean> allowFloatOverlay(Context context);

    CompletableFuture<Boolean> autoStart(Context context);

    boolean openBgPopSettingPage(Context context, int page_code);

    CompletableFuture<Boolean> allowNotification(Context context);
}
