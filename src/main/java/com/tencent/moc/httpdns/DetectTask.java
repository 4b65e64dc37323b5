package com.tencent.moc.httpdns;

/**
 * Same forwarding as ResolveTask, but it takes the resolver from the MainHandler that started the
 * detection.
 */
final class DetectTask implements Runnable {
	private MainHandler handler;
	private final String hdnsIp, ldnsIp, detectFlag, domain, port, extra;

	DetectTask(final MainHandler handler,
							final String hdnsIp,
							final String ldnsIp,
							final String detectFlag,
							final String domain,
							final String port,
							final String extra) {
		this.handler  = handler;
		this.hdnsIp   = hdnsIp;
		this.ldnsIp   = ldnsIp;
		this.detectFlag = detectFlag;
		this.domain     = domain;
		this.port       = port;
		this.extra      = extra;
	}

	@Override
	public final void run() {
		WGGetHostByName.doPortConnectivity(
				this.handler.resolver,
				this.hdnsIp,
				this.ldnsIp,
				this.detectFlag,
				this.domain,
				this.port,
				this.extra);
	}
}
