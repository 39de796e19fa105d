/*
 * Stand-in for the servers that the app and the offer SDK talk to (they can't be had here):
 * www.service-host.example (register, login, version), www.taskserver.example (tasks,
 * verification, task files) and www.offerserver.example (ads, config, score), all on
 * 127.0.0.1 port 80 (stubs/hosts maps the names). Tasks, ads and the version come from
 * stubs/server/data.json; files from stubs/server/files.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class StubServer {
	static final String DIR = "stubs/server/";
	private static HttpServer server;
	private final JsonObject data;
	/** device (Identify) -> user {userid, token} */
	private final Map<String, JsonObject> users = new HashMap<>();
	/** imei|appid -> score balance */
	private final Map<String, Double> balances = new HashMap<>();

	StubServer() throws IOException {
		data = JsonParser.parseString(Files.readString(new File(DIR + "data.json").toPath())).getAsJsonObject();
	}

	/** Starts the server once in this JVM; a server already on the port is left to answer. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		StubServer stub = new StubServer();
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		} catch (BindException e) {
			return;
		}
		server.createContext("/", stub::handle);
		server.start();
	}

	/** Stops the server, as when the network is down; start() brings up a new one. */
	public static synchronized void stop() {
		server.stop(0);
		server = null;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().toLowerCase();
		Map<String, String> p = params(ex.getRequestURI().getRawQuery());
		p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		byte[] body;
		if (path.startsWith("/files/")) {
			File file = new File(DIR + "files", new File(path).getName());
			if (!file.isFile()) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			body = Files.readAllBytes(file.toPath());
		} else {
			String answer = answer(path, p);
			if (answer == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			body = answer.getBytes(StandardCharsets.UTF_8);
		}
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	String answer(String path, Map<String, String> p) {
		String action = p.getOrDefault("action", "");
		switch (path) {
		case "/api/register.aspx":
			return register(p.get("Identify"));
		case "/api/login.aspx":
			return login(p.get("Identify"));
		case "/api/often.aspx":
			if (!action.equals("version")) {
				return null;
			}
			JsonObject version = new JsonObject();
			version.add("version", data.get("version"));
			version.add("deposit", data.get("deposit"));
			return version.toString();
		case "/api/app.aspx":
			return task(action, p);
		case "/api/verification.aspx":
			return find("tasks", "appKey", p.get("appKey")) == null ? refuse("任务不存在")
					: reply("true", "验证成功").toString();
		case "/api/ad.aspx":
			return action.equals("list") ? data.get("ads").toString()
					: action.equals("config") ? data.get("config").toString() : null;
		case "/api/score.aspx":
			return score(action, p.get("imei") + "|" + p.get("s"), p.get("v"));
		case "/offer/detail.aspx":
			JsonObject ad = find("ads", "adId", p.get("id"));
			return ad == null ? null : "<html><body><h1>" + ad.get("title").getAsString()
					+ "</h1><a href=\"" + ad.get("apk").getAsString() + "\">下载</a></body></html>";
		default:
			return null;
		}
	}

	private String register(String device) {
		if (device == null) {
			return refuse("注册失败");
		}
		if (users.containsKey(device)) {
			return refuse("0");
		}
		JsonObject user = new JsonObject();
		user.addProperty("userid", String.valueOf(10001 + users.size()));
		users.put(device, user);
		return signIn(user, "注册成功");
	}

	private String login(String device) {
		JsonObject user = device == null ? null : users.get(device);
		return user == null ? refuse("帐号不存在") : signIn(user, "登录成功");
	}

	private static String signIn(JsonObject user, String tips) {
		user.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
		JsonObject reply = user.deepCopy();
		reply.addProperty("success", true);
		reply.addProperty("tips", tips);
		return reply.toString();
	}

	private String task(String action, Map<String, String> p) {
		JsonObject task;
		if (action.equals("start")) {
			task = find("tasks", "appID", p.get("appID"));
		} else if (action.equals("exclus")) {
			task = find("tasks", "appKey", p.get("appKey"));
			boolean signedIn = users.values().stream()
					.anyMatch(u -> u.get("token").getAsString().equals(p.get("token")));
			if (task != null && !signedIn) {
				return refuse("请先登录");
			}
		} else {
			return null;
		}
		if (task == null) {
			return refuse("任务不存在");
		}
		JsonObject reply = reply("true", "");
		for (String key : new String[] {"thumb", "package", "time", "url", "appname"}) {
			reply.add(key, task.get(key));
		}
		return reply.toString();
	}

	private String score(String action, String key, String v) {
		double balance = balances.getOrDefault(key, 0d);
		switch (action) {
		case "change":
			double change = Double.parseDouble(v);
			if (balance + change < 0) {
				return "0";
			}
			balances.put(key, balance + change);
			return "1";
		case "query":
			return String.valueOf(balance);
		case "reset":
			balances.put(key, 0d);
			return "1";
		default:
			return null;
		}
	}

	private JsonObject find(String list, String field, String value) {
		for (JsonElement e : data.getAsJsonArray(list)) {
			if (e.getAsJsonObject().get(field).getAsString().equals(value)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private static JsonObject reply(String success, String tips) {
		JsonObject reply = new JsonObject();
		reply.addProperty("success", success);
		reply.addProperty("tips", tips);
		return reply;
	}

	private static String refuse(String tips) {
		return reply("false", tips).toString();
	}

	private static Map<String, String> params(String s) {
		Map<String, String> map = new HashMap<>();
		if (s == null) {
			return map;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}
}
