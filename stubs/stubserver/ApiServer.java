// Replacement for the app's API server (not available): a loopback HTTP server that the app reaches
// as its HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=<port>). It routes on the Host header
// and the path: the API hosts (/mhcapi/api/... and /passport/api/..., one API) go to Routes, the
// file host files.stub.example serves what the API hands out (with Range support), anything else
// gets 404 {code: 404, message}.
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiServer {

	static final Set<String> API_HOSTS = new HashSet<>(Arrays.asList("capi.comicapp.example", "capi.comics.example",
			"capi.example", "api.example", "capi.shareapp.example", "chat-api.example", "pass.comicapp.example",
			"pass.comics.example"));
	private static final Pattern API_PATH = Pattern.compile("^/(?:mhcapi|passport)/api(?:/(.*))?$");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

	private static volatile ApiServer last;

	private final HttpServer http;
	private final ExecutorService executor;
	private final State state = new State();

	/** A file part of a multipart body. */
	static final class Upload {
		final String fileName;
		final byte[] data;

		Upload(String fileName, byte[] data) {
			this.fileName = fileName;
			this.data = data;
		}
	}

	/** Query and body parameters (UTF-8 decoded; the body wins) and uploaded files. */
	static final class Request {
		final Map<String, String> params = new HashMap<>();
		final Map<String, Upload> files = new HashMap<>();

		boolean has(String key) {
			return params.containsKey(key);
		}

		String str(String key) {
			String value = params.get(key);
			return value == null ? "" : value;
		}

		int num(String key) {
			return toInt(params.get(key));
		}
	}

	private ApiServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "stubserver");
			thread.setDaemon(true);
			return thread;
		});
		http.setExecutor(executor);
		http.createContext("/", this::handle);
	}

	/** Starts a server with fresh seeded state on 127.0.0.1:port (0 = any free port). */
	public static ApiServer start(int port) throws IOException {
		ApiServer server = new ApiServer(port);
		server.http.start();
		last = server;
		return server;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	/** This server's data. */
	public State getState() {
		return state;
	}

	/** The data of the server started last. */
	public static State state() {
		return last.state;
	}

	/** The SMS code last sent to phone by the server started last (null when none is pending). */
	public static String lastSmsCode(String phone) {
		return last.state.lastSmsCode(phone);
	}

	public static void main(String[] args) throws IOException {
		ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("[stubserver] listening on 127.0.0.1:" + server.port()
				+ " (use -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.port() + ")");
	}

	static int toInt(String value) {
		if (value == null) {
			return 0;
		}
		try {
			return (int) Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			String host = exchange.getRequestHeaders().getFirst("Host");
			if (host == null || host.isEmpty()) {
				host = uri.getHost() == null ? "" : uri.getHost();
			}
			host = host.replaceFirst(":\\d+$", "").toLowerCase();
			String path = (uri.getRawPath() == null ? "/" : uri.getRawPath()).replaceAll("/{2,}", "/");
			boolean loopback = host.equals("127.0.0.1") || host.equals("localhost");
			Matcher api = API_PATH.matcher(path);
			if ((API_HOSTS.contains(host) || loopback) && api.matches()) {
				String route = decode(api.group(1) == null ? "" : api.group(1)).replaceAll("/+$", "");
				Request request = readRequest(exchange, uri.getRawQuery());
				Map<String, Object> reply;
				synchronized (state) {
					reply = Routes.handle(state, route, request);
				}
				System.out.println("[stubserver] " + exchange.getRequestMethod() + " " + host + path
						+ (reply == null ? " -> 404" : " -> " + reply.get("code")));
				if (reply == null) {
					sendJson(exchange, 404, Routes.fail(404, "no such API: " + route));
				} else {
					sendJson(exchange, 200, reply);
				}
			} else if (host.equals(Media.FILES_HOST) || loopback) {
				Media.StoredFile file;
				synchronized (state) {
					file = state.media.get(decode(path));
				}
				int status = sendFile(exchange, file);
				synchronized (state) {
					state.served.add(status + " " + decode(path));
				}
			} else {
				sendJson(exchange, 404, Routes.fail(404, "unknown host or path: " + host + path));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			sendJson(exchange, 500, Routes.fail(500, String.valueOf(e)));
		} finally {
			exchange.close();
		}
	}

	private static void sendJson(HttpExchange exchange, int status, Map<String, Object> json) throws IOException {
		byte[] body = Json.write(json).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The whole file (200) or, for "Range: bytes=n-[m]", that part (206 + Content-Range); returns the status. */
	private static int sendFile(HttpExchange exchange, Media.StoredFile file) throws IOException {
		if (file == null) {
			sendJson(exchange, 404, Routes.fail(404, "no such file"));
			return 404;
		}
		int length = file.data.length, from = 0, to = length - 1, status = 200;
		Headers headers = exchange.getResponseHeaders();
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : RANGE.matcher(range.trim());
		if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
			if (m.group(1).isEmpty()) { // bytes=-n: the last n bytes
				from = Math.max(0, length - Integer.parseInt(m.group(2)));
			} else {
				from = Integer.parseInt(m.group(1));
				if (!m.group(2).isEmpty()) {
					to = Math.min(to, Integer.parseInt(m.group(2)));
				}
			}
			if (from >= length || from > to) {
				headers.set("Content-Range", "bytes */" + length);
				exchange.sendResponseHeaders(416, -1);
				return 416;
			}
			status = 206;
			headers.set("Content-Range", "bytes " + from + "-" + to + "/" + length);
		}
		headers.set("Content-Type", file.type);
		headers.set("Accept-Ranges", "bytes");
		int count = to - from + 1;
		boolean head = exchange.getRequestMethod().equalsIgnoreCase("HEAD");
		if (head || count <= 0) {
			headers.set("Content-Length", String.valueOf(Math.max(count, 0)));
			exchange.sendResponseHeaders(status, -1);
			return status;
		}
		exchange.sendResponseHeaders(status, count);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(file.data, from, count);
		}
		return status;
	}

	// ---------------------------------------------------------------- request parsing

	private static Request readRequest(HttpExchange exchange, String rawQuery) throws IOException {
		Request request = new Request();
		parseForm(rawQuery, request.params);
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && body.length > 0) {
			String lower = type.toLowerCase();
			if (lower.startsWith("application/x-www-form-urlencoded")) {
				parseForm(new String(body, StandardCharsets.UTF_8), request.params);
			} else if (lower.startsWith("multipart/form-data")) {
				Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
				if (boundary.find()) {
					parseMultipart(body, boundary.group(1), request);
				}
			}
		}
		return request;
	}

	private static void parseForm(String form, Map<String, String> into) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = decode(eq < 0 ? pair : pair.substring(0, eq));
			into.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	/** Percent-decoding as UTF-8 ("+" is a space); raw (unencoded) characters and stray "%" are kept. */
	static String decode(String text) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] raw = text.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < raw.length; i++) {
			byte b = raw[i];
			if (b == '%' && i + 2 < raw.length && hex(raw[i + 1]) >= 0 && hex(raw[i + 2]) >= 0) {
				bytes.write(hex(raw[i + 1]) * 16 + hex(raw[i + 2]));
				i += 2;
			} else if (b == '+') {
				bytes.write(' ');
			} else {
				bytes.write(b);
			}
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	private static int hex(byte b) {
		return Character.digit((char) b, 16);
	}

	private static void parseMultipart(byte[] body, String boundary, Request request) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break; // closing delimiter
			}
			start += 2; // CRLF after the delimiter
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headerEnd < 0 || headerEnd > next) {
				break;
			}
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			int dataStart = headerEnd + 4;
			int dataEnd = Math.max(dataStart, next - 2); // CRLF before the next delimiter
			byte[] data = Arrays.copyOfRange(body, dataStart, dataEnd);
			Matcher name = Pattern.compile("(?<![A-Za-z])name=\"([^\"]*)\"").matcher(headers);
			Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			if (name.find()) {
				if (fileName.find()) {
					request.files.put(name.group(1), new Upload(fileName.group(1), data));
				} else {
					request.params.put(name.group(1), new String(data, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
