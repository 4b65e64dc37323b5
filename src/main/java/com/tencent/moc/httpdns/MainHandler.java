/*
 * Gathers asynchronous DNS results on a Looper thread and decides when a lookup is finished.
 * Messages 1 to 4 carry a DnsRecord and are dispatched to WGGetHostByName's result, timeout and
 * cache-expiry handlers. Unless the resolver has timed out, the enabled resolvers in dnsConfig and
 * its httpDnsResolved and localDnsResolved flags decide whether enough results have arrived. When
 * they have, it picks record.dns, removes the timeout message and wakes threads waiting on
 * resolver.lock. It then clears the flags, reports the result, and may start a DetectTask if the
 * two addresses disagree.
 */
package com.tencent.moc.httpdns;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class MainHandler extends Handler {
	WGGetHostByName resolver;
	public MainHandler(final WGGetHostByName resolver,
	                   final Looper looper) {
		super(looper);
		this.resolver = resolver;
	}

	@Override
	public final void handleMessage(final Message msg) {
		Logger.i("MainHandler receive message " + msg.what);

		DnsRecord record = (DnsRecord)msg.obj;
		// A message without a record or domain still wakes threads waiting on the lock, so they
		// are released without a result.
		if (record == null || record.domain == null) {
			synchronized (this.resolver.lock) {
				this.resolver.lock.notifyAll();
				Logger.w("handler mLock notify");
			}
			return;
		}

		// Codes: 1 httpdns result, 2 local DNS result, 3 timeout, 4 expire the host cache.
		switch (msg.what) {
			case 1:
				WGGetHostByName.processHttpDnsResult(this.resolver, record);
				break;
			case 2:
				WGGetHostByName.processLocalDnsResult(this.resolver, record);
				break;
			case 3:
				WGGetHostByName.processTimeout(this.resolver, record);
				break;
			case 4:
				String domain = record.domain;
				NetworkCache.expireHostCache(domain);
		}

		// After a timeout, the dispatch above has still run, but no address is chosen and no
		// waiter is woken here.
		if (!this.resolver.timedOut) {
			if (WGGetHostByName.dnsConfig == null) {
				return;
			}

			boolean shouldNotify = false;
			if (WGGetHostByName.dnsConfig.localDnsEnabled.equals("1")
					&& WGGetHostByName.dnsConfig.httpDnsEnabled.equals("1")
					&& this.resolver.httpDnsResolved && this.resolver.localDnsResolved) {
				Logger.d("hdns is open and ldns is open");

				// With both resolvers enabled, a missing httpdns address falls back to the local
				// address, which may itself be null.
				if (record.hdnsIp == null) {
					record.dns = record.ldnsIp;
				} else if ((record.hdnsIp != null) && (record.ldnsIp != null)) {
					String excludeDomains = WGGetHostByName.dnsConfig.excludedDomains;
					String excludeDomain = record.domain;
					boolean isExcludeDomain = false;
					// excludedDomains is either one domain or a ';'-separated list. For example,
					// "a.com;b.com" is split and matches "b.com" exactly, while a single "a.com"
					// with no ';' is compared whole.
					if (null != excludeDomains 
							&& excludeDomains.contains(";")) {
						String[] webList = excludeDomains.split(";");
						for (int i = 0; i < webList.length; i++) {
							if (webList[i].equals(excludeDomain)) {
								isExcludeDomain = true;
								break;
							}
						}
					} else {
						if (excludeDomain.equals(excludeDomains)) {
							isExcludeDomain = true;
						}
					}
					// The local address is used when preferLocalDns is "1" or the domain is
					// excluded; otherwise the httpdns address is used.
					if (WGGetHostByName.dnsConfig.preferLocalDns.equals("1") 
							|| isExcludeDomain) {
						record.dns = record.ldnsIp;
					} else {
						record.dns = record.hdnsIp;
					}
				}
				shouldNotify = true;
			} else if (WGGetHostByName.dnsConfig.localDnsEnabled.equals("0")
					&& WGGetHostByName.dnsConfig.httpDnsEnabled.equals("1")
					&& this.resolver.httpDnsResolved) {
				Logger.d("hdns is open and ldns is closed");

				record.dns = record.hdnsIp;
				shouldNotify = true;
			} else if (WGGetHostByName.dnsConfig.localDnsEnabled.equals("1")
					&& WGGetHostByName.dnsConfig.httpDnsEnabled.equals("0")
					&& this.resolver.localDnsResolved) {
				Logger.d("hdns is closed and ldns is open");

				record.dns = record.ldnsIp;
				shouldNotify = true;
			}

			if (shouldNotify) {
				this.resolver.resetTasks();

				// The pending timeout (message 3) is removed before waiters wake, so a completed
				// lookup is not later handled as timed out.
				this.resolver.handler.removeMessages(3);
				synchronized (this.resolver.lock) {
					this.resolver.lock.notifyAll();
					Logger.i("mLock notify");
				}
				WGGetHostByName.clearHttpDnsResolved(this.resolver, false);
				WGGetHostByName.clearLocalDnsResolved(this.resolver, false);
				this.resolver.reportDnsResult(record, false);

				if (WGGetHostByName.dnsConfig.localDnsEnabled.equals("1")
						&& WGGetHostByName.dnsConfig.httpDnsEnabled.equals("1")
						&& (record.hdnsIp != null) && (record.ldnsIp != null)) {
					if (!record.hdnsIp.contains(record.ldnsIp)) {
						// both resolvers are enabled and their results differ: detect both ips
						if (WGGetHostByName.dnsConfig.detectEnabled.equals("1")) {
							String hdnsIp         = record.hdnsIp;
							String ldnsIp         = record.ldnsIp;
							String detectPort     = WGGetHostByName.dnsConfig.detectPort;
							String clientIp       = WGGetHostByName.dnsConfig.clientIp;
							String detectDomain   = record.domain;
							String hdnsClientIp   = record.clientIp;
							try {
								// If a domain is already present in detectMap, this returns
								// without starting another detection thread.
								if ((WGGetHostByName.detectMap != null) && (WGGetHostByName.detectMap.get(detectDomain) != null)) {
									return;
								}
							} catch (Exception e) {
								Logger.e("read detectMap error:" + e.getMessage());
							}

							DetectTask detectTask =
									new DetectTask(this, hdnsIp, ldnsIp, detectPort, detectDomain, hdnsClientIp, clientIp);

							Thread detectThread = new Thread(detectTask);
							detectThread.start();
						}
					}
				}

			}
		}
	}
}
