package com.rennetix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.json.JSONArray;
import org.junit.Test;

/** Set-up and the session with the gateway (jobs 1, 2 and 9). */
public class SessionTest extends LibTestBase {

	@Test
	public void firstRequestShakesHandsAndLogsInLaterOnesReuseTheSession() throws Exception {
		mos.doChequeCash("CASH", 12.5, "Asha", "", "bill-1");
		assertEquals("7", result().getResultStatus());
		mos.getTransactionHistory("10");
		ResultData history = result();
		assertEquals("12", history.getResultStatus());
		JSONArray transactions = history.getData().getJSONArray("transactions");
		assertEquals("12.50", transactions.getJSONObject(0).getString("amount"));
		assertEquals(1, count("/handshake"));
		assertEquals(1, count("/login"));
	}

	@Test
	public void wrongPinReachesTheAppAsAFailure() throws Exception {
		initialise("9999", false, "bluetooth");
		mos.getTransactionHistory("10");
		ResultData failure = result();
		assertFalse(failure.getResultValue());
		assertEquals("AF", failure.getReasonCode());
		assertEquals(0, count("/history"));
	}

	@Test
	public void expiredSessionIsReportedAndTheNextRequestLogsInAgain() throws Exception {
		mos.getTransactionHistory("10");
		result();
		gateway.expireSessions();
		mos.getTransactionHistory("10");
		assertEquals("MD01", result().getReasonCode());
		mos.getTransactionHistory("10");
		assertEquals("12", result().getResultStatus());
		assertEquals(2, count("/login"));
	}

	@Test
	public void missingPermissionGivesMD40AndNoNetworkMD17() throws Exception {
		mos.processTransaction("order-1", 10.0, 10.0, "ship-1");
		assertEquals("MD40", result().getReasonCode());
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		mos.getTransactionHistory("10");
		assertEquals("MD17", result().getReasonCode());
		assertEquals(0, gateway.requests().size());
	}
}
