/*
 * Contract for launcher-specific ways to show or clear an unread count on the app icon.
 */
package com.lanlalix.call.common.system.badge;

import android.content.Context;

import com.lanlalix.call.common.system.badge.bo.BadgeOpts;

/**
 * 桌面图标徽章
 */
public interface Badge {

    void setBadge(Context context, BadgeOpts badgeOpts);

    void clearBadge();
}
