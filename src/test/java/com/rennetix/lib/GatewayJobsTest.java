package com.rennetix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.Locale;
import java.util.Map;

import org.junit.Test;

/** The gateway jobs (3 to 13 and 19), each called as an app calls it. */
public class GatewayJobsTest extends LibTestBase {

	private String cash(double amount, String bill) throws Exception {
		mos.doChequeCash("CASH", amount, "Asha", "", bill);
		return result().getTransactionId();
	}

	private Map<String, String> transaction(String id) {
		return gateway.transactions().stream().filter(t -> id.equals(t.get("transactionId"))).findFirst().get();
	}

	@Test
	public void chequeThenCashSendsNoLeftoverChequeNumber() throws Exception {
		mos.doChequeCash("CHEQUE", 40.0, "Ravi", "000123", "bill-2");
		ResultData cheque = result();
		assertEquals("7", cheque.getResultStatus());
		assertEquals("000123", transaction(cheque.getTransactionId()).get("chequeNumber"));
		mos.doChequeCash("CASH", 5.0, "Ravi", "000123", "bill-3");
		assertTrue(result().getResultValue());
		assertEquals("", lastRequest("/cashcheque").get("chequeNumber"));
		assertEquals("Ravi", lastRequest("/cashcheque").get("customerName"));
	}

	@Test
	public void cashAmountKeepsItsDotUnderACommaLocale() throws Exception {
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("12.50", transaction(cash(12.5, "bill-1")).get("amount"));
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void lostAnswerCarriesNoEarlierRefusalsCode() throws Exception {
		mos.doChequeCash("CHEQUE", 40.0, "Ravi", "", "bill-2");
		assertEquals("13", result().getReasonCode());
		gateway.stop();
		mos.getTransactionHistory("4");
		ResultData lost = result();
		assertFalse(lost.getResultValue());
		assertEquals("", lost.getReasonCode());
	}

	@Test
	public void invoiceLookUpFindsAUsedBillAndNotAFreeOne() throws Exception {
		String id = cash(12.5, "bill-1");
		mos.getMetaData("bill-1");
		ResultData found = result();
		assertEquals("18", found.getResultStatus());
		assertEquals(id, found.getTransactionId());
		mos.getMetaData("bill-9");
		assertEquals("MD29", result().getReasonCode());
	}

	@Test
	public void tipVoidAndRefusals() throws Exception {
		String id = cash(20.0, "bill-1");
		mos.addTipAmount(2.0, Long.valueOf(id));
		assertEquals("9", result().getResultStatus());
		assertEquals("2.00", transaction(id).get("tipAmount"));
		mos.doVoid(id);
		assertEquals("7", result().getResultStatus());
		assertEquals("VOIDED", transaction(id).get("status"));
		mos.addTipAmount(1.0, Long.valueOf(id));
		ResultData tipOnVoided = result();
		assertFalse(tipOnVoided.getResultValue());
		assertEquals("12", tipOnVoided.getReasonCode());
		mos.doVoid("999999");
		ResultData unknown = result();
		assertFalse(unknown.getResultValue());
		assertTrue(unknown.getReason().contains("999999"));
	}

	@Test
	public void receiptAndSettlement() throws Exception {
		String id = cash(12.5, "bill-1");
		cash(7.5, "bill-2");
		mos.getReceipt(id);
		ResultData receipt = result();
		assertEquals("6", receipt.getResultStatus());
		assertEquals("12.50", receipt.getTransactionAmount());
		mos.doSettlement();
		ResultData settled = result();
		assertEquals("8", settled.getResultStatus());
		assertEquals("20.00", settled.getData().getString("total"));
		assertEquals("SETTLED", transaction(id).get("status"));
	}

	@Test
	public void receiptBySmsAndEmailAndPayByLink() throws Exception {
		String id = cash(12.5, "bill-1");
		mos.sendSMS(Long.valueOf(id), "9876543210");
		assertEquals("10", result().getResultStatus());
		mos.sendEmail(id, "asha@mail.example");
		assertEquals("11", result().getResultStatus());
		mos.callToSMSPay("asha@mail.example", 30.0, "order-7");
		assertEquals("10 Payby link", result().getResultStatus());
		assertEquals("asha@mail.example", lastRequest("/payByLink").get("custEmailAddress"));
		assertEquals("[sms:9876543210:" + id + ", email:asha@mail.example:" + id + ", link:asha@mail.example:"
				+ (Long.valueOf(id) + 1) + "]", gateway.outbox().toString());
	}

	@Test
	public void keyDownloadAndLogonCarryTheSession() throws Exception {
		mos.callToTMK_DOWNLOAD();
		assertTrue(result().getData().has("tmk"));
		mos.callToLOGON();
		assertTrue(result().getData().has("twk"));
		assertEquals(Rennetix.controller.getSessionID(), lastRequest("/logon").get("sessionId"));
	}

	@Test
	public void locationIsReportedAndCarriedByEveryRequest() throws Exception {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(19.07);
		here.setLongitude(72.87);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		mos.getLocation();
		assertEquals("19.07,72.87", result().getReason());
		mos.getTransactionHistory("5");
		result();
		assertEquals("19.07", lastRequest("/history").get("latitude"));
	}
}
