/*
 * Provides Xiaomi (MIUI) screens and permission checks. Open methods pass ordered intents to the
 * inherited openPage, and the lock-screen and background-pop screens share
 * openDefaultPermSettingPage. Check methods run on a pool thread and pass an OpCode value to the
 * inherited checkPerm. The hasSetIgnoreBattery flag links openBatteryPage to the next
 * isIgnoreBattery call, which then waits before checking.
 */
package com.lanlalix.call.common.system.permission;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.orhanobut.logger.Logger;

import java.util.concurrent.CompletableFuture;

/**
 * xiaomi权限管理接口实现类
 */
public class XiaomiPerm extends BasePerm {

  /**
   * Set when the battery page is opened and cleared by the first isIgnoreBattery call that
   * follows.
   */
  private boolean hasSetIgnoreBattery = false;

  @Override
  public boolean openAutoStartPage(Context context) {
    Logger.i("xm perm: openAutoStartPage");
    // The app details page is tried before MIUI's auto-start manager.
    return openPage(context, new Intent[]{new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
            Uri.fromParts("package", context.getPackageName(), null)),
            new Intent().setComponent(ComponentName.unflattenFromString(
                    "com.miui.securitycenter/com.miui.permcenter" + ".autostart.AutoStartManagementActivity"))});
  }

  @Override
  public CompletableFuture<Boolean> autoStart(Context context) {
    return CompletableFuture.supplyAsync(() -> {
      Logger.i("xm perm: autoStart");
      return checkPerm(context, OpCode.AUTO_START.code);
    });
  }

  @Override
  public boolean openBatteryPage(Context context, int page_code) {
    Logger.i("xm perm: openBatteryPage");
    hasSetIgnoreBattery = true;
    // MIUI's hidden-apps battery screen is given the package name and a fixed display label, and
    // the standard battery-optimisation list is the fallback.
    return openPage(context, new Intent[]{new Intent().setComponent(
            ComponentName.unflattenFromString("com.miui.powerkeeper/.ui" + ".HiddenAppsConfigActivity"))
            .putExtra("package_name", context.getPackageName())
            .putExtra("package_label", "Sam4Gcall"), new Intent().setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)});
  }

  @Override
  public CompletableFuture<Boolean> isIgnoreBattery(Context context) {
    return CompletableFuture.supplyAsync(() -> {
              // Only the first check after opening the battery page waits; later checks go
              // straight to the base check.
              if (hasSetIgnoreBattery) {
                try {
                  // Waits 3000 ms before reading the battery-optimisation state.
                  Thread.sleep(3000);
                } catch (InterruptedException e) {
                  // Restores the interrupt status that sleep cleared; finally resets the flag even
                  // when the sleep is interrupted.
                  Thread.currentThread().interrupt();
                } finally {
                  hasSetIgnoreBattery = false;
                }
              }
              // The base method returns a CompletableFuture, so this lambda produces a future of a
              // future, which thenCompose flattens into a single CompletableFuture<Boolean>.
              return super.isIgnoreBattery(context);
            }
    ).thenCompose(future -> future); // 处理嵌套的 CompletableFuture
  }

  private boolean openDefaultPermSettingPage(Context context) {
    Logger.i("xm perm: openDefaultPermSettingPage");
    // Tries two MIUI permission-editor activities, each sent the package under "extra_pkgname",
    // then falls back to the app details page.
    return openPage(context, new Intent[]{
            //noinspection SpellCheckingInspection
            new Intent(
                    "miui.intent" + ".action.APP_PERM_EDITOR").setClassName("com.miui.securitycenter", "com.miui.permcenter.settings"
                    + ".OtherPermissionsActivity")
                    .putExtra("extra_pkgname", context.getPackageName()),
            //noinspection SpellCheckingInspection
            new Intent(
                    "miui.intent" + ".action.APP_PERM_EDITOR").setClassName("com.miui.securitycenter", "com.miui.permcenter" + ".permissions"
                    + ".PermissionsEditorActivity")
                    .putExtra("extra_pkgname", context.getPackageName()),
            new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
                    Uri.fromParts("package", context.getPackageName(), null))});
  }

  @Override
  public boolean openLockViewSettingPage(Context context, int page_code) {
    Logger.i("xm perm: openLockViewSettingPage");
    return openDefaultPermSettingPage(context);
  }

  @Override
  public CompletableFuture<Boolean> allowLockView(Context context) {
    return CompletableFuture.supplyAsync(() -> {
      Logger.i("xm perm: allowLockView");
      return checkPerm(context, OpCode.LOCK_VIEW.code);
    });
  }

  @Override
  public boolean openBgPopSettingPage(Context context, int page_code) {
    Logger.i("xm perm: openBgPopSettingPage");
    return openDefaultPermSettingPage(context);
  }

  @Override
  public CompletableFuture<Boolean> allowBgPop(Context context) {
    return CompletableFuture.supplyAsync(() -> {
      Logger.i("xm perm: allowBgPop");
      return checkPerm(context, OpCode.BG_POP.code);
    });
  }

  @Override
  public boolean openNotificationSettingPage(Context context, int page_code) {
    // Delegates unchanged, so it behaves exactly like the inherited method.
    return super.openNotificationSettingPage(context, page_code);
  }

  /**
   * Maps each MIUI permission to the numeric op code that the check methods pass to checkPerm
   * through the code field.
   */
  enum OpCode {
    /**
     * 10008： 自启动
     */
    AUTO_START(10008),
    /**
     * 10020： 锁屏显示
     */
    LOCK_VIEW(10020),
    /**
     * 10021： 后台弹出界面
     */
    BG_POP(10021);

    private final int code;

    OpCode(int code) {
      this.code = code;
    }
  }
}
