/*
 * Tests BadgeManager's per-brand badge paths. The brand set through StandInPhone decides whether
 * the count goes out as a broadcast, as a call to a launcher content provider, or only as a
 * warning. Provider calls are caught by the nested Launcher provider, which stores the method and
 * extras in static fields that each test clears first. Broadcasts are read in order from the
 * shadow application's sent intents. The broadcast and provider paths are also checked with a
 * count of zero.
 */
package com.lanlalix.call.common.system.badge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lanlalix.call.PluginTestBase;
import com.lanlalix.call.common.system.badge.bo.BadgeOpts;
import com.lanlalix.call.host.StandInPhone;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.List;

public class BadgeTest extends PluginTestBase {

    /**
     * Static because Robolectric creates the Launcher provider itself, so the test holds no
     * instance to read from.
     */
    private static String calledMethod;
    private static Bundle calledExtras;

    @Before
    public void setUp() {
        // Cleared for each test so a null calledMethod shows that no provider call happened in
        // this test.
        calledMethod = null;
        calledExtras = null;
    }

    private static BadgeOpts count(int count) {
        BadgeOpts opts = new BadgeOpts();
        opts.setCount(count);
        return opts;
    }

    private List<Intent> broadcasts() {
        return shadowOf(activity.getApplication()).getBroadcastIntents();
    }

    @Test
    public void samsungBadgeIsABroadcastWithTheCount() {
        StandInPhone.setBrand("samsung");
        // For this brand the badge must be a broadcast carrying the count, the package name and
        // Const.MAIN_ACTIVITY.
        BadgeManager.from(activity).setBadge(count(3));
        Intent intent = broadcasts().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", intent.getAction());
        assertEquals(3, intent.getIntExtra("badge_count", 0));
        assertEquals(activity.getPackageName(), intent.getStringExtra("badge_count_package_name"));
        assertEquals(Const.MAIN_ACTIVITY, intent.getStringExtra("badge_count_class_name"));

        // Zero is sent too, so the launcher clears the badge.
        BadgeManager.from(activity).setBadge(count(0));
        assertEquals(0, broadcasts().get(1).getIntExtra("badge_count", -1));
    }

    @Test
    public void huaweiAndOppoBadgesCallTheLauncherProvider() {
        StandInPhone.setBrand("HONOR");
        // No provider is registered yet, so this first call must complete without throwing before
        // the provider is installed.
        BadgeManager.from(activity).setBadge(count(3));
        Robolectric.setupContentProvider(Launcher.class, "com.huawei.android.launcher.settings");
        BadgeManager.from(activity).setBadge(count(3));
        // With the provider under its launcher authority, the badge must be a change_badge call
        // with the count and the main activity class in the extras.
        assertEquals("change_badge", calledMethod);
        assertEquals(3, calledExtras.getInt("badgenumber"));
        assertEquals(Const.MAIN_ACTIVITY, calledExtras.getString("class"));
        BadgeManager.from(activity).setBadge(count(0));
        assertEquals(0, calledExtras.getInt("badgenumber", -1));

        // The second brand uses a different authority and method, with the count under
        // app_badge_count.
        StandInPhone.setBrand("OPPO");
        Robolectric.setupContentProvider(Launcher.class, "com.android.badge");
        BadgeManager.from(activity).setBadge(count(5));
        assertEquals("setAppBadgeCount", calledMethod);
        assertEquals(5, calledExtras.getInt("app_badge_count"));
    }

    @Test
    public void vivoWithoutTheNewApiBroadcastsTheCount() {
        StandInPhone.setBrand("vivo");
        // With no provider registered for this brand, the count must go out as a broadcast.
        BadgeManager.from(activity).setBadge(count(2));
        Intent intent = broadcasts().get(0);
        assertEquals("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM", intent.getAction());
        assertEquals(2, intent.getIntExtra("notificationNum", 0));
        BadgeManager.from(activity).setBadge(count(0));
        assertEquals(0, broadcasts().get(1).getIntExtra("notificationNum", -1));
    }

    @Test
    public void vivoPicksTheApiByTheOsVersionAsNumbers() {
        StandInPhone.setBrand("vivo");
        Robolectric.setupContentProvider(Launcher.class, "com.vivo.abe.provider.launcher.notification.num");
        ShadowSystemProperties.override("ro.vivo.os.name", "Funtouch");
        ShadowSystemProperties.override("ro.vivo.os.version", "9.0");
        // Version 9.0 must still take the broadcast, leaving the provider uncalled.
        BadgeManager.from(activity).setBadge(count(2));
        assertNull(calledMethod);
        assertEquals(1, broadcasts().size());

        // 13.0 must take the provider call while the broadcast count stays at one; as strings
        // "13.0" sorts below "9.0", so this passes only with a numeric comparison.
        ShadowSystemProperties.override("ro.vivo.os.version", "13.0");
        BadgeManager.from(activity).setBadge(count(0));
        assertEquals("change_badge", calledMethod);
        assertEquals(0, calledExtras.getInt("badgenumber", -1));
        assertEquals(1, broadcasts().size());
    }

    @Test
    public void anotherBrandOnlyWarns() {
        StandInPhone.setBrand("Pixel");
        // An unmatched brand must send nothing and log one warning under Const.TAG.
        BadgeManager.from(activity).setBadge(count(3));
        assertTrue(broadcasts().isEmpty());
        ShadowLog.LogItem warning = ShadowLog.getLogsForTag(Const.TAG).get(0);
        assertEquals(Log.WARN, warning.type);
        assertEquals("Not support badge for this phone!", warning.msg);
    }

    /**
     * A launcher's badge provider: records the call.
     */
    public static class Launcher extends StandInPhone.AppProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Keeps the method and extras for the test to read; an empty Bundle is the only
            // answer.
            calledMethod = method;
            calledExtras = extras;
            return new Bundle();
        }
    }
}
