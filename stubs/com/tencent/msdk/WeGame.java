/*
 * Stand-in for the app's login SDK, which DnsConfig reads by reflection: the platform ids and the
 * appids that the app sets.
 */
package com.tencent.msdk;

public final class WeGame {

	public static final int WXPLATID = 1;

	public static final int QQPLATID = 2;

	private static final WeGame INSTANCE = new WeGame();

	public String wx_appid;

	public String qq_appid;

	public static WeGame getInstance() {
		return INSTANCE;
	}
}
