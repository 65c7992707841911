package com.rennetix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;

/**
 * Bharat QR (job 14): from the gateway over HTTPS, or built from the QR data stored earlier. The
 * JDK's own TLS serves the stand-in, so Robolectric's Conscrypt provider is left out.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BharatQrTest extends LibTestBase {

	@Before
	public void startQr() throws Exception {
		gateway.startQr();
	}

	@Test
	public void qrFromTheGatewayThenFromStoredDataWithNoRequest() throws Exception {
		mos.generateBharatQR(25.0, "table 4", "9876543210", false);
		ResultData qr = result();
		assertEquals("qr_code", qr.getResultStatus());
		assertEquals("25.00", qr.getTransactionAmount());
		assertTrue(qr.getData().getString("qrString").endsWith("&tr=" + qr.getTransactionId() + "&am=25.00&tn=table 4"));
		assertEquals("PENDING", gateway.transactions().get(0).get("status"));
		int requests = gateway.requests().size();
		mos.generateBharatQR(30.0, "table 5", "9876543210", false);
		ResultData stored = result();
		assertEquals("30.00", stored.getTransactionAmount());
		assertTrue(stored.getData().getString("qrString").contains("am=30.00&tn=table 5"));
		assertEquals(requests, gateway.requests().size());
	}

	@Test
	public void staticQrReportsNoAmount() throws Exception {
		mos.generateBharatQR(25.0, "counter", "9876543210", true);
		assertEquals("00", result().getTransactionAmount());
	}

	@Test
	public void statusPendingThenPaidAndUnknownIdRefused() throws Exception {
		mos.generateBharatQR(25.0, "table 4", "9876543210", false);
		String id = result().getTransactionId();
		mos.checkBharatQRStatus(id);
		assertEquals("PENDING", result().getData().getString("status"));
		gateway.markPaid(id, "25.00");
		mos.checkBharatQRStatus(id);
		ResultData paid = result();
		assertEquals("PAID", paid.getData().getString("status"));
		assertEquals("25.00", paid.getTransactionAmount());
		mos.checkBharatQRStatus("424242");
		assertFalse(result().getResultValue());
	}
}
