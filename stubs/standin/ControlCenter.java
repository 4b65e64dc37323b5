/*
 * Stand-in for the control center, which can't be reached from here. It listens on
 * 127.0.0.1:31003, reads the {"appid","version"} head that the library writes and answers the
 * config for that appid from stubs/standin/controls.json, with errno "0" and the caller's address
 * as clientip. An unknown appid gets errno "1" and an errmsg.
 */
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class ControlCenter {

	static final String CONFIGS = "stubs/standin/controls.json";

	private final ServerSocket serverSocket;
	private final JSONObject configs;

	private ControlCenter() throws IOException, JSONException {
		configs = new JSONObject(
				new String(Files.readAllBytes(Paths.get(CONFIGS)), StandardCharsets.UTF_8));
		serverSocket = new ServerSocket(31003, 50, InetAddress.getByName("127.0.0.1"));
	}

	public static ControlCenter start() throws IOException, JSONException {
		ControlCenter center = new ControlCenter();
		Thread acceptor = new Thread(center::accept, "ControlCenter");
		acceptor.setDaemon(true);
		acceptor.start();
		return center;
	}

	public void stop() throws IOException {
		serverSocket.close();
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				Thread worker = new Thread(() -> answer(socket));
				worker.setDaemon(true);
				worker.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void answer(Socket socket) {
		try (Socket client = socket) {
			InputStream in = client.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			JSONObject request = null;
			int len;
			while (request == null && (len = in.read(buffer)) > 0) {
				head.write(buffer, 0, len);
				try {
					request = new JSONObject(head.toString("UTF-8"));
				} catch (JSONException e) {
					// The head is not complete yet
				}
			}
			if (request == null) {
				return;
			}
			String appId = request.optString("appid");
			JSONObject config = configs.optJSONObject(appId);
			JSONObject reply;
			if (config == null) {
				reply = new JSONObject().put("errno", "1").put("errmsg", "unknown appid " + appId);
			} else {
				reply = new JSONObject(config.toString());
				reply.put("errno", "0");
				reply.put("errmsg", "success");
				reply.put("clientip", client.getInetAddress().getHostAddress());
			}
			client.getOutputStream().write(reply.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			System.err.println("ControlCenter: " + e);
		}
	}
}
