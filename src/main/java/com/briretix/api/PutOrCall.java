/*
 * Maps the option side codes "P" and "C" to enum values and back.
 */
package com.briretix.api;

public enum PutOrCall {
	Put("P"), Call("C");

	private String code;

	private PutOrCall(String code) {
		this.code = code;
	}

	/**
	 * Unknown or null codes return null.
	 */
	public static PutOrCall fromCode(String code) {
		for (PutOrCall putOrCall : PutOrCall.values())
			if (putOrCall.code.equals(code))
				return putOrCall;

		return null;
	}

	public String getCode() {
		return code;
	}

}
