package com.lanlalix.call.domain;

import com.lanlalix.call.common.ResultCode;

/**
 * A Result with typed access, so script still sees the keys code, msg and data.
 */
public class Rst<T> extends Result {

	private Rst(int code, String msg, Object data) {
		super(code, msg, data);
	}

	public int getCode() {
		return (Integer) get(CODE_TAG);
	}

	@SuppressWarnings("unchecked")
	public T getData() {
		return (T) get(DATA_TAG);
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private int code;
		private String msg;
		private Object data;

		/**
		 * Sets the code only, as Result.ok does; a message is given with msg.
		 */
		public Builder status(ResultCode status) {
			this.code = status.getCode();
			return this;
		}

		public Builder code(int code) {
			this.code = code;
			return this;
		}

		public Builder msg(String msg) {
			this.msg = msg;
			return this;
		}

		public Builder data(Object data) {
			this.data = data;
			return this;
		}

		public Rst<Object> build() {
			return new Rst<>(code, msg, data);
		}
	}
}
