package com.rennetix.lib;

import com.gardazo.xpos.ByteUtil;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES (DESede, ECB, PKCS5 padding) on a 48-digit hex key; cipher text travels as Base64.
 */
public class DES3ede {

	/** Encrypts text; returns Base64. */
	public static String ED(String hexKey, String text) {
		return Base64.encodeToString(run(Cipher.ENCRYPT_MODE, hexKey, text.getBytes(StandardCharsets.UTF_8)), false);
	}

	/** Decrypts Base64 cipher text; returns the text. */
	public static String DD(String hexKey, String data) {
		return new String(run(Cipher.DECRYPT_MODE, hexKey, android.util.Base64.decode(data, android.util.Base64.NO_WRAP)),
				StandardCharsets.UTF_8);
	}

	private static byte[] run(int mode, String hexKey, byte[] input) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(ByteUtil.hex2ByteArray(hexKey), "DESede"));
			return cipher.doFinal(input);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
}
