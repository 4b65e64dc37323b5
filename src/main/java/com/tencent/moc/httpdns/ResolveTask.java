package com.tencent.moc.httpdns;

/**
 * Carries one resolve request's arguments so WGGetHostByName.doPortConnectivity can run on another
 * thread. It passes them on in the same order.
 */
final class ResolveTask
		implements Runnable {
	private WGGetHostByName resolver;
	private final String hdnsIp, ldnsIp, detectFlag, domain, port, clientIp;

	ResolveTask(final WGGetHostByName resolver,
							  final String hdnsIp,
							  final String ldnsIp,
							  final String detectFlag,
							  final String domain,
							  final String port,
							  final String clientIp) {
		this.resolver = resolver;
		this.hdnsIp   = hdnsIp;
		this.ldnsIp   = ldnsIp;
		this.detectFlag = detectFlag;
		this.domain     = domain;
		this.port       = port;
		this.clientIp   = clientIp;
	}

	@Override
	public final void run() {
		WGGetHostByName.doPortConnectivity(
				this.resolver,
				this.hdnsIp,
				this.ldnsIp,
				this.detectFlag,
				this.domain,
				this.port,
				this.clientIp);
	}
}
