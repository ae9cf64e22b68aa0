/*
 * Sets the icon badge count on vivo launchers by one of two routes, chosen on each call from
 * system properties. Newer systems get a call to the launcher's content provider, and older ones
 * get a broadcast carrying the same package, activity and count. isSupportNewAPI reads the OS name
 * and version through reflection on SystemProperties and compares the version with PhoneInfo.
 */
package com.lanlalix.call.common.system.badge;

import android.annotation.SuppressLint;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.lanlalix.call.common.system.badge.bo.BadgeOpts;
import com.lanlalix.call.domain.PhoneInfo;

import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;

public class VivoBadge implements Badge {

    @Override
    public void setBadge(Context context, BadgeOpts badgeOpts) {
        if (isSupportNewAPI()) {
            setBadgeByNewAPI(context, badgeOpts);
        } else {
            setBadgeByOldAPI(context, badgeOpts);
        }
    }

    @Override
    public void clearBadge() {

    }

    /**
     * 通过 vivo 桌面的 ContentProvider 设置角标
     */
    public void setBadgeByNewAPI(Context context, BadgeOpts badgeOpts) {
        int number = badgeOpts.getCount();
        // A count of zero is passed on, so the launcher clears the badge.
        if (number < 0) {
            return;
        }

        Uri uri = Uri.parse("content://com.vivo.abe.provider.launcher.notification.num");
        Bundle extra = new Bundle();
        extra.putString("package", context.getPackageName());
        extra.putString("class", Const.MAIN_ACTIVITY);
        extra.putInt("badgenumber", number);
        ContentProviderClient contentProviderClient = null;
        try {
        	// An unstable client keeps a crash of the launcher process from taking this app down
        	// with it. The client must be closed, which the finally block does.
        	contentProviderClient = context.getContentResolver().acquireUnstableContentProviderClient(uri);
        	if (contentProviderClient != null) {
        		// A null reply bundle makes this throw, and the catch below logs it.
        		contentProviderClient.call("change_badge", null, extra).getInt("result");
        	} else {
        		Log.e(Const.TAG, "Failed to set badge");
        	}
        } catch (Exception e) {
        	Log.e(Const.TAG, "Failed to set badge", e);
        }
        finally {
        	if (contentProviderClient != null) {
        		contentProviderClient.close();
        	}
        }
    }


    public void setBadgeByOldAPI(Context context, BadgeOpts badgeOpts) {
        int number = badgeOpts.getCount();
        // Negative counts are dropped, while zero is sent so the launcher can clear the count.
        if (number < 0) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
        // FLAG_RECEIVER_INCLUDE_BACKGROUND 为隐藏字段，需通过反射获取
        intent.addFlags(invokeIntentFlag(Intent.class.getCanonicalName(), "FLAG_RECEIVER_INCLUDE_BACKGROUND", 0));
        intent.putExtra("packageName", context.getPackageName());
        intent.putExtra("className", Const.MAIN_ACTIVITY);
        intent.putExtra("notificationNum", number);
        // Sent without a target package, so any receiver registered for this action can get it.
        context.sendBroadcast(intent);
    }

    /**
     * 通过反射读取类的静态 int 字段，失败时返回默认值
     */
    private int invokeIntentFlag(String className, String fieldName, int defaultVal) {
        // Falls back to defaultVal on any failure. For example, a missing field gives 0, so
        // addFlags adds no flag.
        try {
            Class clazz = Class.forName(className);
            // The Class object is passed as the receiver, which is ignored when reading a static
            // field.
            Object field = clazz.getField(fieldName).get(clazz);
            if(field != null)
                defaultVal = (int) field;
        } catch (Exception ex) {
            Log.e(Const.TAG, "Failed to get intent flag for vivo!", ex);
        }
        return defaultVal;
    }
    
    private boolean isSupportNewAPI() {
    	Method method;
    	String osName = "";
    	String osVersion = "";
        try {
            // SystemProperties is a hidden class, so it is loaded by name. If loading fails, both
            // strings stay empty.
            @SuppressLint("PrivateApi") Class clazz=Class.forName("android.os.SystemProperties");
            method=clazz.getMethod("get", String.class, String.class);
            method.setAccessible(true);
            osName = (String) method.invoke(null,"ro.vivo.os.name", "");
            osVersion = (String) method.invoke(null,"ro.vivo.os.version", "");
        } catch (Exception ex) {
            Log.e(Const.TAG, "Failed to get OS information for vivo!", ex);
        }
        
        Log.d(Const.TAG, String.format("osName: %s, osVer: %s", osName, osVersion));
        // Versions are compared part by part as numbers: "13.0" beats "12.0" and "9.0" does not,
        // and "12.0" does not beat itself. Any OS named Origin uses the new API, whatever its version.
        PhoneInfo phoneInfo = new PhoneInfo();
        phoneInfo.setOsVersion(osVersion);
        // An empty OS name, as after a failed lookup, matches none of the three names, so the old
        // broadcast route is used.
        return (StringUtils.containsIgnoreCase(osName, "Funtouch") && phoneInfo.compareVersion("12.0") > 0)
        	|| (StringUtils.containsIgnoreCase(osName, "vos") && phoneInfo.compareVersion("2.0") > 0)
        	|| StringUtils.containsIgnoreCase(osName, "Origin");
    }
}
