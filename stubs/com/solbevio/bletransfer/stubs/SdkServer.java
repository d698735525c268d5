/*
 * The constructor binds the host and port of UrlPath.BASE, so only one instance can listen at a
 * time, and each must be stopped before the next is made. Uploaded log_list entries build up per
 * mac_code for the life of the instance.
 */
package com.solbevio.bletransfer.stubs;

import com.solbevio.bletransfer.UrlPath;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's server, which can't be had here: the JDK's HttpServer on UrlPath's base
 * address. sdkAuthcation (the licence check) and macAuthcation (the device check) always refuse
 * and issue no token; deviceActiveUpdload keeps the records it is sent under their mac code.
 * Every answer is HTTP 200 with JSON {"code":…,"msg":…}.
 */
public class SdkServer {
	public static final int REFUSED = 403;

	private final HttpServer server;
	private final Map<String, List<JSONObject>> records = new ConcurrentHashMap<>();

	public SdkServer() throws IOException {
		URI base = URI.create(UrlPath.BASE);
		server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
		server.createContext("/sdkAuthcation", exchange -> {
			Map<String, String> form = form(exchange);
			answer(exchange, REFUSED, "ally_key " + form.get("ally_key") + " of package "
					+ form.get("package") + " is not authorised");
		});
		server.createContext("/macAuthcation", exchange ->
				answer(exchange, REFUSED, "device " + form(exchange).get("mac_code") + " is not authorised"));
		server.createContext("/deviceActiveUpdload", exchange -> {
			Map<String, String> form = form(exchange);
			try {
				JSONArray logs = new JSONArray(form.get("log_list"));
				List<JSONObject> kept = records.computeIfAbsent(form.get("mac_code"),
						mac -> Collections.synchronizedList(new ArrayList<>()));
				for (int i = 0; i < logs.length(); i++) {
					kept.add(logs.getJSONObject(i));
				}
				answer(exchange, 200, "stored " + logs.length() + " records");
			} catch (JSONException e) {
				answer(exchange, 400, "log_list: " + e.getMessage());
			}
		});
		server.start();
	}

	/** The records uploaded for a mac code, in the order they came. */
	public List<JSONObject> records(String macCode) {
		return records.getOrDefault(macCode, Collections.emptyList());
	}

	public void stop() {
		server.stop(0);
	}

	/** The form body, as BleTransfer writes it: key=value pairs joined by "&", not encoded. */
	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int at = pair.indexOf('=');
			if (at > 0) {
				form.put(pair.substring(0, at), pair.substring(at + 1));
			}
		}
		return form;
	}

	private static void answer(HttpExchange exchange, int code, String msg) throws IOException {
		byte[] body = ("{\"code\":" + code + ",\"msg\":" + JSONObject.quote(msg) + "}")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
