package com.rennetix.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.rennetix.lib.MosCallback;
import com.rennetix.lib.ResultData;

/**
 * A merchant app's screen: it asks the library for the last ten transactions and shows the result.
 */
public class MerchantActivity extends Activity {
	TextView resultView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resultView = new TextView(this);
		resultView.setText("Waiting for the gateway...");
		setContentView(resultView);

		MosCallback mos = new MosCallback(this);
		mos.initialise("merchant", "1234", this::show);
		mos.initialiseFields("SALE", "9876543210", "", false, "customer@mail.example", "ref-1", "bluetooth",
				"16-12-2026", "0.00");
		mos.getTransactionHistory("10");
	}

	private void show(ResultData result) {
		resultView.setText(result.toString());
	}
}
