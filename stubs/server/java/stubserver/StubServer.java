// Stand-in for the BI report server and the AI chat server the app talks to (neither can be had
// here). It answers only what the app calls, working every answer out from its data file
// (stubserver/data.json) and from what the app sends. Run: StubServer [port] (0 = any free port).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer implements HttpHandler {
	static final String MARKER = "H~CxOm~";
	static final String[] LOGIN_PAGES = { "login.html" };
	static final String[] MAIN_PAGES = { "portraitweb.html", "mainpage.html", "network.html" };

	/** The data file, changed in memory by what the app does (devices, favorites). */
	public final JSONObject data;
	/** Sessions by JSESSIONID. */
	public final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	/** Screenshots uploaded by the app, by page id. */
	final Map<String, byte[]> screenshots = new ConcurrentHashMap<String, byte[]>();
	final Map<String, Long> screenshotTimes = new ConcurrentHashMap<String, Long>();
	/** AI requests by reqid, each the message and the user. */
	public final Map<String, String[]> aiRequests = new ConcurrentHashMap<String, String[]>();
	/** Calls recorded for the AI server's paired mode and tab changes. */
	public final JSONArray aiRecords = new JSONArray();
	public final AtomicInteger noopCount = new AtomicInteger();
	final AtomicInteger counter = new AtomicInteger();
	final long startTime = System.currentTimeMillis() / 1000 * 1000;
	private final Rmi rmi = new Rmi(this);
	private HttpServer server;
	private String baseUrl;

	public static void main(String[] args) throws Exception {
		StubServer stub = new StubServer();
		System.out.println("Server stand-in at " + stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
	}

	public StubServer() throws IOException, JSONException {
		data = new JSONObject(new String(resource("data.json"), StandardCharsets.UTF_8));
	}

	/** Starts on 127.0.0.1 at the port (0 = any free one) and gives the base URL. */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/quararix";
		return baseUrl;
	}

	public void stop() {
		server.stop(0);
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	static byte[] resource(String name) throws IOException {
		InputStream in = StubServer.class.getResourceAsStream("/stubserver/" + name);
		if (in == null) {
			throw new IOException("missing stubserver/" + name);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
	}

	/** A request as the handlers see it. */
	static class Request {
		HttpExchange exchange;
		String path;
		Map<String, String> params = new HashMap<String, String>();
		Session session;
		int status = 200;
		String type = "text/plain; charset=UTF-8";
		Map<String, String> headers = new HashMap<String, String>();

		String param(String name) {
			String value = params.get(name);
			return value == null ? "" : value;
		}

		String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}
	}

	/** A session: its user, attributes and AI key. */
	public static class Session {
		JSONObject user;
		Map<String, String> attributes = new HashMap<String, String>();
		String aiKey;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Request req = new Request();
		req.exchange = exchange;
		String path = exchange.getRequestURI().getPath();
		req.path = path.startsWith("/quararix") ? path.substring("/quararix".length()) : path;
		parseForm(exchange.getRequestURI().getRawQuery(), req.params);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		copy(exchange.getRequestBody(), body);
		String contentType = req.header("Content-Type");
		if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
			parseForm(body.toString("UTF-8"), req.params);
		}
		req.session = session(exchange);
		byte[] reply;
		try {
			reply = route(req, body.toByteArray());
		} catch (Exception e) {
			req.status = 500;
			req.type = "text/plain; charset=UTF-8";
			reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		String accept = req.header("Accept-Encoding");
		if (reply != null && req.path.equals("/vision/RMIServlet") && accept != null && accept.contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(zipped);
			gzip.write(reply);
			gzip.close();
			reply = zipped.toByteArray();
			req.headers.put("Content-Encoding", "gzip");
		}
		for (Map.Entry<String, String> header : req.headers.entrySet()) {
			exchange.getResponseHeaders().set(header.getKey(), header.getValue());
		}
		exchange.getResponseHeaders().set("Content-Type", req.type);
		if (reply == null) {
			exchange.sendResponseHeaders(req.status, -1);
		} else {
			exchange.sendResponseHeaders(req.status, reply.length);
			exchange.getResponseBody().write(reply);
		}
		exchange.close();
	}

	private Session session(HttpExchange exchange) {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			for (String cookie : cookies.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equalsIgnoreCase("JSESSIONID") && sessions.containsKey(pair[1])) {
					return sessions.get(pair[1]);
				}
			}
		}
		String id = Long.toHexString(Double.doubleToLongBits(Math.random())) + counter.incrementAndGet();
		Session session = new Session();
		sessions.put(id, session);
		exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
		return session;
	}

	static void parseForm(String text, Map<String, String> into) throws IOException {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			String[] kv = pair.split("=", 2);
			into.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
	}

	private byte[] route(Request req, byte[] body) throws Exception {
		String path = req.path;
		if (path.equals("/vision/RMIServlet")) {
			return rmi(req);
		} else if (path.equals("/vision/packageinfo.txt")) {
			return text("Version:" + data.getString("packageVersion") + (data.optBoolean("spreadsheet") ? " Spreadsheet" : ""));
		} else if (path.equals("/vision/ipadencode.txt")) {
			return text(data.optBoolean("encode") ? "encode" : "plain");
		} else if (path.equals("/vision/noop.jsp")) {
			noopCount.incrementAndGet();
			return text(req.session.user == null ? "no session" : "ok");
		} else if (path.equals("/vision/mobileinfo.txt")) {
			return text(new JSONObject().put("androidAppVersion", data.getString("appVersion"))
					.put("androidAppUrl", data.getString("appUrl")).toString());
		} else if (path.equals("/vision/android/login/version.txt")) {
			return text(version(LOGIN_PAGES));
		} else if (path.equals("/vision/android/portraitweb/version.txt")) {
			return text(version(MAIN_PAGES));
		} else if (path.equals("/DownloadZipServlet")) {
			return webPackage(req);
		} else if (path.startsWith("/vision/img/catalogtree/")) {
			return icon(req, path.substring("/vision/img/catalogtree/".length()));
		} else if (path.equals("/vision/ScreenShotServlet")) {
			return screenshot(req, body);
		} else if (path.equals("/vision/openresource.jsp")) {
			return openResource(req);
		} else if (path.equals("/vision/FileResource")) {
			return offlinePack(req);
		} else if (path.equals("/vision/downloadOffline")) {
			return offlinePage(req);
		} else if (path.startsWith("/ai/chat/")) {
			return aiChat(req, path.substring("/ai/chat/".length()));
		}
		req.status = 404;
		return text("not found: " + path);
	}

	/** The keys of a JSON object. */
	static List<String> names(JSONObject object) {
		List<String> names = new ArrayList<String>();
		for (Iterator<String> keys = object.keys(); keys.hasNext();) {
			names.add(keys.next());
		}
		return names;
	}

	static byte[] text(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/** The base URL put into the config values that name the server. */
	String withBase(String value) {
		return value.replace("${base}", baseUrl);
	}

	private byte[] rmi(Request req) throws Exception {
		String className = req.param("className");
		String methodName = req.param("methodName");
		String params = req.param("params");
		boolean encoded = req.params.containsKey("encode");
		if (encoded) {
			String[] parts = new String(turn(Base64.getDecoder().decode(req.param("encode"))), StandardCharsets.UTF_8).split("\n", 3);
			className = parts[0];
			methodName = parts[1];
			params = parts[2];
		}
		JSONObject reply = rmi.invoke(req.session, className, methodName, params.isEmpty() ? new JSONArray() : new JSONArray(params));
		String json = reply.toString();
		if (encoded) {
			json = MARKER + Base64.getEncoder().encodeToString(turn(json.getBytes(StandardCharsets.UTF_8)));
		}
		req.type = "application/json; charset=UTF-8";
		return text(json);
	}

	/** The app's RMICoder byte turn: each byte XORed with its position mixed with 0x5A. */
	static byte[] turn(byte[] bytes) {
		byte[] out = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			out[i] = (byte) (bytes[i] ^ ((i & 0xFF) ^ 0x5A));
		}
		return out;
	}

	/** The version of a web package: a checksum of its files, so it changes when they change. */
	static String version(String[] pages) throws IOException {
		CRC32 crc = new CRC32();
		for (String page : pages) {
			crc.update(resource(page));
		}
		return Long.toHexString(crc.getValue());
	}

	private byte[] webPackage(Request req) throws IOException {
		String[] pages = "login".equals(req.param("res")) ? LOGIN_PAGES : "main".equals(req.param("res")) ? MAIN_PAGES : null;
		if (pages == null) {
			req.status = 404;
			return text("unknown package");
		}
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		for (String page : pages) {
			files.put(page, resource(page));
		}
		files.put("version.txt", text(version(pages)));
		req.type = "application/zip";
		return zip(files);
	}

	static byte[] zip(Map<String, byte[]> files) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			zip.putNextEntry(new ZipEntry(file.getKey()));
			zip.write(file.getValue());
			zip.closeEntry();
		}
		zip.close();
		return out.toByteArray();
	}

	/** An HTTP date, or 0 when there is none. */
	static long httpDate(String value) {
		if (value == null) {
			return 0;
		}
		SimpleDateFormat format = new SimpleDateFormat("EEE',' dd MMM yyyy HH':'mm':'ss 'GMT'", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			return format.parse(value).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	static String httpDate(long time) {
		SimpleDateFormat format = new SimpleDateFormat("EEE',' dd MMM yyyy HH':'mm':'ss 'GMT'", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(time));
	}

	/** Answers 304 when the app's copy is as new as the server's (time), else the image. */
	private byte[] image(Request req, long time, byte[] image) {
		req.headers.put("Last-Modified", httpDate(time));
		if (httpDate(req.header("If-Modified-Since")) >= time) {
			req.status = 304;
			return null;
		}
		req.type = "image/png";
		return image;
	}

	private byte[] icon(Request req, String name) throws JSONException {
		JSONObject nodes = data.getJSONObject("nodes");
		for (String id : StubServer.names(nodes)) {
			if (name.equals(nodes.getJSONObject(id).optString("customImage"))) {
				return image(req, startTime, png(48, 48, name.hashCode()));
			}
		}
		req.status = 404;
		return text("no icon " + name);
	}

	private byte[] screenshot(Request req, byte[] body) throws JSONException {
		String id = req.param("pageId");
		if (req.session.user == null) {
			req.status = 403;
			return text("not logged in");
		}
		if ("uploadFromIPad".equals(req.param("type"))) {
			screenshots.put(id, body);
			screenshotTimes.put(id, System.currentTimeMillis() / 1000 * 1000);
			return text("ok");
		}
		if (screenshots.containsKey(id)) {
			return image(req, screenshotTimes.get(id), screenshots.get(id));
		}
		JSONObject node = data.getJSONObject("nodes").optJSONObject(id);
		if (node == null || node.has("children")) {
			req.status = 404;
			return text("no screenshot of " + id);
		}
		return image(req, startTime, png(210, 160, id.hashCode()));
	}

	/** A plain image of one colour, as PNG. */
	static byte[] png(int width, int height, int seed) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			for (int y = 0; y < height; y++) {
				raw.write(0);
				for (int x = 0; x < width; x++) {
					raw.write((seed >> 16) & 0x7F | 0x40);
					raw.write((seed >> 8) & 0x7F | 0x40);
					raw.write(seed & 0x7F | 0x40);
				}
			}
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			java.util.zip.DeflaterOutputStream deflate = new java.util.zip.DeflaterOutputStream(packed);
			deflate.write(raw.toByteArray());
			deflate.close();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
			java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2);
			chunk(png, "IHDR", header.array());
			chunk(png, "IDAT", packed.toByteArray());
			chunk(png, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] content) throws IOException {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		png.write(java.nio.ByteBuffer.allocate(4).putInt(content.length).array());
		png.write(typeBytes);
		png.write(content);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(content);
		png.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	private byte[] openResource(Request req) throws JSONException {
		String id = req.param("resid");
		JSONObject node = data.getJSONObject("nodes").optJSONObject(id);
		boolean anonymous = "public".equals(req.param("user"));
		if (node == null) {
			req.status = 404;
			return text("no report " + id);
		}
		if (anonymous ? !node.optBoolean("shared") : req.session.user == null) {
			req.status = 403;
			return text("login required");
		}
		req.type = "text/html; charset=UTF-8";
		return text(reportHtml(id, node, req.param("paramsInfo"), true));
	}

	/** A report's page: it tells the app its id and, online, links the reports it is related to. */
	String reportHtml(String id, JSONObject node, String params, boolean online) throws JSONException {
		StringBuilder links = new StringBuilder();
		JSONArray related = online ? node.optJSONArray("related") : null;
		for (int i = 0; related != null && i < related.length(); i++) {
			String to = related.getString(i);
			links.append("<p><a href=\"openresource.jsp?resid=").append(to).append("\">")
					.append(data.getJSONObject("nodes").getJSONObject(to).optString("alias")).append("</a></p>\n");
		}
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + node.optString("alias") + "</title></head>\n"
				+ "<body><h1>" + node.optString("alias") + "</h1>\n<p>" + node.optString("desc") + "</p>\n"
				+ "<p id=\"params\">" + params + "</p>\n<p>report " + id + "</p>\n" + links
				+ "<script>console.log('invokemethod:onOpenQuery_" + id + "');</script></body></html>\n";
	}

	private byte[] offlinePack(Request req) throws Exception {
		JSONObject pack = data.getJSONObject("offlinePack");
		if (req.session.user == null || !pack.getString("fileid").equals(req.param("resId"))) {
			req.status = 404;
			return text("no such file");
		}
		JSONObject nodes = data.getJSONObject("nodes");
		JSONArray list = new JSONArray();
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		for (String id : StubServer.names(nodes)) {
			JSONObject node = nodes.getJSONObject(id);
			if (node.optBoolean("inPack")) {
				list.put(new JSONObject().put("id", id).put("alias", node.getString("alias")).put("type", node.getString("type")));
				files.put(id + ".zip", offlineZip(id, node));
			}
		}
		// a pack without reports comes without their list
		if (list.length() > 0) {
			files.put("nodes.json", text(list.toString()));
		}
		files.put("version.txt", text(pack.getString("creattime")));
		req.type = "application/zip";
		return zip(files);
	}

	private byte[] offlinePage(Request req) throws Exception {
		String id = req.param("pageId");
		if (req.session.user == null) {
			req.status = 403;
			return text("login required");
		}
		req.type = "application/zip";
		if (id.equals("spreadsheetGlobal")) {
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			// the folder has its own entry, as zip tools write it
			files.put("spreadsheet/", new byte[0]);
			files.put("spreadsheet/global.css", text("body { font-family: sans-serif; }\n"));
			files.put("spreadsheet/global.js", text("var spreadsheetGlobal = '" + data.getJSONObject("offlinePack").getString("creattime") + "';\n"));
			return zip(files);
		}
		JSONObject node = data.getJSONObject("nodes").optJSONObject(id);
		if (node == null || !node.optBoolean("offline", true)) {
			req.status = 404;
			return text("cannot take " + id + " offline");
		}
		return offlineZip(id, node);
	}

	/** The offline copy of a report: its page and the ids of its related pages. */
	private byte[] offlineZip(String id, JSONObject node) throws IOException, JSONException {
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		files.put("index.html", text(reportHtml(id, node, "", false)));
		JSONArray related = node.optJSONArray("related");
		files.put("pagerelation.json", text(related == null ? "[]" : related.toString()));
		return zip(files);
	}

	private byte[] aiChat(Request req, String action) throws JSONException {
		req.type = "application/json; charset=UTF-8";
		if (action.equals("test")) {
			return text("{}");
		} else if (action.equals("req")) {
			String reqid = "req" + counter.incrementAndGet();
			aiRequests.put(reqid, new String[] { req.param("msg"), req.param("uid"), req.param("uname") });
			return text(new JSONObject().put("reqid", reqid).toString());
		} else if (action.equals("ans")) {
			String[] request = aiRequests.get(req.param("reqid"));
			JSONObject answer = request == null ? new JSONObject().put("state", 2).put("ret", "Unknown request")
					: rmi.answer(request[0]);
			return text(new JSONObject().put("data", answer).toString());
		} else if (action.equals("imreq") || action.equals("changetabs")) {
			JSONObject record = new JSONObject().put("action", action);
			for (Map.Entry<String, String> param : req.params.entrySet()) {
				record.put(param.getKey(), param.getValue());
			}
			aiRecords.put(record);
			return text("{}");
		}
		req.status = 404;
		return text("{}");
	}
}
