package com.gardazo.xpos;

public class DebugLog {
	public static void debug(String msg) {
		TraceLog.debug(msg);
	}
}
