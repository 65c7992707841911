package com.rennetix.lib;

import android.widget.FrameLayout;

/**
 * The library's entry points, implemented by MosCallback.
 */
public interface TransactionCallback {
	void initialise(String userName, String password, TransactionResult transactionResult);

	ResultData processTransaction(String orderId, Double paymentAmount, Double orderAmount, String shipperId);

	String getMetaData(String invoiceNo);

	void initializeSignatureView(FrameLayout container, String primaryColor, String secondaryColor);
}
