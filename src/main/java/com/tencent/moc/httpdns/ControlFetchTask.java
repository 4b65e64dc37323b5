/*
 * Fetches configuration from a control server once and stores it in the static
 * WGGetHostByName.dnsConfig, also setting the resolver's retryCount from dcount. The controller
 * host is resolved through httpdns and queried on port 31003. If that reply lacks "errno" or
 * "hdns", the host is resolved with the system resolver and queried again. A JSON reply with errno
 * "0" builds the config; any other outcome installs a fixed fallback config.
 */
package com.tencent.moc.httpdns;

import org.json.JSONException;
import org.json.JSONObject;

final class ControlFetchTask implements Runnable {
	private WGGetHostByName resolver;
	ControlFetchTask(final WGGetHostByName resolver) {
		this.resolver = resolver;
	}

	/*
	向控制中心请求配置，返回信息的含义：
	errno：错误码，0是成功，非0都是错误
	errmsg：用于错误日志
	hdns：是否启用 httpdns
	ldns：是否启用 localdns
	detect：是否启用 探测
	ping：是否启用 ping
	port：探测 ip 用什么端口
	dcount：探测 ip 的次数（请求失败时缺省为10次）
	domain：请求的是哪个域名
	*/

	@Override
	public final void run() {
		String ip = null;
		String result = null;
		boolean successInitConfig = false;
		boolean bDirectRequestController = false;

		DnsRecord record = new DnsRecord();
		final String domain = "control-center.example";
		record.domain = domain;

		// 先通过 httpdns 解析控制中心，失败时再用本地 dns 解析
		ip = this.resolver.requestHttpDns(record);
		Logger.d("control httpdns ips:" + ip);
		if(ip != null) {
			if(ip.contains(";")) {
				ip = ip.substring(0, ip.indexOf(";"));
			}

			result = WGGetHostByName.queryControllerOnDefaultPort(resolver, ip, 31003);
			// The two key checks only decide whether the system-resolver retry is needed; the
			// reply is fully parsed below.
			if(null != result && result.contains("errno")
					 && result.contains("hdns")) {
				bDirectRequestController = true;
			}
		}

		if (!bDirectRequestController) {
			ip = WGGetHostByName.resolveHostAddress(domain);
			result = WGGetHostByName.queryControllerOnDefaultPort(resolver, ip, 31003);
		}

		if ((null != result) && (result.length() != 0)) {
			try {
				JSONObject json = new JSONObject(result);
				String err     = json.getString("errno");
				if (err.equals("0")) {
					// getString throws JSONException when a key is absent, so any missing field
					// goes to the catch and then to the fallback config.
					String errMsg  = json.getString("errmsg");
					String hdns    = json.getString("hdns");
					String ldns    = json.getString("ldns");
					String detect  = json.getString("detect");
					String ping    = json.getString("ping");
					String port    = json.getString("port");
					String dcount      = json.getString("dcount");
					String configDomain = json.getString("domain");
					String kttl        = json.getString("kttl");
					String strategy    = json.getString("strategy");
					String clientIP    = json.getString("clientip");
					WGGetHostByName.dnsConfig =
							new DnsConfig(err, errMsg, hdns, ldns, detect, port,
											dcount, configDomain, kttl, strategy, clientIP);
					if (dcount != null) {
						this.resolver.retryCount = Integer.parseInt(dcount);
					}
					successInitConfig = true;
				} else {
					Logger.e("request controller error, errmsg:" + json.getString("errmsg"));
				}
			} catch (JSONException e) {
				Logger.e("request controller JSONException, msg:" + e.getMessage());
			}
		}

		// This is reached on an empty reply, a nonzero errno or a parse failure. The fallback sets
		// httpdns "1", local DNS "1", detection "0", port "80" and dcount "10", but leaves
		// retryCount unchanged.
		if (!successInitConfig) {
			WGGetHostByName.dnsConfig =
					new DnsConfig("-1", "fail", "1", "1", "0", "80", "10", "", "0.75", "0", "-1");
		}
	}
}
