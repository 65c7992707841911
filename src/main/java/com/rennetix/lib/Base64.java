package com.rennetix.lib;

public class Base64 {
	/**
	 * @param wrap whether lines are broken every 76 characters
	 */
	public static String encodeToString(byte[] data, boolean wrap) {
		return android.util.Base64.encodeToString(data, wrap ? android.util.Base64.DEFAULT
				: android.util.Base64.NO_WRAP);
	}
}
