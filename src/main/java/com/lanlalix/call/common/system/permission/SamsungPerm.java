/*
 * Opens Samsung settings screens for letting the app start by itself or run free of battery
 * limits. Each method logs the brand and passes openPage an array of intents. The array holds
 * device-care screens first and this app's standard details screen last.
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
 * 三星权限管理类
 */
public class SamsungPerm extends BasePerm {

  @Override
  public boolean openAutoStartPage(Context context) {
    Logger.i("%s perm: openAutoStartPage", Build.BRAND);
    // Device care's auto-run screen (China ROM), then its battery screen, then app details.
    return openPage(context, new Intent[]{
            new Intent().setComponent(ComponentName.unflattenFromString(
                    "com.samsung.android.sm_cn/com.samsung.android.sm.ui.ram.AutoRunActivity")),
            new Intent().setComponent(ComponentName.unflattenFromString(
                    "com.samsung.android.lool/com.samsung.android.sm.ui.battery.BatteryActivity")),
            new Intent().setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", context.getPackageName(), null))});
  }

  @Override
  public boolean openBatteryPage(Context context, int page_code) {
    Logger.i("%s perm: openBatteryPage", Build.BRAND);
    // The device-care battery screen appears in both arrays. Here it comes first, followed by the
    // system battery-optimization exemption list and then app details.
    return openPage(context, new Intent[]{
            new Intent().setComponent(ComponentName.unflattenFromString(
                    "com.samsung.android.lool/com.samsung.android.sm.ui.battery.BatteryActivity")),
            new Intent().setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            new Intent().setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", context.getPackageName(), null))});
  }
}
