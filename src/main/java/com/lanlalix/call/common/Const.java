/*
 * Holds one shared constant, the application name.
 */
package com.lanlalix.call.common;

public class Const {

    public static final String APP_NAME = "Sam4Gcall";
}
