/*
 * Performs a system DNS lookup for a shared DnsRecord, records the address and elapsed
 * milliseconds, and posts the record to the resolver's handler as message 2 unless it was
 * cancelled.
 */
package com.tencent.moc.httpdns;

final class LdnsQueryTask implements Runnable {
	private volatile boolean running;
	private DnsRecord record;
	private WGGetHostByName resolver;
	public LdnsQueryTask(final WGGetHostByName resolver, final DnsRecord record) {
		this.resolver = resolver;
		running       = true;
		this.record   = record;
	}

	public final void cancel(final boolean interrupt) {
		this.running = false;
	}

	@Override
	public final void run() {
		if (running) {
			this.record.ldnsStartTime = System.currentTimeMillis();
			try {
				// A failed lookup leaves ldnsIp unchanged, and the record is still timed and
				// posted.
				this.record.ldnsIp = WGGetHostByName.resolveHostAddress(this.record.domain);
			} catch(Exception e) {
				e.printStackTrace();
			}

			if (!running) {
				return;
			}

			long cost = System.currentTimeMillis() - record.ldnsStartTime;
			this.record.ldnsTime = cost;
			Logger.i("LocalDns is " + this.record.ldnsIp +", LocalDns cost time is " + cost);
			this.resolver.handler.obtainMessage(2, this.record).sendToTarget();
		}
	}
}
