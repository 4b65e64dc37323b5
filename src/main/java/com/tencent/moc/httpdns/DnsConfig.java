/*
 * Holds the switches and tuning values that steer dns resolution as strings, with flags compared
 * against "1", and offers two static lookups that read the current login record through
 * reflection, so no compile-time dependency on those login classes is needed. getAppId and
 * getOpenId each catch every failure, log it and return a fixed default instead of throwing.
 */
package com.tencent.moc.httpdns;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DnsConfig {

	public String httpDnsEnabled = "1";

	public String localDnsEnabled = "1";

	public String detectEnabled = "0";

	public String detectPort = "80";

	/**
	 * Domains that take the local dns answer; several are separated by ";", while a single entry
	 * must equal the domain exactly.
	 */
	public String excludedDomains = "";

	/**
	 * Parsed with Double.parseDouble as the share of the http dns ttl after which a refresh is
	 * scheduled, e.g. 0.75 with ttl 300 gives 225000 ms.
	 */
	public String refreshFactor = "0.75";

	/**
	 * When "1", both cache hits and fresh lookups return the local dns address whenever one
	 * exists.
	 */
	public String preferLocalDns = "0";

	public String clientIp = "-1";

	public DnsConfig(String errno, String errMsg, String httpDns, String localDns, String detect,
					 String detectPort, String detectCount, String excluded, String refresh, String prefer,
					 String clientIp) {

		httpDnsEnabled = httpDns;
		localDnsEnabled = localDns;
		detectEnabled = detect;
		this.detectPort = detectPort;
		excludedDomains = excluded;
		refreshFactor = refresh;
		preferLocalDns = prefer;
		this.clientIp = clientIp;

	}

	/**
	 * Reads the appid of the current msdk login platform by reflection.
	 *
	 * @return The wx or qq appid, "Unknown" if it can not be read.
	 */
	public static String getAppId() {
		String appId = "Unknown";

		try {
			Class classWgPlatform = Class.forName("com.tencent.msdk.api.WGPlatform");
			Class classLoginRet = Class.forName("com.tencent.msdk.api.LoginRet");
			Class classWeGame = Class.forName("com.tencent.msdk.WeGame");

			Object objLoginRet = classLoginRet.newInstance();

			Method methodWgPlatform = classWgPlatform.getMethod("WGGetLoginRecord", classLoginRet);
			// WGGetLoginRecord fills objLoginRet and returns the login platform as an int, matched
			// against the two constants below; a platform equal to neither leaves "Unknown".
			int loginPlatform = (Integer) methodWgPlatform.invoke(null, objLoginRet);

			Field fieldWXPlatId = classWeGame.getField("WXPLATID");
			Field fieldQQPlatId = classWeGame.getField("QQPLATID");
			int wxPlatId = fieldWXPlatId.getInt(objLoginRet);
			int qqPlatId = fieldQQPlatId.getInt(objLoginRet);

			Method methodWeGame = classWeGame.getMethod("getInstance");
			Object objWeGame = methodWeGame.invoke(null);

			if (loginPlatform == wxPlatId) {
				Field fieldWxAppId = classWeGame.getField("wx_appid");
				appId = (String)fieldWxAppId.get(objWeGame);
			} else if (loginPlatform == qqPlatId) {
				Field fieldQqAppId = classWeGame.getField("qq_appid");
				appId = (String) fieldQqAppId.get(objWeGame);
			}

		} catch (Exception e) {
			Logger.e("get appid failed, msg:" + e.getMessage());
		}

		return appId;
	}

	/**
	 * @return The openId of the msdk login record, "" if it can not be read.
	 */
	public static String getOpenId() {
		String openId = "";

		try {
			Class classWgPlatform = Class.forName("com.tencent.msdk.api.WGPlatform");
			Class classLoginRet = Class.forName("com.tencent.msdk.api.LoginRet");

			Object objLoginRet = classLoginRet.newInstance();

			Method methodWgPlatform = classWgPlatform.getMethod("WGGetLoginRecord", classLoginRet);
			methodWgPlatform.invoke(null, objLoginRet);

			Field fieldOpenId = classLoginRet.getField("open_id");
			// open_id is read only when its declared type is String; any other type leaves the
			// empty result.
			if (fieldOpenId.getType().getName().equals(String.class.getName())) {
				openId = String.valueOf(fieldOpenId.get(objLoginRet));
			}

		} catch (Exception e) {
			Logger.e("get openid failed, msg:" + e.getMessage());
		}

		return openId;
	}
}
