/*
 * Holds one detection's values, all as strings; the tests read it back from
 * WGGetHostByName.detectMap, where an answer that could not be reached gets the time "-1".
 */
package com.tencent.moc.httpdns;

/**
 * The result of one port connectivity detection of a domain's two answers.
 */
class DetectRecord {

	String id;

	String appId;

	String openId;

	String domain;

	String ldnsIp;

	String ldnsTime;

	String hdnsIp;

	String hdnsTime;

	String hdnsPingTime;

	String ldnsPingTime;

	String hdnsClientIp;

	String clientIp;

	String port;
}
