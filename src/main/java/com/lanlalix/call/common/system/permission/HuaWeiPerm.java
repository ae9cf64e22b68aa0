/*
 * Opens Huawei and Honor settings screens where the user can let the app start by itself or run
 * without battery limits. Each method logs the brand and hands openPage an array of intents. The
 * array runs from the phone manager's own screens down to this app's standard details screen,
 * whose package URI points at the app.
 */
package com.lanlalix.call.common.system.permission;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.orhanobut.logger.Logger;

/**
 * 华为（荣耀）权限管理类
 */
public class HuaWeiPerm extends BasePerm {

  @Override
  public boolean openAutoStartPage(Context context) {
    Logger.i("%s perm: openAutoStartPage", Build.BRAND);
    // The phone manager's app launch screen, then its older protected apps screen, then app
    // details.
    return openPage(context, new Intent[]{
            new Intent().setComponent(ComponentName.unflattenFromString(
                    "com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity")),
            new Intent().setComponent(ComponentName.unflattenFromString(
                    "com.huawei.systemmanager/.optimize.process.ProtectActivity")),
            new Intent().setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", context.getPackageName(), null))});
  }

  @Override
  public boolean openBatteryPage(Context context, int page_code) {
    Logger.i("%s perm: openBatteryPage", Build.BRAND);
    // Phone manager's power screen first, then the system list of battery-optimization exemptions,
    // then this app's details screen.
    return openPage(context, new Intent[]{
            new Intent().setComponent(ComponentName.unflattenFromString(
                    "com.huawei.systemmanager/.power.ui.HwPowerManagerActivity")),
            new Intent().setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            new Intent().setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", context.getPackageName(), null))});
  }
}
