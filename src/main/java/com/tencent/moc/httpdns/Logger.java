/*
 * Wraps android.util.Log under the "WGGetHostByName" tag, which SecondaryServerTest reads back
 * through ShadowLog; isDebug is one static switch for every caller.
 */
package com.tencent.moc.httpdns;

import android.util.Log;

/**
 * Logs under one tag; d, i and w only when isDebug is set, e always.
 */
final class Logger {

	private static final String TAG = "WGGetHostByName";

	static boolean isDebug = false;

	static void d(String msg) {
		if (isDebug) {
			Log.d(TAG, msg);
		}
	}

	static void i(String msg) {
		if (isDebug) {
			Log.i(TAG, msg);
		}
	}

	static void w(String msg) {
		if (isDebug) {
			Log.w(TAG, msg);
		}
	}

	static void e(String msg) {
		Log.e(TAG, msg);
	}
}
