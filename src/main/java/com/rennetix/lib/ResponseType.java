package com.rennetix.lib;

import org.json.JSONObject;

/**
 * The gateway's answer kinds, by the "result" field. Each constant keeps the failure flag, message
 * and JSON of the latest answer of its kind.
 */
public enum ResponseType {
	ERROR, IDK, SUCCESS, IB, SI, UB, CP, AF, DA, DNA, DNR, UROD, UNKNOWN;

	private boolean failure;
	private String message;
	private JSONObject jsonObject;

	public static ResponseType getResponseType(String result) {
		for (ResponseType type : values()) {
			if (type.name().equalsIgnoreCase(result)) {
				return type;
			}
		}
		return UNKNOWN;
	}

	public boolean isFailure() {
		return failure;
	}

	public void setFailure(boolean failure) {
		this.failure = failure;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public JSONObject getJsonObject() {
		return jsonObject;
	}

	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}
}
