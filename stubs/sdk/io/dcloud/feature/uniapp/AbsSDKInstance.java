package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the uni-app host's SDK instance (the host is not served): the host subclasses it
 * and delivers each global event to script.
 */
public abstract class AbsSDKInstance {

    private final Context context;

    protected AbsSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public abstract void fireGlobalEventCallback(String eventName, Map<String, Object> params);
}
