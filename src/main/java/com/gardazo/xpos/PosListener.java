package com.gardazo.xpos;

/** Told about the reader's own trade request and a lost link. */
public interface PosListener {
	void onGetPosComm(int mode, String amount, String posid);

	void onRequestQposDisconnected();
}
