/*
 * Holds the count a Badge sets; it is 0 until setCount is called.
 */
package com.lanlalix.call.common.system.badge.bo;

/**
 * 徽章参数
 */
public class BadgeOpts {

    /**
     * 徽章数字
     */
    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
