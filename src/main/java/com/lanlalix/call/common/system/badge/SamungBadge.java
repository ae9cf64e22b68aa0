/*
 * Sets the app icon's badge number on Samsung launchers. It broadcasts a badge-count update
 * carrying the count, the package name and the Const.MAIN_ACTIVITY class.
 */
package com.lanlalix.call.common.system.badge;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanlalix.call.common.system.badge.bo.BadgeOpts;

public class SamungBadge implements Badge {

    /**
     * 通过三星桌面的广播设置角标
     */
    @Override
    public void setBadge(Context context, BadgeOpts badgeOpts) {
        int number = badgeOpts.getCount();
        // Negative counts are ignored. Zero is broadcast like any other count.
        if (number < 0) {
            return;
        }

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", number);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", Const.MAIN_ACTIVITY);
        // A broadcast that no launcher receives simply goes nowhere. Exceptions thrown while
        // sending are logged, not rethrown.
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(Const.TAG, "Failed to set badge", e);
        }
    }

    @Override
    public void clearBadge() {

    }
}
