// A stand-in for the assistant server that the app reaches at https://[3-dot-]assistant-console.example/
// and https://[3-dot-]assistant-backend.example/, not the real thing: it holds no assistant. It answers
// /_ah/login with a SACSID cookie of its own making and every other request from a logged-on client
// with one JSON line made from the "input" (or "act") text. For tests only; JDK classes only.
package com.dorveno.android.stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class AssistantServer {

	public static final String HOST = "127.0.0.1";
	public static final int PORT = 443;
	public static final String COOKIE_NAME = "SACSID";
	public static final String LOGIN_PATH = "/_ah/login";

	private static final String DEFAULT_KEYSTORE = "stubs/server/keystore.jks";
	private static final char[] PASSWORD = "dorveno".toCharArray();
	private static final int THREADS = 4;

	private static AssistantServer instance;

	/** Each request's raw path and query as received, in order (logins too). */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	/** While set, the server takes each connection and closes it with no answer. */
	public volatile boolean down;

	/** While set, a logged-on request is answered 200 with an empty body. */
	public volatile boolean blank;

	private final Set<String> issuedCookies = Collections.synchronizedSet(new HashSet<String>());
	private final HttpsServer server;
	private final ExecutorService executor;

	private AssistantServer() throws Exception {
		server = HttpsServer.create(new InetSocketAddress(HOST, PORT), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					if (!down) answer(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		executor = new ThreadPoolExecutor(THREADS, THREADS, 30, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), new DaemonThreadFactory());
		server.setExecutor(executor);
	}

	/** Starts the server once per JVM; later calls return the same running instance. */
	public static synchronized AssistantServer start() {
		if (instance == null) {
			try {
				final AssistantServer s = new AssistantServer();
				// The dispatcher thread takes its daemon flag from the thread that starts it.
				Thread starter = new Thread(new Runnable() {
					public void run() {
						s.server.start();
					}
				}, "AssistantServer-start");
				starter.setDaemon(true);
				starter.start();
				starter.join();
				instance = s;
			} catch (Exception e) {
				throw new IllegalStateException("could not start the stand-in assistant server on "
						+ HOST + ":" + PORT, e);
			}
		}
		return instance;
	}

	/** Clears the recorded requests and forgets the cookies issued so far. */
	public void reset() {
		requests.clear();
		issuedCookies.clear();
		down = false;
		blank = false;
	}

	/** The URL-decoded value of that query parameter in the newest request that has it, or null. */
	public String lastParam(String name) {
		synchronized (requests) {
			for (int i = requests.size() - 1; i >= 0; i--) {
				String request = requests.get(i);
				int q = request.indexOf('?');
				if (q < 0) {
					continue;
				}
				Map<String, String> params = parseQuery(request.substring(q + 1));
				if (params.containsKey(name)) {
					return params.get(name);
				}
			}
		}
		return null;
	}

	private void answer(HttpExchange exchange) throws IOException {
		drain(exchange.getRequestBody());
		URI uri = exchange.getRequestURI();
		String rawPath = uri.getRawPath() == null ? "" : uri.getRawPath();
		String rawQuery = uri.getRawQuery();
		requests.add(rawQuery == null ? rawPath : rawPath + "?" + rawQuery);
		Map<String, String> params = parseQuery(rawQuery);
		Headers out = exchange.getResponseHeaders();

		if (LOGIN_PATH.equals(rawPath)) {
			String next = params.get("continue");
			out.set("Location", next == null || next.isEmpty() ? "/" : next);
			String auth = params.get("auth");
			// Any non-empty auth value earns a cookie here, whereas App Engine's /_ah/login checks
			// the token before it sets SACSID.
			if (auth != null && !auth.isEmpty()) {
				String value = newCookieValue();
				issuedCookies.add(value);
				out.add("Set-Cookie", COOKIE_NAME + "=" + value + "; Path=/");
			}
			exchange.sendResponseHeaders(302, -1);
			return;
		}

		if (!hasIssuedCookie(exchange.getRequestHeaders())) {
			// log on again
			out.set("Location", LOGIN_PATH);
			exchange.sendResponseHeaders(302, -1);
			return;
		}

		if (blank) {
			exchange.sendResponseHeaders(200, -1);
			return;
		}

		String text = params.get("input");
		if (text == null) {
			text = params.get("act");
		}
		if (text == null) {
			text = "";
		}
		String line = isJsonObject(text)
				? text.trim().replace('\r', ' ').replace('\n', ' ')
				: "{\"result\": " + jsonString(text) + "}";
		byte[] body = (line + "\n").getBytes(StandardCharsets.UTF_8);
		out.set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	private boolean hasIssuedCookie(Headers headers) {
		List<String> values = headers.get("Cookie");
		if (values == null) {
			return false;
		}
		for (String header : values) {
			for (String part : header.split(";")) {
				String cookie = part.trim();
				int eq = cookie.indexOf('=');
				if (eq < 0 || !COOKIE_NAME.equals(cookie.substring(0, eq).trim())) {
					continue;
				}
				String value = cookie.substring(eq + 1).trim();
				if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
				if (issuedCookies.contains(value)) {
					return true;
				}
			}
		}
		return false;
	}

	/** A JSON object for this stand-in: {...} with a double quote before the first ':'. */
	static boolean isJsonObject(String text) {
		String t = text.trim();
		if (!t.startsWith("{") || !t.endsWith("}")) {
			return false;
		}
		int colon = t.indexOf(':');
		int quote = t.indexOf('"');
		return colon >= 0 && quote >= 0 && quote < colon;
	}

	static String jsonString(String text) {
		StringBuilder sb = new StringBuilder(text.length() + 2);
		sb.append('"');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '"':
				sb.append("\\\"");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\f':
				sb.append("\\f");
				break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
		return sb.toString();
	}

	/** Query parameters, URL-decoded (UTF-8, '+' is space); the first of a repeated name wins. */
	static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (rawQuery == null || rawQuery.isEmpty()) {
			return params;
		}
		for (String pair : rawQuery.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			if (!params.containsKey(name)) {
				params.put(name, value);
			}
		}
		return params;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			return s; // malformed %-escape: keep it as sent
		}
	}

	private static String newCookieValue() {
		return UUID.randomUUID().toString().replace("-", "")
				+ Long.toHexString(new SecureRandom().nextLong());
	}

	private static void drain(InputStream in) throws IOException {
		byte[] buf = new byte[4096];
		while (in.read(buf) >= 0) {
			// discard
		}
		in.close();
	}

	private static SSLContext sslContext() throws Exception {
		String path = System.getProperty("javax.net.ssl.trustStore");
		if (path == null || path.isEmpty()) {
			path = DEFAULT_KEYSTORE;
		}
		KeyStore keyStore = KeyStore.getInstance("JKS");
		FileInputStream in = new FileInputStream(path);
		try {
			keyStore.load(in, PASSWORD);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private static final class DaemonThreadFactory implements ThreadFactory {
		private final AtomicInteger count = new AtomicInteger();

		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "AssistantServer-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		}
	}
}
