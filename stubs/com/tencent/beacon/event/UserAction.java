/*
 * Stand-in for the reporting SDK that the library reports its events to. It is not that SDK: it
 * logs each event, its name and its map, as one line through android.util.Log.
 */
package com.tencent.beacon.event;

import android.util.Log;

import java.util.Map;

public final class UserAction {

	private UserAction() {
	}

	public static boolean onUserAction(String eventName, boolean isSucceed, long elapse, long size,
									   Map<String, String> params, boolean isRealTime) {
		Log.i("UserAction", eventName + " success=" + isSucceed + " elapse=" + elapse + " " + params);
		return true;
	}
}
