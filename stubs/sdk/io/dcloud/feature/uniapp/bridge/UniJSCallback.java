package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app host's callback (the host is not served): hands a value back to
 * script.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
