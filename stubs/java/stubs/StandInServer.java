package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the game's servers and the store's server, which can't be had here: one small HTTP
 * server on loopback with its state in memory. It answers the domain path (/domain), the version
 * path (/version) and the package file it was given (/package/NAME), the /account/... calls with
 * real accounts (passwords in a form body only), and the store's /iptv/... .py calls, keeping what
 * is saved per accountStb and productCode.
 *
 * Run: StandInServer PORT [version CODE PACKAGE] [maintain MESSAGE]
 */
public final class StandInServer implements HttpHandler {
	private final HttpServer mServer;
	private final String mBase;
	private final SecureRandom mRandom = new SecureRandom();
	/** Account id to {name, password, password chosen by the user ("T"/"F")}. */
	private final Map<String, String[]> mAccounts = new LinkedHashMap<String, String[]>();
	/** "group|accountStb|productCode" to the fields saved for it. */
	private final Map<String, Map<String, String>> mStore = new HashMap<String, Map<String, String>>();
	private int mNextId = 100000;
	private volatile String mMaintain = null;
	private volatile String mVersionCode;
	private volatile File mPackage = null;

	public StandInServer(int port, String versionCode) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this);
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
		mVersionCode = versionCode;
		mServer.start();
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = new StandInServer(Integer.parseInt(args[0]), "1");
		for (int i = 1; i < args.length; i++) {
			if (args[i].equals("version")) {
				server.setVersion(args[i + 1], new File(args[i + 2]));
				i += 2;
			} else if (args[i].equals("maintain")) {
				server.setMaintain(args[++i]);
			}
		}
		System.out.println("stand-in server on " + server.mBase);
	}

	public void stop() {
		mServer.stop(0);
	}

	/** A message puts the domain reply into maintenance; null ends it. */
	public void setMaintain(String message) {
		mMaintain = message;
	}

	/** The version code the version path answers, and the package file it points at. */
	public void setVersion(String code, File packageFile) {
		mVersionCode = code;
		mPackage = packageFile;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> args = new HashMap<String, String>();
		parseForm(exchange.getRequestURI().getRawQuery(), args);
		boolean passwordInUrl = args.keySet().stream().anyMatch(key -> key.startsWith("password"));
		parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), args);
		byte[] body;
		int status = 200;
		synchronized (this) {
			if (path.equals("/domain")) {
				body = domain().getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/version")) {
				String url = mPackage == null ? "" : mBase + "/package/" + mPackage.getName();
				body = ("<version code=\"" + mVersionCode + "\" url=\"" + url + "\"/>").getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith("/package/") && mPackage != null && mPackage.isFile()
					&& path.substring(9).equals(mPackage.getName())) {
				body = Files.readAllBytes(mPackage.toPath());
			} else if (path.startsWith("/account/") && passwordInUrl) {
				// A password is taken only from a form body, never from the URL, where logs would keep it.
				status = 400;
				body = "{\"error\":\"password in the URL\"}".getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith("/account/") || path.startsWith("/iptv/")) {
				String[] reply = path.startsWith("/iptv/") ? store(path, args) : account(path.substring(9), args);
				status = Integer.parseInt(reply[0]);
				body = reply[1].getBytes(StandardCharsets.UTF_8);
			} else {
				status = 404;
				body = "not found".getBytes(StandardCharsets.UTF_8);
			}
		}
		exchange.sendResponseHeaders(status, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	private String domain() {
		StringBuilder xml = new StringBuilder("<domain>");
		xml.append("<endpoint name=\"hzgamesapi\" url=\"").append(mBase).append("\"/>");
		xml.append("<endpoint name=\"version\" url=\"").append(mBase).append("/version\"/>");
		if (mMaintain != null) {
			xml.append("<notice maintain=\"true\" message=\"").append(mMaintain).append("\"/>");
		}
		return xml.append("</domain>").toString();
	}

	/** Answers {status, body}: 200 with the account's JSON, or an error status. */
	private String[] account(String action, Map<String, String> args) {
		String id;
		switch (action) {
		case "create":
			id = String.valueOf(mNextId++);
			StringBuilder password = new StringBuilder();
			for (int i = 0; i < 8; i++) {
				password.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(mRandom.nextInt(32)));
			}
			mAccounts.put(id, new String[] {"", password.toString(), "F"});
			return accountReply(id, true);
		case "regist":
			if (args.get("username") == null || args.get("password") == null || findAccount(args.get("username")) != null) {
				return new String[] {"409", "{\"error\":\"username taken\"}"};
			}
			id = String.valueOf(mNextId++);
			mAccounts.put(id, new String[] {args.get("username"), args.get("password"), "T"});
			return accountReply(id, false);
		case "login":
		case "inquire":
			id = findAccount(args.get("account"));
			if (id == null || !mAccounts.get(id)[1].equals(args.get("password"))) {
				return new String[] {"403", "{\"error\":\"wrong account or password\"}"};
			}
			return accountReply(id, false);
		case "binding":
			id = args.get("accountid");
			String owner = findAccount(args.get("username"));
			if (id == null || !mAccounts.containsKey(id) || args.get("username") == null || (owner != null && !owner.equals(id))) {
				return new String[] {"409", "{\"error\":\"username taken\"}"};
			}
			mAccounts.get(id)[0] = args.get("username");
			return accountReply(id, false);
		case "password":
			id = args.get("account");
			if (id == null || !mAccounts.containsKey(id) || args.get("password1") == null || !args.get("password1").equals(args.get("password2"))) {
				return new String[] {"400", "{\"error\":\"passwords differ\"}"};
			}
			mAccounts.get(id)[1] = args.get("password1");
			mAccounts.get(id)[2] = "T";
			return accountReply(id, false);
		default:
			return new String[] {"404", "{\"error\":\"unknown action\"}"};
		}
	}

	/** Finds an account by its id or its bound name. */
	private String findAccount(String account) {
		if (account == null) {
			return null;
		}
		for (Map.Entry<String, String[]> entry : mAccounts.entrySet()) {
			if (entry.getKey().equals(account) || entry.getValue()[0].equals(account)) {
				return entry.getKey();
			}
		}
		return null;
	}

	private String[] accountReply(String id, boolean withPassword) {
		String[] account = mAccounts.get(id);
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("accountid", id);
		fields.put("username", account[0]);
		if (withPassword) {
			fields.put("password", account[1]);
		}
		fields.put("bindname", account[0].isEmpty() ? "F" : "T");
		fields.put("bindpwd", account[2]);
		return new String[] {"200", json(fields)};
	}

	/**
	 * The store's paths: /iptv/GROUP/NAME.py. A name with "query" in it answers what was kept for
	 * the accountStb and productCode; any other name keeps the posted fields and answers them.
	 */
	private String[] store(String path, Map<String, String> args) {
		String[] parts = path.split("/");
		if (parts.length != 4 || !parts[3].endsWith(".py")) {
			return new String[] {"404", "{\"error\":\"unknown path\"}"};
		}
		String name = parts[3].toLowerCase();
		if (parts[2].equals("systime")) {
			Map<String, String> fields = new LinkedHashMap<String, String>();
			fields.put("systime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			return new String[] {"200", json(fields)};
		}
		String group = parts[2] + (name.startsWith("cross") ? "/cross" : "");
		String key = group + "|" + args.get("accountStb") + "|" + args.get("productCode");
		Map<String, String> kept = mStore.get(key);
		if (!name.contains("query")) {
			if (kept == null) {
				kept = new LinkedHashMap<String, String>();
				mStore.put(key, kept);
			}
			kept.putAll(args);
		}
		return new String[] {"200", json(kept == null ? new HashMap<String, String>() : kept)};
	}

	private static void parseForm(String form, Map<String, String> args) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int split = pair.indexOf('=');
			if (split > 0) {
				args.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static String json(Map<String, String> fields) {
		StringBuilder json = new StringBuilder("{");
		for (Map.Entry<String, String> entry : fields.entrySet()) {
			json.append(json.length() > 1 ? "," : "").append(quote(entry.getKey())).append(':').append(quote(entry.getValue()));
		}
		return json.append('}').toString();
	}

	private static String quote(String value) {
		return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
