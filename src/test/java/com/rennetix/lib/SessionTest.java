package com.rennetix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

/** Set-up, the session with the gateway and the trace log (jobs 1, 2, 9 and 26). */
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

	@Test
	public void caughtExceptionIsLoggedEncryptedAndReportedAsMD34() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new ReaderException(new IllegalStateException("card gone"), " test", Rennetix.controller);
		assertEquals("MD34", result().getReasonCode());
		File log = new File(Environment.getExternalStorageDirectory(), "RennetixJar").listFiles()[0];
		String text = new String(Files.readAllBytes(log.toPath()));
		assertTrue(text.contains("Exception is: "));
		assertFalse(text.contains("Exception is: java.lang.IllegalStateException"));
	}
}
