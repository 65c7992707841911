package com.gardazo.xpos;

import java.nio.charset.StandardCharsets;

/** The payload of one frame: command, sub-command, data. */
public class Packet {
	private final byte[] data;

	public Packet(byte[] data) {
		this.data = data;
	}

	public byte[] getBytes(int offset, int length) {
		if (offset < 0 || length < 0 || offset + length > data.length) {
			throw new IndexOutOfBoundsException(offset + "+" + length + " > " + data.length);
		}
		byte[] b = new byte[length];
		System.arraycopy(data, offset, b, 0, length);
		return b;
	}

	public boolean isEmpty() {
		return data.length == 0;
	}

	public char command() {
		return (char) data[0];
	}

	/** The data after command and sub-command, as ASCII. */
	public String text() {
		return data.length < 2 ? "" : new String(data, 2, data.length - 2, StandardCharsets.US_ASCII);
	}
}
