/*
 * Bridges call-related actions from uni-app JavaScript to CallNotification and KeepAliveManager,
 * passing the instance's Context to each. initPlugin starts keep-alive only when "withKeepAlive"
 * is true. keepAlive starts it with the caller's options and reports back through a callback. The
 * two activity methods run on the UI thread, and showActivity4call calls wakePhone before
 * toAppForeground.
 */
package com.lanlalix.call;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.orhanobut.logger.Logger;
import com.lanlalix.call.common.ResultCode;
import com.lanlalix.call.common.system.CallNotification;
import com.lanlalix.call.common.system.keepalive.KeepAliveManager;
import com.lanlalix.call.domain.Rst;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class WeCallModule extends UniModule {

    @UniJSMethod(uiThread = false)
    public void initPlugin(JSONObject opt) {
        Context ctx = mUniSDKInstance.getContext();
        // Null options or a missing key leave keep-alive off; when it is on, it starts with null
        // options rather than opt.
        boolean keepAlive = opt != null && opt.getBooleanValue("withKeepAlive");
        if (keepAlive) {
            KeepAliveManager.startKeepAlive(ctx, null);
        }
    }

    @UniJSMethod(uiThread = false)
    public void showNotify(JSONObject opt) {
        CallNotification.showNotify(mUniSDKInstance.getContext(), opt);
    }

    @UniJSMethod(uiThread = false)
    public void cancelNotify() {
        CallNotification.cancelNotify(mUniSDKInstance.getContext());
    }

    @UniJSMethod(uiThread = true)
    public void showActivity4call(JSONObject opt) {
        Logger.i("start to active call activity");
        Context ctx = mUniSDKInstance.getContext();
        CallNotification.wakePhone(ctx);
        CallNotification.toAppForeground(ctx, opt);
    }

    @UniJSMethod(uiThread = true)
    public void releaseLock4Call() {
        Logger.i("Start to release lock for call!");
        Context ctx = mUniSDKInstance.getContext();
        CallNotification.toAppBackground(ctx);
    }

    @UniJSMethod(uiThread = false)
    public void keepAlive(JSONObject opt, UniJSCallback cb) {
        KeepAliveManager.startKeepAlive(mUniSDKInstance.getContext(), opt);
        // OK is sent once startKeepAlive returns; if that call throws, the callback is not
        // invoked.
        Rst rst = Rst.newBuilder().status(ResultCode.OK).build();
        cb.invoke(rst);
    }
}
