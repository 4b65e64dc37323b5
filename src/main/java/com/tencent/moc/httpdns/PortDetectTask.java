/*
 * Fixes one detection's inputs at construction: every field except the resolver is final, so a
 * task that runs later still uses the values it was given.
 */
package com.tencent.moc.httpdns;

/**
 * Carries one port detection's arguments so WGGetHostByName.doPortConnectivity can run on another
 * thread. It passes them on in the same order.
 */
final class PortDetectTask
		implements Runnable {
	private WGGetHostByName resolver;
	private final String hdnsIp, ldnsIp, detectPort, domain, hdnsClientIp, clientIp;

	PortDetectTask(final WGGetHostByName resolver,
							  final String hdnsIp,
							  final String ldnsIp,
							  final String detectPort,
							  final String domain,
							  final String hdnsClientIp,
							  final String clientIp) {
		this.resolver = resolver;
		this.hdnsIp   = hdnsIp;
		this.ldnsIp   = ldnsIp;
		this.detectPort = detectPort;
		this.domain     = domain;
		this.hdnsClientIp = hdnsClientIp;
		this.clientIp   = clientIp;
	}

	@Override
	public final void run() {
		// The call is static, with the resolver passed in; run returns nothing, so anything the
		// detection finds must be stored by doPortConnectivity itself.
		WGGetHostByName.doPortConnectivity(
				this.resolver,
				this.hdnsIp,
				this.ldnsIp,
				this.detectPort,
				this.domain,
				this.hdnsClientIp,
				this.clientIp);
	}
}
