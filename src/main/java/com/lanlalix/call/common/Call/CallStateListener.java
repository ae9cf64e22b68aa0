/*
 * Forwards telephony call-state changes to a single static callback. registerCallStateListener
 * asks for READ_PHONE_STATE when it is missing, drops any earlier listener, then attaches a new
 * PhoneStateListener whose events go to the stored callback. unregisterCallStateListener detaches
 * that listener and clears the callback, so forwarding stops until the next registration.
 */
package com.lanlalix.call.common.Call;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * 通话状态统一管理类
 */
public class CallStateListener {

    private static final String TAG = "CallStateListener";

    /**
     * The manager, listener and callback are static, so one registration is held at a time. A
     * later call releases the earlier listener, then replaces all three.
     */
    private static TelephonyManager telephonyManager;

    private static PhoneStateListener phoneStateListener;

    private static CallStateCallback callback;

    /**
     * 注册监听电话状态
     */
    public static void registerCallStateListener(Context context, CallStateCallback callback) {
        // The request only opens the system prompt, and registration goes on without waiting for
        // the answer. This branch needs an Activity context for the cast.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    (Activity) context,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    1002 // 回调请求码用于处理结果
            );
        }

        // Detaching first matters because the fields are about to be overwritten. Otherwise the
        // old listener would stay attached with no reference left to remove it.
        unregisterCallStateListener();
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        CallStateListener.callback = callback;

        if (telephonyManager != null) {
            phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String phoneNumber) {
                    super.onCallStateChanged(state, phoneNumber);
                    // Read at event time, so a callback cleared by unregister is not called.
                    if (CallStateListener.callback != null) {
                        CallStateListener.callback.onCallStateChanged(state, phoneNumber); // 回调方法
                    }
                }
            };

            // 注册监听
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * 释放监听器
     */
    public static void unregisterCallStateListener() {
        // Does nothing when no listener is attached. telephonyManager is kept, and a later
        // register replaces it.
        if (telephonyManager != null && phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
            callback = null; // 避免内存泄漏
            Log.d(TAG, "CallStateListener 已释放");
        }
    }

    /**
     * 回调接口定义
     */
    public interface CallStateCallback {
        void onCallStateChanged(int state, String phoneNumber);
    }
}
