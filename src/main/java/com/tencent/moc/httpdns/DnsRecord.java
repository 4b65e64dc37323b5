/*
 * Mutable per-domain state that the tests find in WGGetHostByName.dnsCache; query times are
 * millisecond longs, while the answer values stay strings.
 */
package com.tencent.moc.httpdns;

/**
 * The state of one domain's resolution: both answers, the chosen one and what the report needs.
 */
class DnsRecord {

	String domain;

	// The chosen ip that getAddrByName returns
	String dns;

	String hdnsIp;

	String ldnsIp;

	// Ttl and client ip from the httpdns answer
	String ttl;

	String clientIp;

	String netType;

	String ssid;

	// Query times in milliseconds
	long hdnsTime;

	long ldnsTime;

	long hdnsStartTime;

	long ldnsStartTime;

	/**
	 * Set when the object is constructed, so the record's age counts from its creation and not
	 * from either query.
	 */
	long startTime = System.currentTimeMillis();
}
