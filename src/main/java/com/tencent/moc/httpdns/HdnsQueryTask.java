/*
 * Runs one httpdns lookup for a shared DnsRecord and fills in its httpdns address and elapsed
 * time. It then posts the record to the resolver's handler as message 1. Calling cancel keeps the
 * task from starting, or from posting its result.
 */
package com.tencent.moc.httpdns;

import android.os.Message;

final class HdnsQueryTask implements Runnable {
	private volatile boolean running;
	private DnsRecord record;
	private WGGetHostByName resolver;
	public HdnsQueryTask(final WGGetHostByName resolver, final DnsRecord record) {
		this.resolver = resolver;
		running       = true;
		this.record   = record;
	}

	/**
	 * The interrupt argument is ignored. Cancelling only clears running, which is checked before
	 * the lookup and again after it.
	 */
	public final void cancel(final boolean interrupt) {
		running = false;
	}

	@Override
	public final void run() {
		if (running) {
			this.record.hdnsStartTime = System.currentTimeMillis();
			try {
				this.record.hdnsIp = resolver.fetchHttpDns(this.record);
			} catch(Exception e) {
				e.printStackTrace();
			}

			// If cancel arrives while the lookup is in progress, the result is dropped instead of
			// posted.
			if (!running) {
				return;
			}

			if (this.record.hdnsIp != null) {
				this.record.dns = this.record.hdnsIp;
			}

			long cost = System.currentTimeMillis() - record.hdnsStartTime;
			this.record.hdnsTime = cost;

			Message message = new Message();
            message.what = 1;
            message.obj = this.record;
            resolver.handler.sendMessage(message);
		}
	}
}
