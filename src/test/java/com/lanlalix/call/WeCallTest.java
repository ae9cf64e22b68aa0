/*
 * Tests the call module's keep-alive services, alarm restart, call notification and lock-screen
 * call launch under Robolectric. Modules are driven with JSON options. Results are read from the
 * shadow application's queues of started services and activities, and from services
 * ShadowServiceRunner reports as running. They are also read from the notification, alarm, power,
 * keyguard and window shadows. Several queues are consumed as they are read, so the order of reads
 * inside a test matters.
 */
package com.lanlalix.call;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.lanlalix.call.common.system.CallNotification;
import com.lanlalix.call.common.system.keepalive.receiver.AlarmReceiver;
import com.lanlalix.call.common.system.keepalive.service.GuardService;
import com.lanlalix.call.common.system.keepalive.service.KeepAliveService;
import com.lanlalix.call.common.system.keepalive.utils.Constants;
import com.lanlalix.call.host.ShadowServiceRunner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;

public class WeCallTest extends PluginTestBase {

    private WeCallModule weCall;
    private ShadowApplication app;

    @Before
    public void setUp() {
        weCall = module(new WeCallModule());
        app = shadowOf(activity.getApplication());
    }

    /**
     * Returns the last foreground notification of the first running service of the given class, or
     * null when none is running.
     */
    private Notification foreground(Class<? extends Service> cls) {
        for (Service service : ShadowServiceRunner.running()) {
            if (cls.isInstance(service)) {
                return shadowOf(service).getLastForegroundNotification();
            }
        }
        return null;
    }

    private static String text(Notification n) {
        // A missing extra concatenates as the text "null", which is why an absent content text
        // shows up after the slash as null.
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + "/" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void keepAliveRunsTheServiceAndTheGuardInTheForeground() throws Exception {
        // The callback must report code 200 before the started service is checked.
        assertEquals(200, callback(cb -> weCall.keepAlive(json("{\"title\":\"A\",\"description\":\"B\"}"), cb)).getCode());
        idle();
        // getNextStartedService removes the intent it returns, so this reads only the first start.
        assertEquals(KeepAliveService.class.getName(), app.getNextStartedService().getComponent().getClassName());

        Notification service = foreground(KeepAliveService.class);
        assertEquals("A/B", text(service));
        assertEquals(R.mipmap.ba_keepalive_icon, service.getSmallIcon().getResId());
        // The guard was woken through GuardAidl with the same title, description and icon.
        Notification guard = foreground(GuardService.class);
        assertEquals("A/B", text(guard));
        assertEquals(R.mipmap.ba_keepalive_icon, guard.getSmallIcon().getResId());
        // The foreground notification must also be posted under Constants.FOREGROUND_ID.
        assertNotNull(shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(Constants.FOREGROUND_ID));
    }

    @Test
    public void initPluginKeepsAliveOnlyWhenAskedAndWithTheDefaults() {
        // A null option object and withKeepAlive false must both leave the started-service queue
        // empty.
        weCall.initPlugin(null);
        weCall.initPlugin(json("{\"withKeepAlive\":false}"));
        assertNull(app.getNextStartedService());

        weCall.initPlugin(json("{\"withKeepAlive\":true}"));
        assertNotNull(app.getNextStartedService());
        idle();
        // Without a title or description, both services must fall back to the texts in Constants.
        assertEquals(Constants.NOTIFICATION_TITLE + "/" + Constants.NOTIFICATION_DESC, text(foreground(KeepAliveService.class)));
        assertEquals(Constants.NOTIFICATION_TITLE + "/" + Constants.NOTIFICATION_DESC, text(foreground(GuardService.class)));
    }

    @Test
    public void theAlarmIsArmedOnlyWhenBatteryOptimisationIsIgnoredAndRestartsTheService() throws Exception {
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        weCall.initPlugin(json("{\"withKeepAlive\":true}"));
        // Battery optimisation is not yet ignored, so this first start must schedule no alarm;
        // peek leaves the alarm queue untouched.
        assertNull(alarms.peekNextScheduledAlarm());

        ShadowPowerManager power = shadowOf(activity.getSystemService(PowerManager.class));
        power.setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        weCall.initPlugin(json("{\"withKeepAlive\":true}"));
        idle();
        // Each call pops one start, so the loop empties the queue and the read after the alarm
        // fires sees only the restart it caused.
        while (app.getNextStartedService() != null) {
            // the starts so far
        }
        // getNextScheduledAlarm removes the alarm it returns.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(new ComponentName(activity, AlarmReceiver.class), shadowOf(alarm.operation).getSavedIntent().getComponent());

        // Sending the alarm's PendingIntent delivers it to AlarmReceiver, which must restart
        // KeepAliveService; idle runs the delivery and the start.
        alarm.operation.send();
        idle();
        Intent restarted = app.getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), restarted.getComponent().getClassName());
        // The earlier alarm was removed, so a non-null result means another alarm was scheduled
        // after the restart.
        assertNotNull(alarms.getNextScheduledAlarm());
        // A running service keeps its notification.
        assertEquals(Constants.NOTIFICATION_TITLE + "/" + Constants.NOTIFICATION_DESC, text(foreground(KeepAliveService.class)));
    }

    @Test
    public void showNotifyPostsTheCallNotificationAndCancelNotifyRemovesIt() {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        ComponentName entry = new ComponentName(activity, "io.dcloud.PandoraEntryActivity");
        // Registers a launcher activity so the notification's click-to-app intent has an entry
        // point to target.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(entry);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(entry, launcher);
        // With click2app the content intent must target that entry, and vibratePeriod 500 must
        // become the channel pattern of no wait, then 500 ms of vibration.
        weCall.showNotify(json("{\"title\":\"Bob\",\"content\":\"calling\",\"click2app\":true,\"vibrate\":true,\"vibratePeriod\":500}"));
        // The call notification is read back under id 1001.
        Notification n = shadowOf(manager).getNotification(1001);
        assertEquals("Bob/calling", text(n));
        assertEquals(R.drawable.ic_launcher, n.getSmallIcon().getResId());
        assertEquals(entry, shadowOf(n.contentIntent).getSavedIntent().getComponent());
        // From Android 8.0 the channel carries the vibration.
        assertArrayEquals(new long[]{0, 500}, manager.getNotificationChannel(n.getChannelId()).getVibrationPattern());

        // A blank title with no other options must replace notification 1001 with the default
        // title, no content text and no content intent.
        weCall.showNotify(json("{\"title\":\" \"}"));
        n = shadowOf(manager).getNotification(1001);
        assertEquals("Sam4Gcall/null", text(n));
        assertNull(n.contentIntent);

        // cancelNotify must remove notification 1001.
        weCall.cancelNotify();
        assertNull(shadowOf(manager).getNotification(1001));
    }

    @Test
    public void showActivity4callWakesTheScreenAndStartsTheAppWithParams() {
        PowerManager power = activity.getSystemService(PowerManager.class);
        // With the screen not interactive, the call must acquire a wake lock, held exactly once.
        shadowOf(power).setIsInteractive(false);
        weCall.showActivity4call(json("{\"number\":\"10086\"}"));

        assertEquals(1, shadowOf(ShadowPowerManager.getLatestWakeLock()).getTimesHeld());
        // The app's entry activity must be started with the options serialized as JSON in the
        // params extra.
        Intent started = app.getNextStartedActivity();
        assertEquals("io.dcloud.PandoraEntryActivity", started.getComponent().getClassName());
        assertEquals("10086", JSON.parseObject(started.getStringExtra("params")).getString("number"));
        // The window must show over the lock screen until releaseLock4Call clears that flag along
        // with turn-screen-on.
        assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED));

        weCall.releaseLock4Call();
        assertFalse(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED));
        assertFalse(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON));
    }

    @Test
    public void callNotificationUnlocksAndLocksAgain() {
        KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setKeyguardLocked(true);
        // Null options must be passed on as an empty JSON object in params.
        CallNotification.showActivity4call(activity, null);
        assertEquals("{}", app.getNextStartedActivity().getStringExtra("params"));
        // The lock read back through newKeyguardLock must be disabled after the call dismissed a
        // locked keyguard.
        KeyguardManager.KeyguardLock lock = keyguard.newKeyguardLock("check");
        assertFalse(shadowOf(lock).isEnabled());

        // lockAgain must re-enable the keyguard lock and clear keep-screen-on on the window.
        CallNotification.lockAgain(activity);
        assertTrue(shadowOf(lock).isEnabled());
        assertFalse(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }
}
