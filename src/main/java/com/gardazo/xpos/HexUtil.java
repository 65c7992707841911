package com.gardazo.xpos;

public class HexUtil {
	public static String byteArray2Hex(byte[] b) {
		return ByteUtil.byteArray2Hex(b);
	}
}
