/*
 * Picks a badge implementation from the device brand once, when from is called, and forwards
 * setBadge calls to it together with the stored context. A brand without an implementation gets
 * null, so setBadge then only logs a warning.
 */
package com.lanlalix.call.common.system.badge;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.orhanobut.logger.Logger;
import com.lanlalix.call.common.system.badge.bo.BadgeOpts;

import org.apache.commons.lang3.StringUtils;

public class BadgeManager {

    private Context context;

    private Badge badge;

    private BadgeManager() {
    }

    public static BadgeManager from(Context context) {
        BadgeManager manager = new BadgeManager();
        manager.context = context;
        manager.badge = getBadge(context);
        return manager;
    }

    /**
     * 获取特定系统的桌面Badge的实现
     */
    static Badge getBadge(Context context) {
    	Logger.i(Build.BRAND);
        // Brand matching ignores case, so "HUAWEI" and "honor" both select HuaWeiBadge. The first
        // branch that matches wins.
        if (StringUtils.equalsAnyIgnoreCase(Build.BRAND,"Huawei", "HONOR")) {
            return new HuaWeiBadge();
        } else if (StringUtils.equalsAnyIgnoreCase(Build.BRAND,"vivo")) {
            return new VivoBadge();
        } else if (StringUtils.equalsAnyIgnoreCase(Build.BRAND,"OPPO")) {
            return new OppoBadge();
        } else if (StringUtils.equalsAnyIgnoreCase(Build.BRAND,"Xiaomi")) {
        	return new XiaomiBadge();
        }
        else if (StringUtils.equalsAnyIgnoreCase(Build.BRAND,"samsung")) {
            return new SamungBadge();
        }
        return null;
    }


    /**
     * 设置徽章
     */
    public void setBadge(BadgeOpts badgeOpts){
        if (badge == null){
            Log.w(Const.TAG, "Not support badge for this phone!");
            return;
        }
        badge.setBadge(context, badgeOpts);
    }

}
