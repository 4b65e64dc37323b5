/*
 * Runs one port-connectivity detection on its own thread for a domain whose httpdns and local DNS
 * addresses differ, passing the stored values unchanged to WGGetHostByName.doPortConnectivity.
 */
package com.tencent.moc.httpdns;

/**
 * Same forwarding as PortDetectTask, but it takes the resolver from the MainHandler that started
 * the detection.
 */
final class DetectTask implements Runnable {
	private MainHandler handler;
	private final String hdnsIp, ldnsIp, detectPort, domain, hdnsClientIp, clientIp;

	DetectTask(final MainHandler handler,
							final String hdnsIp,
							final String ldnsIp,
							final String detectPort,
							final String domain,
							final String hdnsClientIp,
							final String clientIp) {
		this.handler  = handler;
		this.hdnsIp   = hdnsIp;
		this.ldnsIp   = ldnsIp;
		this.detectPort = detectPort;
		this.domain     = domain;
		this.hdnsClientIp = hdnsClientIp;
		this.clientIp   = clientIp;
	}

	@Override
	public final void run() {
		// The handler's resolver field is read when the task runs, not when the task is built.
		WGGetHostByName.doPortConnectivity(
				this.handler.resolver,
				this.hdnsIp,
				this.ldnsIp,
				this.detectPort,
				this.domain,
				this.hdnsClientIp,
				this.clientIp);
	}
}
