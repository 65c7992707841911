package com.rennetix.lib;

import org.json.JSONObject;

/**
 * The outcome of one job, as Controller.setObjectOfResultData builds it.
 */
public class ResultData {
	private String resultStatus, reasonCode, reason, transactionId, transactionAmount;
	private Boolean resultValue;
	private JSONObject data;

	public ResultData() {
	}

	ResultData(String resultStatus, Boolean resultValue, String reasonCode, String reason,
			String transactionId, String transactionAmount, JSONObject data) {
		this.resultStatus = resultStatus;
		this.resultValue = resultValue;
		this.reasonCode = reasonCode;
		this.reason = reason;
		this.transactionId = transactionId;
		this.transactionAmount = transactionAmount;
		this.data = data;
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public Boolean getResultValue() {
		return resultValue;
	}

	public String getReasonCode() {
		return reasonCode;
	}

	public String getReason() {
		return reason;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public String getTransactionAmount() {
		return transactionAmount;
	}

	public JSONObject getData() {
		return data;
	}

	@Override
	public String toString() {
		return "ResultData{" + resultStatus + ", " + resultValue + ", " + reasonCode + ", " + reason
				+ ", transactionId=" + transactionId + ", amount=" + transactionAmount + ", data=" + data + "}";
	}
}
