/*
 * Runs, under Robolectric, a script of module calls against the four modules, which share one SDK
 * instance that prints each global event. The script is the file named by the calls property, with
 * one call per line. run splits each line at its first space into Module.method and a JSON array
 * of arguments. call sends Phone lines to worldEvent. Otherwise it finds the annotated method by
 * reflection, gives each UniJSCallback parameter a callback that prints, invokes the method, and
 * idles the main looper for up to five seconds until a callback arrives. After each line,
 * showScreen prints notifications and started activities that it has not printed before.
 */
package com.lanlalix.call.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.lanlalix.call.Common;
import com.lanlalix.call.PCMPlayerModule;
import com.lanlalix.call.RingModule;
import com.lanlalix.call.WeCallModule;
import com.taobao.weex.annotation.JSMethod;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Example host, a stand-in for the uni-app host (not served): under Robolectric it loads the four
 * modules on one SDK instance, runs the calls in the file named by the setting calls (one
 * "Module.method [JSON arguments]" a line) and prints what comes back to script and what the phone
 * shows. "Phone.plugHeadset", "Phone.unplugHeadset" and "Phone.callState [state]" are world events.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    private final Map<String, UniModule> modules = new LinkedHashMap<>();
    private final Set<String> shownNotifications = new HashSet<>();
    private final AtomicInteger callbacks = new AtomicInteger();
    private Activity activity;
    private AudioDeviceInfo headset;

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        StandInPhone.setUp(activity);
        StandInRouter.ensureStarted();
        AbsSDKInstance instance = new AbsSDKInstance(activity) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                print("  event " + eventName + ": " + JSON.toJSONString(params));
            }
        };
        for (UniModule module : new UniModule[]{new Common(), new PCMPlayerModule(), new RingModule(), new WeCallModule()}) {
            module.mUniSDKInstance = instance;
            module.mWXSDKInstance = instance;
            modules.put(module.getClass().getSimpleName(), module);
        }
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "stubs/calls.txt")), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            print("> " + line);
            int space = line.indexOf(' ');
            String name = space < 0 ? line : line.substring(0, space);
            JSONArray args = space < 0 ? new JSONArray() : JSON.parseArray(line.substring(space + 1));
            try {
                call(name.substring(0, name.indexOf('.')), name.substring(name.indexOf('.') + 1), args);
            } catch (Throwable e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                print("  exception: " + cause);
            }
            showScreen();
        }
    }

    private void call(String moduleName, String methodName, JSONArray args) throws Exception {
        if ("Phone".equals(moduleName)) {
            worldEvent(methodName, args);
            return;
        }
        UniModule module = modules.get(moduleName);
        Method method = null;
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(methodName) && (m.isAnnotationPresent(UniJSMethod.class) || m.isAnnotationPresent(JSMethod.class))) {
                method = m;
            }
        }
        if (method == null) {
            throw new NoSuchMethodException(moduleName + "." + methodName);
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        boolean waitsForCallback = false;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == UniJSCallback.class) {
                waitsForCallback = true;
                values[i] = (UniJSCallback) data -> {
                    print("  callback: " + JSON.toJSONString(data));
                    callbacks.incrementAndGet();
                };
            } else if (i < args.size()) {
                values[i] = TypeUtils.castToJavaBean(args.get(i), types[i]);
            }
        }
        int before = callbacks.get();
        // The main thread is this one: uiThread methods, and the others too, run here.
        Object result = method.invoke(module, values);
        if (method.getReturnType() != void.class) {
            print("  return: " + JSON.toJSONString(result));
        }
        // A callback may come later from another thread: the main looper runs meanwhile.
        long deadline = System.currentTimeMillis() + 5000;
        do {
            runMainLooper();
            if (!waitsForCallback || callbacks.get() > before) {
                break;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < deadline);
    }

    private void worldEvent(String event, JSONArray args) {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if ("plugHeadset".equals(event)) {
            headset = StandInPhone.sink(AudioDeviceInfo.TYPE_WIRED_HEADSET, 3, "Headset");
            shadowOf(audio).addOutputDevice(headset, true);
            shadowOf(audio).addAvailableCommunicationDevice(headset, false);
        } else if ("unplugHeadset".equals(event)) {
            shadowOf(audio).removeAvailableCommunicationDevice(headset, false);
            shadowOf(audio).removeOutputDevice(headset, true);
        } else if ("callState".equals(event)) {
            shadowOf(activity.getSystemService(TelephonyManager.class)).setCallState(args.getIntValue(0));
        }
        runMainLooper();
    }

    /**
     * Runs what has come due on the main looper, as a phone's main thread would.
     */
    private void runMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Prints each notification newly shown, and each activity newly started.
     */
    private void showScreen() {
        Application app = activity.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
            Notification n = sbn.getNotification();
            String shown = sbn.getId() + " " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (shownNotifications.add(shown)) {
                print("  notification " + shown);
            }
        }
        for (Service service : ShadowServiceRunner.running()) {
            Notification n = shadowOf(service).getLastForegroundNotification();
            String shown = service.getClass().getSimpleName() + " in the foreground: "
                    + (n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (n != null && shownNotifications.add(shown)) {
                print("  " + shown);
            }
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName component = started.getComponent();
            JSONObject extras = new JSONObject();
            Bundle bundle = started.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    extras.put(key, bundle.get(key));
                }
            }
            print("  activity: " + (component != null ? component.flattenToShortString() : started.getAction())
                    + (started.getData() != null ? " " + started.getData() : "") + " " + extras);
        }
    }

    private static synchronized void print(String text) {
        System.out.println(text);
    }
}
