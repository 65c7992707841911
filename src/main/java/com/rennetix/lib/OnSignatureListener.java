package com.rennetix.lib;

public interface OnSignatureListener {
	void onSignature(boolean done);
}
