/*
 * Stand-in for the login SDK's platform: nobody is logged in until its caller sets a login.
 */
package com.tencent.msdk.api;

public final class WGPlatform {

	private static int loginPlatform;

	private static String loginOpenId = "";

	private WGPlatform() {
	}

	public static synchronized void setLogin(int platform, String openId) {
		loginPlatform = platform;
		loginOpenId = openId;
	}

	/**
	 * Fills the record with the current login and returns its platform, 0 when nobody is logged in.
	 */
	public static synchronized int WGGetLoginRecord(LoginRet ret) {
		ret.open_id = loginOpenId;
		return loginPlatform;
	}
}
