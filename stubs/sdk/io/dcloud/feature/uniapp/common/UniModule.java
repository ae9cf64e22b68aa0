package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.AbsSDKInstance;

/**
 * Stand-in for the uni-app host's module base (the host is not served): the host creates the
 * module and sets both instance fields before it calls a method.
 */
public abstract class UniModule {
    public AbsSDKInstance mUniSDKInstance;
    public AbsSDKInstance mWXSDKInstance;
}
