/*
 * Tests the permission helpers that open vendor settings pages and read permission states.
 * PermManager caches the Perm chosen for the phone's brand in a static field, so setUp clears it
 * and the brand test clears it before each lookup. Pages are checked by registering activities
 * with the shadow package manager and reading the next started activity. States are checked
 * through app-op modes, the nested VivoPermissions provider, and permission infos added to the
 * package manager.
 */
package com.lanlalix.call.common.system.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import com.lanlalix.call.Common;
import com.lanlalix.call.PluginTestBase;
import com.lanlalix.call.domain.PhoneInfo;
import com.lanlalix.call.domain.Rst;
import com.lanlalix.call.host.StandInPhone;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

public class PermissionTest extends PluginTestBase {

    /**
     * Static so the provider instance that Robolectric creates can read the state each test sets.
     */
    private static int vivoState;

    @Before
    public void setUp() {
        // Drops the cached Perm so each test gets the one for the brand it sets.
        ReflectionHelpers.setStaticField(PermManager.class, "perm", null);
    }

    private Intent nextStarted() {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    private void installScreen(String component) {
        // Registers the component so intents naming it resolve and can be started.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(ComponentName.unflattenFromString(component));
    }

    @Test
    public void commonOpensAPageAndAnswersACheckThroughTheCallback() throws Exception {
        StandInPhone.setBrand("Xiaomi");
        Common common = module(new Common());
        // openAutoStartPage takes only the callback, so the method reference fits callback's
        // Consumer; the result must be code 200 with data true.
        Rst<?> opened = callback(common::openAutoStartPage);
        assertEquals(200, opened.getCode());
        assertEquals(true, opened.getData());
        // Xiaomi tries the app details page first.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());

        // allowNotification must answer true through the same callback path.
        Rst<?> allowed = callback(common::allowNotification);
        assertEquals(200, allowed.getCode());
        assertEquals(true, allowed.getData());
    }

    @Test
    public void theBrandChoosesThePerm() {
        // Several brand strings, in different letter cases, must map to the same Perm class.
        String[][] brands = {{"HONOR", "HuaWeiPerm"}, {"huawei", "HuaWeiPerm"}, {"Redmi", "XiaomiPerm"},
                {"BlackShark", "XiaomiPerm"}, {"vivo", "VivoPerm"}, {"OPPO", "OppoPerm"}, {"samsung", "SamsungPerm"},
                {"Pixel", "DefaultPerm"}};
        for (String[] brand : brands) {
            // Cleared before each row so every brand gets its own choice.
            ReflectionHelpers.setStaticField(PermManager.class, "perm", null);
            StandInPhone.setBrand(brand[0]);
            assertEquals(brand[0], brand[1], PermManager.perm().getClass().getSimpleName());
        }
        // The choice is made once.
        StandInPhone.setBrand("HONOR");
        // The last row left DefaultPerm cached, so changing the brand now must not change the
        // Perm.
        assertEquals("DefaultPerm", PermManager.perm().getClass().getSimpleName());
    }

    @Test
    public void openPageStartsTheFirstIntentThatResolves() {
        Intent missing = new Intent().setComponent(ComponentName.unflattenFromString("com.vendor/.Missing"));
        Intent battery = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        // The missing component does not resolve, so openPage must skip it and start the battery
        // intent.
        assertTrue(new DefaultPerm().openPage(activity, new Intent[]{missing, battery}));
        Intent started = nextStarted();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started.getAction());
        // The started intent must carry FLAG_ACTIVITY_NEW_TASK and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        // With no intent that resolves, openPage must return false.
        assertFalse(new DefaultPerm().openPage(activity, new Intent[]{missing}));

        installScreen("com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity");
        // Once the vendor's startup manager screen is installed, that component is what this Perm
        // must open.
        assertTrue(new HuaWeiPerm().openAutoStartPage(activity));
        assertEquals("com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                nextStarted().getComponent().getClassName());
        // This Perm's auto-start page must be the app details settings screen.
        assertTrue(new SamsungPerm().openAutoStartPage(activity));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void vivoBatteryPageGoesNativeForX20AndOldFuntouch() {
        installScreen("com.iqoo.powersaving/.PowerSavingManagerActivity");
        VivoPerm perm = new VivoPerm();
        // With the power saving screen installed and no model or OS override, the native page must
        // open.
        assertTrue(perm.openBatteryPage(activity, 0));
        assertEquals("com.iqoo.powersaving.PowerSavingManagerActivity", nextStarted().getComponent().getClassName());

        // The model string set here must send the call to the system battery optimisation settings
        // instead.
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "vivo X20A");
        perm.openBatteryPage(activity, 0);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextStarted().getAction());

        ReflectionHelpers.setStaticField(Build.class, "MODEL", "V2049A");
        // For a model that does not decide it, OS version 3.2 must lead to the system settings and
        // 10.1 to the native page.
        ShadowSystemProperties.override("ro.vivo.os.name", "Funtouch");
        ShadowSystemProperties.override("ro.vivo.os.version", "3.2");
        perm.openBatteryPage(activity, 0);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextStarted().getAction());
        ShadowSystemProperties.override("ro.vivo.os.version", "10.1");
        perm.openBatteryPage(activity, 0);
        assertEquals("com.iqoo.powersaving.PowerSavingManagerActivity", nextStarted().getComponent().getClassName());
    }

    @Test
    public void compareVersionComparesPartsAsNumbers() {
        PhoneInfo info = new PhoneInfo();
        info.setOsVersion("4.0");
        // Parts compare as numbers: 4 is below 10 even though "4" sorts after "10" as text.
        assertTrue(info.compareVersion("10.1") < 0);
        // A missing part counts as equal here, so "4" matches "4.0".
        assertEquals(0, info.compareVersion("4"));
        assertTrue(info.compareVersion("3.2") > 0);
        info.setOsVersion("unknown");
        // A version that is not numeric must compare below 4.0.
        assertTrue(info.compareVersion("4.0") < 0);
    }

    @Test
    public void xiaomiChecksReadItsOpCodes() throws Exception {
        AppOpsManager ops = activity.getSystemService(AppOpsManager.class);
        // Modes are set for this app's uid and package under two op numbers; autoStart must follow
        // the allowed one and allowLockView the ignored one.
        shadowOf(ops).setMode(10008, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(ops).setMode(10020, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        XiaomiPerm perm = new XiaomiPerm();
        // Both checks return futures, so get waits for each answer.
        assertTrue(perm.autoStart(activity).get());
        assertFalse(perm.allowLockView(activity).get());
    }

    @Test
    public void vivoChecksReadThePermissionProvider() throws Exception {
        VivoPerm perm = new VivoPerm();
        // Without the permission provider, allowBgPop must answer false.
        assertFalse(perm.allowBgPop(activity).get());
        Robolectric.setupContentProvider(VivoPermissions.class, "com.vivo.permissionmanager.provider.permission");
        // A currentstate of 0 must read as allowed, and 1 as not allowed.
        vivoState = 0;
        assertTrue(perm.allowBgPop(activity).get());
        vivoState = 1;
        assertFalse(perm.allowLockView(activity).get());
    }

    @Test
    public void notificationPageAsksForThePermissionFromAnActivity() {
        BasePerm perm = new DefaultPerm();
        // Given an Activity, the page must request POST_NOTIFICATIONS at runtime and return true.
        assertTrue(perm.openNotificationSettingPage(activity, 0));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        Context app = activity.getApplicationContext();
        // Given only the application context, it must instead open the app's notification settings
        // for this package.
        assertTrue(perm.openNotificationSettingPage(app, 0));
        Intent started = nextStarted();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals(app.getPackageName(), started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void permissionTypeFollowsTheProtectionLevel() {
        // A permission the package manager does not know must give "unknown".
        assertEquals("unknown", PermManager.checkPermissionType("com.vendor.permission.NONE", activity));
        int[] levels = {PermissionInfo.PROTECTION_DANGEROUS, PermissionInfo.PROTECTION_SIGNATURE, PermissionInfo.PROTECTION_NORMAL};
        String[] types = {"危险权限", "签名权限", "其他权限"};
        // Once its PermissionInfo is registered, each protection level must map to the label at
        // the same index in types.
        for (int i = 0; i < levels.length; i++) {
            PermissionInfo info = new PermissionInfo();
            info.name = "com.vendor.permission.P" + i;
            info.protectionLevel = levels[i];
            shadowOf(activity.getPackageManager()).addPermissionInfo(info);
            assertEquals(types[i], PermManager.checkPermissionType(info.name, activity));
        }
    }

    /**
     * The vivo permission manager's provider: this package's row with its currentstate.
     */
    public static class VivoPermissions extends StandInPhone.AppProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every query returns one row: the first selection argument as pkgname and vivoState
            // as currentstate. The URI, projection and selection text are not checked, and a null
            // or empty selectionArgs throws.
            MatrixCursor cursor = new MatrixCursor(new String[]{"pkgname", "currentstate"});
            cursor.addRow(new Object[]{selectionArgs[0], vivoState});
            return cursor;
        }
    }
}
