package com.rennetix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The transaction type look-up (job 24). */
@RunWith(RobolectricTestRunner.class)
public class TransactionTypeTest {
	@Test
	public void looksUpNameAndColourByIdOrTextAndNothingForAnUnknownId() {
		assertEquals("PreAuth", TransactionType.getEnumForTransactionType(8).getName());
		assertEquals(Color.parseColor("#99daec"), TransactionType.getEnumForTransactionType("8").getColor());
		assertEquals("BHARAT QR", TransactionType.getEnumForTransactionType("24").getName());
		assertNull(TransactionType.getEnumForTransactionType(99));
	}
}
