/*
 * Builds reply maps in which the code, msg and optional data values are plain HashMap entries
 * under fixed keys. The ok factories default to code 200 and the fail factories to code 400.
 */
package com.lanlalix.call.domain;

import com.lanlalix.call.common.ResultCode;

import java.util.HashMap;

public class Result extends HashMap<String, Object> {

	public static final String CODE_TAG = "code";

	public static final String MSG_TAG = "msg";

	public static final String DATA_TAG = "data";

	public Result() {
	}

	public Result(int code, String msg) {
		super.put(CODE_TAG, code);
		super.put(MSG_TAG, msg);
	}

	/**
	 * The data key is added only when data is non-null, so ok() yields {code=200, msg=null} with
	 * no data entry.
	 */
	public Result(int code, String msg, Object data) {
		super.put(CODE_TAG, code);
		super.put(MSG_TAG, msg);
		if (data != null) {
			super.put(DATA_TAG, data);
		}
	}

	public static Result ok() {
		return Result.build(200, null, null);
	}

	public static Result ok(Object data) {
		return Result.build(200, null, data);
	}

	public static Result ok(int code, Object data) {
		return Result.build(code, null, data);
	}

	/**
	 * fail() and fail(int) share the same default message, and fail() and fail(String) both use
	 * code 400.
	 */
	public static Result fail() {
		return build(400, "sdk插件内部错误", null);
	}

	public static Result fail(ResultCode code) {
		return build(code.getCode(), code.getDesc(), null);
	}

	public static Result fail(int code) {
		return fail(code, "sdk插件内部错误");
	}

	public static Result fail(String msg) {
		return fail(400,  msg);
	}

	public static Result fail(int code, String msg) {
		return build(code, msg, null);
	}

	public static Result build(int code, String msg, Object data) {
		return new Result(code, msg, data);
	}
}
