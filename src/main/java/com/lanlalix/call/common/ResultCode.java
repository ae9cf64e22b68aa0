package com.lanlalix.call.common;

/**
 * Status of a reply to script: the code that script reads and a short description.
 */
public enum ResultCode {

    OK(200, "OK"),

    INTERNAL_SERVER_ERROR(500, "Internal server error");

    private final int code;

    private final String desc;

    ResultCode(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
