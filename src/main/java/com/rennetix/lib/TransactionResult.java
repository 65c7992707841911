package com.rennetix.lib;

/**
 * The merchant app's callback: every job ends in one ResultData handed to it.
 */
public interface TransactionResult {
	void onTransactionResult(ResultData resultData);
}
