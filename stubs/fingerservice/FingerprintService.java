/*
 * Stand-in for the fingerprint service behind GlobalConfig.HttpURL and LoginHurl, a sign-in service
 * that can't be had here. It binds one device key per user and checks the signatures that the
 * fingerprint library makes over code + user + the last challenge issued to that user.
 */
package fingerservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class FingerprintService {
	public static final String PATH = "/finger";
	public static final String LOGIN_PATH = "/login";

	private static class Device {
		String key;
		boolean open;
	}

	private final Map<String, Device> devices = new HashMap<>();
	private final Map<String, String> challenges = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private final HttpServer server;

	/** Listens on the loopback address at port, or at a free one for 0. */
	public FingerprintService(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, this::handle);
		server.createContext(LOGIN_PATH, this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] parts = pair.split("=", 2);
			query.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
		}
		String code = query.getOrDefault("code", "");
		// Each path serves its own steps: the login path only 21.
		if (exchange.getHttpContext().getPath().equals(LOGIN_PATH) != code.equals("21")) {
			code = "";
		}
		byte[] body = answer(code, query).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** Returns the reply: the text of {"data": {...}} as fingerResult, and the login's fields beside it. */
	private String answer(String code, Map<String, String> query) {
		String user = query.getOrDefault("user", "");
		String key = query.get("key");
		Device device = devices.get(user);
		// Status replies carry their result under "retcode", every other step under "code".
		String field = code.equals("60") ? "retcode" : "code";
		if (user.isEmpty()) {
			return data(field, "102001");
		}
		switch (code) {
		case "10":
		case "20":
		case "30":
			String challenge = randomText();
			challenges.put(user, challenge);
			return data("challenge", challenge);
		case "11":
			if (key == null) {
				return data(field, "102001");
			} else if (device != null && device.open && device.key.equals(key)) {
				return data(field, "102006");
			} else if (!verified(code, user, key, query.get("sign"))) {
				return data(field, "102003");
			}
			device = new Device();
			device.key = key;
			device.open = true;
			devices.put(user, device);
			return data(field, "101002");
		case "21":
		case "31":
			String logonId = query.get("logonId");
			String devId = query.get("devId");
			if (code.equals("21") && (logonId == null || devId == null)) {
				return data(field, "102001");
			} else if (device == null) {
				return data(field, "102009");
			} else if (!device.open) {
				return data(field, "102010");
			} else if (!verified(code, user, device.key, query.get("sign"))) {
				return data(field, "102003");
			} else if (code.equals("31")) {
				device.open = false;
				return data(field, "101004");
			}
			try {
				return new JSONObject(data(field, "101003")).put("logonId", logonId).put("devId", devId)
						.put("token", randomText()).toString();
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		case "60":
			if (key == null) {
				return data(field, "102001");
			} else if (device == null || !device.key.equals(key)) {
				return data(field, "102009");
			}
			return data(field, device.open ? "102011" : "102010");
		default:
			return data(field, "102001");
		}
	}

	/** Checks sign over code + user + the user's last challenge, which serves once. */
	private boolean verified(String code, String user, String key, String sign) {
		String challenge = challenges.remove(user);
		if (challenge == null || sign == null) {
			return false;
		}
		try {
			Signature signature = Signature.getInstance("SHA256withECDSA");
			signature.initVerify(KeyFactory.getInstance("EC")
					.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key))));
			signature.update((code + user + challenge).getBytes(StandardCharsets.UTF_8));
			return signature.verify(Base64.getDecoder().decode(sign));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return false;
		}
	}

	private String randomText() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return Base64.getEncoder().encodeToString(bytes);
	}

	private static String data(String name, String value) {
		String data = "{" + JSONObject.quote(name) + ":" + JSONObject.quote(value) + "}";
		return "{\"fingerResult\":" + JSONObject.quote("{\"data\":" + data + "}") + "}";
	}
}
