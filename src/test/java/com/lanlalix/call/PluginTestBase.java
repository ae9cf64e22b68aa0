/*
 * Provides the Robolectric fixture that every plugin test extends. Each test gets a fresh
 * activity, the phone set up by StandInPhone, and an SDK instance whose global events are recorded
 * as "name JSON" strings in events. module wires a module to that instance and json parses
 * options. callback and idle drive the main looper so that posted work and callbacks finish before
 * assertions.
 */
package com.lanlalix.call;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanlalix.call.domain.Rst;
import com.lanlalix.call.host.ShadowServiceRunner;
import com.lanlalix.call.host.StandInPhone;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The host's part in a test: the stand-in phone, one SDK instance that records global events,
 * and modules called as the host calls them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {

    protected Activity activity;
    /**
     * A thread-safe list, so an event fired off the main thread can be added while a test reads or
     * clears it.
     */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    protected AbsSDKInstance instance;

    @Before
    public void setUpPhone() throws Exception {
        // Runs before the activity is built; WeCallTest looks up started services through
        // ShadowServiceRunner.running().
        ShadowServiceRunner.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        StandInPhone.setUp(activity);
        instance = new AbsSDKInstance(activity) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                // Gives strings such as onCallState {"state":1}, which tests compare whole or by
                // prefix.
                events.add(eventName + " " + JSON.toJSONString(params));
            }
        };
    }

    protected <T extends UniModule> T module(T module) {
        // Both fields are set so module code that reads either one reaches the recording instance.
        module.mUniSDKInstance = instance;
        module.mWXSDKInstance = instance;
        return module;
    }

    protected static JSONObject json(String text) {
        return JSON.parseObject(text);
    }

    /**
     * Makes the call with a callback and returns the callback's value, running the main looper
     * while it waits.
     */
    protected Rst<?> callback(Consumer<UniJSCallback> call) throws Exception {
        CompletableFuture<Object> value = new CompletableFuture<>();
        // The future's complete method serves as the callback, so the first invocation supplies
        // the value and any later one is ignored.
        call.accept(value::complete);
        long deadline = System.currentTimeMillis() + 5000;
        // Polls for up to 5000 ms, idling the main looper on each pass so posted callbacks can
        // fire, and sleeping 10 ms so work on other threads can progress.
        while (!value.isDone() && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(10);
        }
        // A timeout fails here with a message instead of blocking forever on get.
        assertTrue("callback invoked", value.isDone());
        return (Rst<?>) value.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
