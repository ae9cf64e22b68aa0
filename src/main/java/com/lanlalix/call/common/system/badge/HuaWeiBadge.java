/*
 * Sets the app icon's badge number on Huawei launchers. It calls the launcher's badge content
 * provider with the app's package, the Const.MAIN_ACTIVITY class and the count.
 */
package com.lanlalix.call.common.system.badge;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.lanlalix.call.common.system.badge.bo.BadgeOpts;

public class HuaWeiBadge implements Badge {

    /**
     * 通过华为桌面的 ContentProvider 设置角标
     */
    @Override
    public void setBadge(Context context, BadgeOpts badgeOpts) {
        int number = badgeOpts.getCount();
        // A negative count sends nothing. Zero is passed through, so a count of 0 is set rather
        // than skipped.
        if (number < 0) {
            return;
        }

        Bundle extra = new Bundle();
        extra.putString("package", context.getPackageName());
        extra.putString("class", Const.MAIN_ACTIVITY);
        extra.putInt("badgenumber", number);
        // Any failure of the provider call is caught and logged, including on a phone without this
        // launcher. It is not passed on to the caller.
        try {
            context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                    "change_badge", null, extra);
        } catch (Exception e) {
            Log.e(Const.TAG, "Failed to set badge", e);
        }
    }

    @Override
    public void clearBadge() {

    }
}
