/*
 * Opens vivo's own permission screens and reads the state of vivo-specific permissions for this
 * app. Each open method builds an ordered array of candidate intents, with vivo or iQOO activities
 * first and the stock Android app-details page last, and hands it to the inherited openPage. Each
 * check method runs on a pool thread and calls checkCustomPerm, which reads the app's row from a
 * vivo content provider. Only openBatteryPage inspects the device, through getPhoneInfo, to decide
 * whether the stock battery-optimisation screen should come first.
 */
package com.lanlalix.call.common.system.permission;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.orhanobut.logger.Logger;
import com.lanlalix.call.domain.PhoneInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;

/**
 * Vivo权限管理类
 */
public class VivoPerm extends BasePerm {

  @Override
  public boolean openAutoStartPage(Context context) {
    Logger.i("%s perm: openAutoStartPage", Build.BRAND);
    // Candidates for the background auto-start screen; all but the last carry this app's package
    // under the "packagename" extra, and the last falls back to the standard application details
    // page.
    return openPage(context, new Intent[]{
            //noinspection SpellCheckingInspection
            new Intent().setComponent(
                            ComponentName.unflattenFromString("com.vivo.permissionmanager/.activity.BgStartUpManagerActivity"))
                    .putExtra("packagename", context.getPackageName()),
            //noinspection SpellCheckingInspection
            new Intent().setComponent(
                            ComponentName.unflattenFromString("com.iqoo.secure/.phoneoptimize.BgStartUpManager"))
                    .putExtra("packagename", context.getPackageName()),
            //noinspection SpellCheckingInspection
            new Intent().setComponent(
                            ComponentName.unflattenFromString("com.vivo.permissionmanager/.activity.PurviewTabActivity"))
                    .putExtra("packagename", context.getPackageName()),
            //noinspection SpellCheckingInspection
            new Intent().setComponent(ComponentName.unflattenFromString(
                            "com.vivo.permissionmanager/.activity.SoftPermissionDetailActivity"))
                    .putExtra("packagename", context.getPackageName()),
            new Intent().setComponent(ComponentName.unflattenFromString(
                            "com.android.packageinstaller/.permission.ui.ManagePermissionsActivity"))
                    .putExtra("packagename", context.getPackageName()),
            new Intent().setAction("android.settings.APPLICATION_DETAILS_SETTINGS")
                    .setData(Uri.fromParts("package", context.getPackageName(), null))});
  }

  @Override
  public CompletableFuture<Boolean> autoStart(Context context) {
    // supplyAsync without an executor runs on the common ForkJoin pool, so the provider query
    // never blocks the caller; an exception thrown by the query completes the future
    // exceptionally.
    return CompletableFuture.supplyAsync(() -> {
      Logger.i("%s perm: autoStart", Build.BRAND);
      // Yields true only when the provider's row for this package has currentstate 0.
      return checkCustomPerm(context, "content://com.vivo.permissionmanager.provider.permission/bg_start_up_apps");
    });
  }

  @Override
  public boolean openBatteryPage(Context context, int page_code) {
    Logger.i("%s perm: openBatteryPage", Build.BRAND);
    // The anonymous ArrayList subclass gives a mutable list, which the model check below needs to
    // insert at index 0.
    List<Intent> intentList = new ArrayList<Intent>() {{
      add(new Intent().setComponent(ComponentName.unflattenFromString("com.iqoo.powersaving/.PowerSavingManagerActivity")));
      add(new Intent().setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    }};
    // Built fresh on every call; the OS name and version come from system properties and are
    // "unknown" if reading them fails.
    PhoneInfo phoneInfo = getPhoneInfo();
    // 以下系统走原生好点
    if (StringUtils.containsAnyIgnoreCase(phoneInfo.getModel(), "x20a")
        || (StringUtils.containsAnyIgnoreCase(phoneInfo.getOsName(), "Funtouch") && phoneInfo.compareVersion("4.0") <= 0)) {
      // Example: on a matching device the order becomes [stock battery settings, iQOO power
      // saving, stock battery settings], so the stock screen is tried before the vendor one.
      intentList.add(0, new Intent().setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    }
    // Passing a zero-length array lets toArray allocate one of the exact size.
    return openPage(context, intentList.toArray(new Intent[0]));
  }

  @Override
  public boolean openLockViewSettingPage(Context context, int page_code) {
    Logger.i("%s perm: openLockViewSettingPage", Build.BRAND);
    // Lock-screen display candidates; the first vivo activity is launched without a package extra.
    return openPage(context, new Intent[]{
            //noinspection SpellCheckingInspection
            new Intent().setComponent(
                    ComponentName.unflattenFromString("com.vivo.permissionmanager/.activity" + ".ScreenLockedActionControlActivity")),
            //noinspection SpellCheckingInspection
            new Intent().setComponent(
                            ComponentName.unflattenFromString("com.vivo.permissionmanager/.activity" + ".SoftPermissionDetailActivity"))
                    .putExtra("packagename", context.getPackageName()),
            //noinspection SpellCheckingInspection
            new Intent().setComponent(
                            ComponentName.unflattenFromString("com.vivo.permissionmanager/.activity" + ".PurviewTabActivity")),
            //noinspection SpellCheckingInspection
            new Intent().setComponent(ComponentName.unflattenFromString(
                            "com.android.packageinstaller/.permission" + ".ui.ManagePermissionsActivity"))
                    .putExtra("packagename", context.getPackageName()),
            new Intent().setAction("android.settings.APPLICATION_DETAILS_SETTINGS")
                    .setData(Uri.fromParts("package", context.getPackageName(), null))});
  }

  @Override
  public CompletableFuture<Boolean> allowLockView(Context context) {
    // Same provider as autoStart, but a different table.
    return CompletableFuture.supplyAsync(() -> {
      Logger.i("%s perm: allowLockView", Build.BRAND);
      //noinspection SpellCheckingInspection
      return checkCustomPerm(context, "content://com.vivo.permissionmanager.provider.permission/control_locked_screen_action");
    });
  }

  @Override
  public boolean openBgPopSettingPage(Context context, int page_code) {
    Logger.i("%s perm: openBgPopSettingPage", Build.BRAND);
    // Candidates for the setting that lets the app start activities from the background.
    return openPage(context, new Intent[]{
            //noinspection SpellCheckingInspection
            new Intent().setComponent(
                    ComponentName.unflattenFromString("com.vivo.permissionmanager/.activity" + ".StartBgActivityControlActivity")),
            //noinspection SpellCheckingInspection
            new Intent().setComponent(
                            ComponentName.unflattenFromString("com.vivo.permissionmanager/.activity" + ".SoftPermissionDetailActivity"))
                    .putExtra("packagename", context.getPackageName()),
            //noinspection SpellCheckingInspection
            new Intent().setComponent(
                            ComponentName.unflattenFromString("com.vivo.permissionmanager/.activity" + ".PurviewTabActivity"))
                    .putExtra("packagename", context.getPackageName()),
            //noinspection SpellCheckingInspection
            new Intent().setComponent(ComponentName.unflattenFromString(
                            "com.android.packageinstaller/.permission" + ".ui.ManagePermissionsActivity"))
                    .putExtra("packagename", context.getPackageName()),
            new Intent().setAction("android.settings.APPLICATION_DETAILS_SETTINGS")
                    .setData(Uri.fromParts("package", context.getPackageName(), null))});
  }

  @Override
  public CompletableFuture<Boolean> allowBgPop(Context context) {
    return CompletableFuture.supplyAsync(() -> {
      // Reads the start_bg_activity table, in the same way as allowLockView.
      Logger.i("%s perm: allowBgPop", Build.BRAND);
      //noinspection SpellCheckingInspection
      return checkCustomPerm(context, "content://com.vivo.permissionmanager.provider.permission/start_bg_activity");
    });
  }

  @Override
  public boolean openFloatOverlaySettingPage(Context context, int page_code) {
    Logger.i("%s perm: openFloatOverlaySettingPage", Build.BRAND);
    // The standard overlay-permission screen comes first, with a "package:" URI that points it at
    // this app, and vendor screens follow.
    return openPage(context, new Intent[]{
            new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).setData(Uri.parse("package:" + context.getPackageName())),
            //noinspection SpellCheckingInspection
            new Intent().setComponent(
                    ComponentName.unflattenFromString("com.vivo.permissionmanager/.activity" + ".FloatWindowManagerActivity")),
            //noinspection SpellCheckingInspection
            new Intent().setComponent(
                    ComponentName.unflattenFromString("com.vivo.permissionmanager/" + ".activity.PurviewTabActivity")),
            //noinspection SpellCheckingInspection
            new Intent().setComponent(
                            ComponentName.unflattenFromString("com.vivo.permissionmanager/.activity" + ".SoftPermissionDetailActivity"))
                    .putExtra("packagename", context.getPackageName()),
            new Intent().setComponent(ComponentName.unflattenFromString(
                            "com.android.packageinstaller/.permission" + ".ui.ManagePermissionsActivity"))
                    .putExtra("packagename", context.getPackageName()),
            new Intent().setAction("android.settings.APPLICATION_DETAILS_SETTINGS")
                    .setData(Uri.fromParts("package", context.getPackageName(), null))});
  }

  /**
   * Returns false for a null cursor, an empty result or a missing currentstate column; otherwise
   * only the first row counts, and 0 means granted while any other value means denied.
   */
  private static boolean checkCustomPerm(Context context, String contentUriStr) {
    // 自定义权限检查
    Uri uri = Uri.parse(contentUriStr);
    // The package name is bound as a selection argument rather than concatenated, so it needs no
    // quoting.
    String[] selectionArgs = new String[]{context.getPackageName()};
    // try-with-resources closes the cursor on every return path and skips closing when query
    // returned null.
    try (Cursor cursor = context.getContentResolver().query(uri, null, "pkgname = ?", selectionArgs, null)) {
      if (cursor == null || !cursor.moveToFirst()) {
        return false;
      }
      int columnIndex = cursor.getColumnIndex("currentstate");
      if (columnIndex == -1) {
        return false;
      }
      int perm = cursor.getInt(columnIndex);
      return perm == 0;
    }
  }

  /**
   * Collects brand, model and manufacturer from Build, plus vivo's OS name and version from system
   * properties.
   */
  private PhoneInfo getPhoneInfo() {
    PhoneInfo phoneInfo = new PhoneInfo();
    phoneInfo.setBrand(Build.BRAND);
    phoneInfo.setModel(Build.MODEL);
    phoneInfo.setManufacturer(Build.MANUFACTURER);
    String osName = "unknown";
    //noinspection SpellCheckingInspection
    String osVersion = "unknown";
    try {
      // SystemProperties.get(key, default) is not in the public SDK, so it is reached by
      // reflection; any failure is caught below and the values stay "unknown".
      Method getString = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
      getString.setAccessible(true);
      // The receiver is null because get is a static method.
      osName = (String) getString.invoke(null, "ro.vivo.os.name", "unknown");
      osVersion = (String) getString.invoke(null, "ro.vivo.os.version", "unknown");
    } catch (Exception e) {
      Logger.w("Faile to get vivo phone info!");
    }
    phoneInfo.setOsName(osName);
    phoneInfo.setOsVersion(osVersion);
    return phoneInfo;
  }
}
