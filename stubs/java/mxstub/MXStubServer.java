package mxstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for both servers the library talks to, on one address, keeping everything in memory:
 * the login server (MXConfigs.getqTestHost: login, the session server's address, projects) and the
 * session server (MXConfigs.geteXplorerHost, which this server gives as its own address:
 * permissions, project settings, planned sessions, sessions, screens, images, audio). Users,
 * projects and planned sessions come from stubs/seed.json; a planned session's date is "days_ago"
 * days before the start.
 *
 * Every request but POST /login needs "Authorization: <access_token>" (401 otherwise). Answers are
 * JSON (Content-Type application/json; charset=utf-8), errors {"message": ...}, never empty, never
 * gzipped. Server ids are strings.
 *
 * Login server:
 *   POST   /login                 form username, password -> {"access_token"}; 401 on bad credentials
 *   GET    /explorer-host         -> {"url": "http://<Host header>"}
 *   GET    /projects              -> {"items": [{"id", "name"}]}
 * Session server:
 *   GET    /permissions?system=qtest&projectIds=ID[,ID]  -> {"permission": [{"project_id", "session": {"can_create", "can_edit"}}]}
 *   GET    /project-settings/PID  -> {"items": [{"time_types": [..], "note_types": [..]}]}; 404 for an unknown project
 *   GET    /search?ot=sessions&project_id=PID&fromDate=yyyy-MM-ddTHH:mm:ss.SSS&status=S&recs=N (-1: all)  -> {"items": [sessions]}
 *   POST   /sessions              session JSON -> the session with "id", "owner_token", "status" "running" and
 *                                 "time_lines" given server ids ("time_type" as sent); 403 without can_create
 *   GET    /sessions/SID          -> the session with its "status"; 404 for an unknown session
 *   PUT    /sessions/SID          fields to change -> the session (a new "owner_token" if it had none); time lines
 *                                 matched by "time_type"."id" keep their server id
 *   PUT    /sessions/SID/status   {"status": planned|running|completed|reviewed, "actual_duration"} -> the session
 *   POST   /sessions/SID/screens  screen JSON -> the screen with "id"
 *   PUT    /sessions/SID/screens  {"items": [{"id", "order_number"}]} -> {"items": [the session's screens]}
 *   PUT    /sessions/SID/screens/ID      fields to change -> the screen
 *   DELETE /sessions/SID/screens/ID      -> {}
 *   POST   /sessions/SID/screens/ID/images   raw PNG image (Content-Type image/png, else 415) -> {"url"};
 *                                 stored as object "screen-ID.png"
 *   POST   /upload-objects        raw body, header x-filename -> {"url"}; stored under that name
 *   GET    /objects/NAME          -> the stored bytes
 *
 * Tests: MXStubServer.start(0) on a free port, baseUrl(), the read methods below (sessions and
 * screens are the live objects), stop(). Standalone: see main.
 */
public class MXStubServer {
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

	private final HttpServer _server;
	private final Map<String, String> _users = new HashMap<String, String>();
	private final Map<String, String> _tokens = new HashMap<String, String>();
	private final Map<String, JSONObject> _projects = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> _sessions = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> _screens = new LinkedHashMap<String, JSONObject>();
	private final Map<String, byte[]> _objects = new HashMap<String, byte[]>();
	private int _nextId = 3001;

	/** An answer other than 2xx, sent as {"message": ...}. */
	private static class HttpError extends RuntimeException {
		final int code;

		HttpError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private MXStubServer(int port, File seed) throws IOException, JSONException {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			_users.put(users.getJSONObject(i).getString("username"), users.getJSONObject(i).getString("password"));
		}
		JSONArray projects = data.getJSONArray("projects");
		for (int i = 0; i < projects.length(); i++) {
			_projects.put(projects.getJSONObject(i).get("id").toString(), projects.getJSONObject(i));
		}
		JSONArray planned = data.getJSONArray("planned_sessions");
		for (int i = 0; i < planned.length(); i++) {
			JSONObject session = planned.getJSONObject(i);
			long daysAgo = session.getLong("days_ago");
			session.remove("days_ago");
			session.put("created_date", date(System.currentTimeMillis() - daysAgo * 24 * 3600 * 1000));
			session.put("status", "planned");
			_sessions.put(session.getString("id"), session);
		}

		_server = HttpServer.create(new InetSocketAddress(port), 0);
		_server.createContext("/", this::handle);
		_server.start();
	}

	/** Starts on the port (0: a free one) with stubs/seed.json of the working directory. */
	public static MXStubServer start(int port) throws IOException, JSONException {
		return start(port, new File("stubs/seed.json"));
	}

	public static MXStubServer start(int port, File seed) throws IOException, JSONException {
		return new MXStubServer(port, seed);
	}

	/**
	 * Standalone: java -cp <android-all jar>:<classes> mxstub.MXStubServer [port, 8090] [seed file]
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		MXStubServer server = start(port, new File(args.length > 1 ? args[1] : "stubs/seed.json"));
		System.out.println("MXStubServer listening on " + server.baseUrl());
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + _server.getAddress().getPort();
	}

	public void stop() {
		_server.stop(0);
	}

	public synchronized JSONObject session(String serverId) {
		return _sessions.get(serverId);
	}

	public synchronized List<JSONObject> screens(String sessionServerId) {
		List<JSONObject> screens = new ArrayList<JSONObject>();
		for (JSONObject screen : _screens.values()) {
			if (screen.optString("session_id").equals(sessionServerId)) {
				screens.add(screen);
			}
		}
		return screens;
	}

	/** Uploaded bytes by name: "screen-<screen id>.png" for images, the x-filename for audio. */
	public synchronized byte[] object(String name) {
		return _objects.get(name);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
		byte[] body = readAll(exchange.getRequestBody());
		Object answer;
		int code = 200;
		try {
			if (method.equals("POST") && path[0].equals("login")) {
				answer = login(new String(body, StandardCharsets.UTF_8));
			} else {
				if (!_tokens.containsKey(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")))) {
					throw new HttpError(401, "Please log in");
				}
				answer = route(exchange, method, path, body);
			}
		} catch (HttpError e) {
			code = e.code;
			answer = message(e.getMessage());
		} catch (JSONException e) {
			code = 400;
			answer = message("Bad JSON: " + e.getMessage());
		} catch (RuntimeException e) {
			code = 500;
			answer = message(String.valueOf(e));
		}

		byte[] bytes;
		if (answer instanceof byte[]) {
			bytes = (byte[]) answer;
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		} else {
			bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		}
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private Object route(HttpExchange exchange, String method, String[] path, byte[] body) throws JSONException {
		String route = method + " " + path[0] + "/" + (path.length - 1);
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
		switch (route) {
			case "GET explorer-host/0":
				return new JSONObject().put("url", host);
			case "GET projects/0":
				JSONArray projects = new JSONArray();
				for (JSONObject project : _projects.values()) {
					projects.put(new JSONObject().put("id", project.get("id")).put("name", project.get("name")));
				}
				return new JSONObject().put("items", projects);
			case "GET permissions/0":
				JSONArray permissions = new JSONArray();
				for (String projectId : String.valueOf(query.get("projectIds")).split(",")) {
					JSONObject project = _projects.get(projectId);
					if (project != null) {
						permissions.put(new JSONObject().put("project_id", project.get("id")).put("session", project.get("session")));
					}
				}
				return new JSONObject().put("permission", permissions);
			case "GET project-settings/1":
				JSONObject project = find(_projects, path[1], "Project");
				JSONObject settings = new JSONObject().put("time_types", project.get("time_types")).put("note_types", project.get("note_types"));
				return new JSONObject().put("items", new JSONArray().put(settings));
			case "GET search/0":
				return search(query);
			case "POST sessions/0":
				return createSession(new JSONObject(text(body)));
			case "GET sessions/1":
				return find(_sessions, path[1], "Session");
			case "PUT sessions/1":
				return updateSession(find(_sessions, path[1], "Session"), new JSONObject(text(body)));
			case "PUT sessions/2":
			case "POST sessions/2":
			case "PUT sessions/3":
			case "DELETE sessions/3":
				return routeSession(method, path, body, host);
			case "POST sessions/4":
				if (!"image/png".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
					throw new HttpError(415, "Screen images are sent as image/png");
				}
				return routeSession(method, path, body, host);
			case "POST upload-objects/0":
				String name = exchange.getRequestHeaders().getFirst("x-filename");
				return store(name != null ? name : "object-" + _nextId++, body, host);
			case "GET objects/1":
				if (!_objects.containsKey(path[1])) {
					throw new HttpError(404, "Object " + path[1] + " not found");
				}
				return _objects.get(path[1]);
			default:
				throw new HttpError(404, "No such endpoint: " + method + " " + exchange.getRequestURI().getPath());
		}
	}

	/** The requests below /sessions/SID/. */
	private Object routeSession(String method, String[] path, byte[] body, String host) throws JSONException {
		JSONObject session = find(_sessions, path[1], "Session");
		if (path[2].equals("status") && method.equals("PUT") && path.length == 3) {
			JSONObject change = new JSONObject(text(body));
			String status = change.getString("status");
			if (!Arrays.asList("planned", "running", "completed", "reviewed").contains(status)) {
				throw new HttpError(400, "Unknown status " + status);
			}
			session.put("status", status);
			if (change.has("actual_duration")) {
				session.put("actual_duration", change.get("actual_duration"));
			}
			return session;
		}
		if (!path[2].equals("screens")) {
			throw new HttpError(404, "No such endpoint: " + method + " /sessions/" + path[1] + "/" + path[2]);
		}
		if (path.length == 3 && method.equals("POST")) {
			JSONObject screen = new JSONObject(text(body));
			screen.put("id", String.valueOf(_nextId++));
			screen.put("session_id", path[1]);
			_screens.put(screen.getString("id"), screen);
			return screen;
		}
		if (path.length == 3) {
			JSONArray orders = new JSONObject(text(body)).getJSONArray("items");
			for (int i = 0; i < orders.length(); i++) {
				JSONObject screen = _screens.get(orders.getJSONObject(i).get("id").toString());
				if (screen != null && screen.getString("session_id").equals(path[1])) {
					screen.put("order_number", orders.getJSONObject(i).getInt("order_number"));
				}
			}
			return new JSONObject().put("items", new JSONArray(screens(path[1])));
		}
		JSONObject screen = find(_screens, path[3], "Screen");
		if (!screen.getString("session_id").equals(path[1])) {
			throw new HttpError(404, "Screen " + path[3] + " is not in session " + path[1]);
		}
		if (path.length == 5 && path[4].equals("images")) {
			JSONObject answer = store("screen-" + path[3] + ".png", body, host);
			screen.put("image_url", answer.get("url"));
			return answer;
		} else if (path.length == 5) {
			throw new HttpError(404, "No such endpoint: " + path[4]);
		} else if (method.equals("DELETE")) {
			_screens.remove(path[3]);
			_objects.remove("screen-" + path[3] + ".png");
			return new JSONObject();
		}
		merge(screen, new JSONObject(text(body)));
		return screen;
	}

	private JSONObject login(String form) throws JSONException {
		Map<String, String> fields = parseQuery(form);
		String username = fields.get("username");
		if (username == null || fields.get("password") == null) {
			throw new HttpError(400, "Username and password are required");
		}
		if (!fields.get("password").equals(_users.get(username))) {
			throw new HttpError(401, "Invalid username or password");
		}
		String token = UUID.randomUUID().toString();
		_tokens.put(token, username);
		return new JSONObject().put("access_token", token);
	}

	/** Sessions of a project, by status, from a date on; recs limits the count unless -1. */
	private JSONObject search(Map<String, String> query) throws JSONException {
		int recs = query.containsKey("recs") ? Integer.parseInt(query.get("recs")) : -1;
		JSONArray items = new JSONArray();
		for (JSONObject session : _sessions.values()) {
			if ((recs < 0 || items.length() < recs)
					&& session.get("project_id").toString().equals(query.get("project_id"))
					&& (!query.containsKey("status") || session.optString("status").equals(query.get("status")))
					&& (!query.containsKey("fromDate") || session.optString("created_date").compareTo(query.get("fromDate")) >= 0)) {
				items.put(session);
			}
		}
		return new JSONObject().put("items", items);
	}

	private JSONObject createSession(JSONObject session) throws JSONException {
		JSONObject project = _projects.get(session.optString("project_id"));
		if (project == null || !project.getJSONObject("session").getBoolean("can_create")) {
			throw new HttpError(403, "You may not create sessions in project " + session.optString("project_id"));
		}
		session.put("id", String.valueOf(_nextId++));
		session.put("owner_token", UUID.randomUUID().toString());
		session.put("status", "running");
		session.put("created_date", date(System.currentTimeMillis()));
		session.put("time_lines", timeLines(new JSONArray(), session.optJSONArray("time_lines")));
		_sessions.put(session.getString("id"), session);
		return session;
	}

	private JSONObject updateSession(JSONObject session, JSONObject change) throws JSONException {
		JSONArray timeLines = timeLines(session.optJSONArray("time_lines"), change.optJSONArray("time_lines"));
		change.remove("id");
		merge(session, change);
		session.put("time_lines", timeLines);
		if (!session.has("owner_token")) {
			session.put("owner_token", UUID.randomUUID().toString());
		}
		return session;
	}

	/**
	 * The sent time lines with server ids: the id of a known time line with the same
	 * time_type.id, or a new one.
	 */
	private JSONArray timeLines(JSONArray known, JSONArray sent) throws JSONException {
		JSONArray result = new JSONArray();
		for (int i = 0; sent != null && i < sent.length(); i++) {
			JSONObject timeLine = sent.getJSONObject(i);
			String typeId = timeLine.getJSONObject("time_type").get("id").toString();
			timeLine.put("id", String.valueOf(_nextId++));
			for (int j = 0; known != null && j < known.length(); j++) {
				if (known.getJSONObject(j).getJSONObject("time_type").get("id").toString().equals(typeId)) {
					timeLine.put("id", known.getJSONObject(j).get("id"));
				}
			}
			result.put(timeLine);
		}
		return result;
	}

	private JSONObject store(String name, byte[] body, String host) throws JSONException {
		_objects.put(name, body);
		return new JSONObject().put("url", host + "/objects/" + name);
	}

	private static JSONObject find(Map<String, JSONObject> map, String id, String what) {
		JSONObject found = map.get(id);
		if (found == null) {
			throw new HttpError(404, what + " " + id + " not found");
		}
		return found;
	}

	private static void merge(JSONObject target, JSONObject change) throws JSONException {
		for (Iterator<String> keys = change.keys(); keys.hasNext(); ) {
			String key = keys.next();
			target.put(key, change.get(key));
		}
	}

	/** Local time in the client's date form, so it compares as text with fromDate. */
	private static String date(long time) {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(time);
	}

	private static JSONObject message(String message) {
		try {
			return new JSONObject().put("message", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				fields.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
			}
		}
		return fields;
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String text(byte[] body) {
		return new String(body, StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
