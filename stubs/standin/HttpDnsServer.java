/*
 * Stand-in for the public HTTP DNS service, which can't be reached from here. It answers
 * GET /d?dn=<hex>&...&id=<id> on 127.0.0.1: it decodes dn with the key it was started with, looks
 * the name up in stubs/standin/hosts.txt (name, ";"-list of addresses, ttl a line) and answers one
 * line encoded with the same key, in the default server's form "ip1;ip2|clientip,ttl" or the
 * secondary server's form "ip1;ip2,ttl|clientip". A name not in the table gets no address.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.tencent.moc.httpdns.DnsCodec;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public final class HttpDnsServer {

	static final String HOSTS = "stubs/standin/hosts.txt";

	private final HttpServer server;
	private final String key;
	private final boolean secondaryForm;
	private final Map<String, String[]> hosts = new HashMap<>();

	private HttpDnsServer(int port, String key, boolean secondaryForm) throws IOException {
		this.key = key;
		this.secondaryForm = secondaryForm;
		for (String line : Files.readAllLines(Paths.get(HOSTS))) {
			String[] fields = line.trim().split("\\s+");
			if (fields.length == 3) {
				hosts.put(fields[0], new String[] {fields[1], fields[2]});
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/d", this::answer);
	}

	/** Starts the service on 127.0.0.1:port (0 takes a free port). */
	public static HttpDnsServer start(int port, String key, boolean secondaryForm) throws IOException {
		HttpDnsServer dns = new HttpDnsServer(port, key, secondaryForm);
		dns.server.start();
		return dns;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String domain = null;
		for (String param : exchange.getRequestURI().getRawQuery().split("&")) {
			if (param.startsWith("dn=")) {
				domain = DnsCodec.decode(param.substring(3), key);
			}
		}
		String[] entry = hosts.getOrDefault(domain, new String[] {"", "0"});
		String clientIp = exchange.getRemoteAddress().getAddress().getHostAddress();
		String line = secondaryForm ? entry[0] + "," + entry[1] + "|" + clientIp
				: entry[0] + "|" + clientIp + "," + entry[1];
		byte[] body = (DnsCodec.encode(line, key) + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
