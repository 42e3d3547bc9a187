// Part of the server stand-in (see StubServer): the RMI services and methods the app calls, and
// the AI chat server's answers, worked out from the data file and the session.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers RMI calls from the class name, method name and JSON parameter array, replying with a
 * retCode and result built from the server's data object and the caller's Session. Login, logout,
 * isLoginAs and the licence check work without a user; any other call needs session.user, or it
 * gets CLIENT_USER_NOT_LOGIN. Catalog answers come from the "nodes" map and the "top" list, and
 * nodes whose showOnPhone is false are left out of folder listings. openReport stores a report
 * session that getMobileReportStateBySessionId reads back. answer turns a chat message into a page
 * command, the leaf with the longest matching alias plus its name=value parameters, or a list of
 * choices.
 */
class Rmi {
	private static final Pattern PARAM = Pattern.compile("(\\w+)=(\\S+)");
	private final StubServer server;
	/** Report sessions the AI module opened: id and parameters. */
	private final JSONObject reportSessions = new JSONObject();

	Rmi(StubServer server) {
		this.server = server;
	}

	private JSONObject nodes() throws JSONException {
		return server.data.getJSONObject("nodes");
	}

	static JSONObject ok(Object result) throws JSONException {
		return new JSONObject().put("retCode", 0).put("result", result == null ? JSONObject.NULL : result);
	}

	static JSONObject error(Object code, String message) throws JSONException {
		return new JSONObject().put("retCode", code).put("result", message);
	}

	JSONObject invoke(StubServer.Session session, String className, String methodName, JSONArray p) throws JSONException {
		String call = className + "." + methodName;
		if (call.equals("UserService.isLoginAs")) {
			return ok(session.user != null && session.user.getString("name").equals(p.optString(0)));
		} else if (call.equals("UserService.login")) {
			JSONObject user = user(p.optString(0));
			boolean valid = user != null && user.getString("password").equals(p.optString(1));
			session.user = valid ? user : null;
			return ok(valid);
		} else if (call.equals("UserService.logout")) {
			session.user = null;
			return ok(true);
		} else if (call.equals("mobilePortalModule.isLicenseAvailable")) {
			// The mobile AI licence is never available here: the check stays in force.
			return ok(false);
		}
		if (session.user == null) {
			return error("CLIENT_USER_NOT_LOGIN", "The user is not logged in");
		}
		JSONObject user = session.user;
		if (call.equals("UserService.getCurrentUser")) {
			return ok(new JSONObject().put("id", user.getString("id")).put("name", user.getString("name")).put("alias", user.getString("alias")));
		} else if (call.equals("UserService.isCurUserFuncTypeAccessible")) {
			return ok(contains(user.optJSONArray("functions"), p.optString(0)));
		} else if (call.equals("UserService.isNeedEnforceChangePassword")) {
			JSONObject named = user(p.optString(0));
			return ok(named != null && named.optBoolean("mustChangePassword"));
		} else if (call.equals("IPadPortalModule.canAccessIPadModule")) {
			return ok(canAccess(p.optString(0)));
		} else if (call.equals("IPadPortalModule.registerDevice")) {
			server.data.getJSONObject("devices").put(p.optString(0), new JSONObject().put("state", "request").put("text", p.optString(1)));
			return ok(true);
		} else if (call.equals("IPadPortalModule.getSubPages") || call.endsWith(".getChildElements")) {
			JSONArray children = children(p.optString(0));
			return children == null ? error(1, "Folder not found: " + p.optString(0)) : ok(children);
		} else if (call.equals("IPadPortalModule.setClientType")) {
			session.attributes.put("clientType", p.optString(0));
			return ok(null);
		} else if (call.equals("IPadPortalModule.getNodesAndParent")) {
			JSONArray found = new JSONArray();
			search(p.optString(0).toLowerCase(), server.data.getJSONArray("top"), new ArrayList<JSONObject>(), found);
			return ok(found);
		} else if (call.equals("CatalogService.getCatalogElementById")) {
			JSONObject node = nodes().optJSONObject(p.optString(0));
			return node == null ? error(1, "Resource not found: " + p.optString(0)) : ok(element(p.optString(0)));
		} else if (call.equals("CatalogService.getChildElementByName")) {
			JSONArray children = children(p.optString(0));
			for (int i = 0; children != null && i < children.length(); i++) {
				if (children.getJSONObject(i).getString("name").equals(p.optString(1))) {
					return ok(children.getJSONObject(i));
				}
			}
			return ok(null);
		} else if (call.equals("CatalogService.shareCatalogTreeElement")) {
			JSONObject node = nodes().optJSONObject(p.optString(0));
			return ok(node != null && node.optBoolean("shared"));
		} else if (call.equals("CatalogPublishService.getPublishCatalogsOfCurrentUser")) {
			JSONArray published = new JSONArray();
			JSONArray top = server.data.getJSONArray("top");
			for (int i = 0; i < top.length(); i++) {
				JSONObject node = nodes().getJSONObject(top.getString(i));
				published.put(node.has("children") ? new JSONObject().put("catId", top.getString(i)).put("catName", node.getString("alias"))
						.put("accessible", node.optBoolean("published", true)).put("customImage", node.optString("customImage"))
						: element(top.getString(i)));
			}
			return ok(published);
		} else if (className.equals("ConfigClientService")) {
			JSONObject configs = server.data.getJSONObject("configs");
			JSONArray all = new JSONArray();
			for (String key : StubServer.names(configs)) {
				all.put(new JSONObject().put("key", key).put("value", server.withBase(configs.getString(key))));
			}
			if (methodName.equals("getSystemConfigs")) {
				return ok(all);
			}
			String key = p.optString(0);
			return ok(configs.has(key) ? new JSONObject().put("key", key).put("value", server.withBase(configs.getString(key))) : null);
		} else if (call.equals("OfflineModule.getUserPublishPack")) {
			return ok(server.data.getJSONObject("offlinePack"));
		} else if (methodName.equals("checkPagesOffline")) {
			JSONObject offline = new JSONObject();
			JSONArray children = children(p.optString(0));
			for (int i = 0; children != null && i < children.length(); i++) {
				String id = children.getJSONObject(i).getString("id");
				offline.put(id, nodes().getJSONObject(id).optBoolean("offline", true));
			}
			return ok(offline);
		} else if (methodName.equals("setSessionAttribute")) {
			session.attributes.put(p.optString(0), p.optString(1));
			return ok(null);
		} else if (call.equals("DPPortalService.addResourceToFavorites")) {
			return ok(addFavorite(user, p.optString(0)));
		} else if (call.equals("MyFavoriteService.getUserFavorite")) {
			return ok("FAVORITES_" + p.optString(0));
		} else if (call.equals("MyFavoriteService.addToFolder")) {
			return ok(p.optString(1).equals("FAVORITES_" + user.getString("id")) && addFavorite(user, p.optString(0)));
		} else if (call.equals("AIModule.getSessionKey")) {
			if (session.aiKey == null) {
				session.aiKey = "key" + server.counter.incrementAndGet();
			}
			return ok(session.aiKey);
		} else if (call.equals("AIModule.openReport")) {
			if (!nodes().has(p.optString(0))) {
				return error(1, "Resource not found: " + p.optString(0));
			}
			String sid = "rs" + server.counter.incrementAndGet();
			reportSessions.put(sid, new JSONObject().put("id", p.optString(0)).put("params", p.optString(1)));
			return ok("openresource.jsp?reportid=" + sid);
		} else if (call.equals("AIModule.getMobileReportStateBySessionId")) {
			JSONObject report = reportSessions.optJSONObject(p.optString(0));
			if (report == null) {
				return error(1, "No report session " + p.optString(0));
			}
			String id = report.getString("id");
			JSONObject node = nodes().getJSONObject(id);
			return ok(new JSONObject().put("reportId", id).put("alias", node.getString("alias")).put("paramsInfo", report.getString("params"))
					.put("path", path(id)).put("type", node.getString("type")).put("isShowOnPhone", node.optBoolean("showOnPhone", true))
					.put("isAccessible", node.optBoolean("published", true)));
		}
		return error(1, "Unknown method " + call);
	}

	private JSONObject user(String name) throws JSONException {
		JSONArray users = server.data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getString("name").equals(name)) {
				return users.getJSONObject(i);
			}
		}
		return null;
	}

	private static boolean contains(JSONArray array, String value) throws JSONException {
		for (int i = 0; array != null && i < array.length(); i++) {
			if (array.getString(i).equals(value)) {
				return true;
			}
		}
		return false;
	}

	/** A device is let in at once unless the data asks for an administrator's approval. */
	private String canAccess(String uuid) throws JSONException {
		JSONObject devices = server.data.getJSONObject("devices");
		JSONObject device = devices.optJSONObject(uuid);
		if (device == null) {
			if (server.data.optBoolean("deviceApproval")) {
				return "requireRegister";
			}
			devices.put(uuid, new JSONObject().put("state", "approved"));
			return "success";
		}
		String state = device.getString("state");
		return state.equals("approved") ? "true" : state.equals("rejected") ? "reject" : "request";
	}

	/** The catalog element of a node, as the app reads it. */
	private JSONObject element(String id) throws JSONException {
		JSONObject node = nodes().getJSONObject(id);
		JSONArray children = node.optJSONArray("children");
		return new JSONObject().put("id", id).put("name", node.optString("name", id)).put("alias", node.getString("alias"))
				.put("type", node.getString("type")).put("hasChild", children != null && children.length() > 0)
				.put("customImage", node.optString("customImage", "PAGE.gif")).put("desc", node.optString("desc"));
	}

	/** The children shown on phones of a folder ("" = the top level), null for an unknown one. */
	private JSONArray children(String id) throws JSONException {
		JSONArray ids = id.isEmpty() ? server.data.getJSONArray("top") : nodes().has(id) ? nodes().getJSONObject(id).optJSONArray("children") : null;
		if (ids == null) {
			return id.isEmpty() || !nodes().has(id) ? null : new JSONArray();
		}
		JSONArray children = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			if (nodes().getJSONObject(ids.getString(i)).optBoolean("showOnPhone", true)) {
				children.put(element(ids.getString(i)));
			}
		}
		return children;
	}

	/** For each leaf whose alias holds the text, the path of nodes from the top down to it. */
	private void search(String text, JSONArray ids, List<JSONObject> path, JSONArray found) throws JSONException {
		for (int i = 0; i < ids.length(); i++) {
			JSONObject node = element(ids.getString(i));
			path.add(node);
			JSONArray children = nodes().getJSONObject(ids.getString(i)).optJSONArray("children");
			if (children != null) {
				search(text, children, path, found);
			} else if (node.getString("alias").toLowerCase().contains(text)) {
				found.put(new JSONArray(path));
			}
			path.remove(path.size() - 1);
		}
	}

	private String path(String id) throws JSONException {
		for (String parent : StubServer.names(nodes())) {
			if (contains(nodes().getJSONObject(parent).optJSONArray("children"), id)) {
				return path(parent) + "/" + nodes().getJSONObject(id).getString("alias");
			}
		}
		return nodes().getJSONObject(id).getString("alias");
	}

	private boolean addFavorite(JSONObject user, String id) throws JSONException {
		if (!nodes().has(id)) {
			return false;
		}
		JSONArray favorites = user.optJSONArray("favorites");
		if (favorites == null) {
			user.put("favorites", favorites = new JSONArray());
		}
		if (!contains(favorites, id)) {
			favorites.put(id);
		}
		return true;
	}

	/**
	 * The AI chat server's answer to a message: a page command, the report whose alias it names
	 * (with the name=value words as parameters), or a question listing the reports.
	 */
	JSONObject answer(String message) throws JSONException {
		String text = message.toLowerCase();
		String[][] commands = { { "close", "#closeReport" }, { "next page", "#reportNextPage" }, { "previous page", "#reportPrevPage" },
				{ "first page", "#reportFirstPage" }, { "last page", "#reportLastPage" } };
		for (String[] command : commands) {
			if (text.contains(command[0])) {
				return new JSONObject().put("state", 1).put("rptid", command[1]).put("parm", new JSONArray());
			}
		}
		String best = null;
		StringBuilder options = new StringBuilder("Which report do you mean？");
		for (String id : StubServer.names(nodes())) {
			JSONObject node = nodes().getJSONObject(id);
			if (node.has("children")) {
				continue;
			}
			String alias = node.getString("alias");
			options.append(alias).append("？");
			if (text.contains(alias.toLowerCase()) && (best == null || alias.length() > nodes().getJSONObject(best).getString("alias").length())) {
				best = id;
			}
		}
		if (best == null) {
			return new JSONObject().put("state", 2).put("rptid", "").put("ret", options.substring(0, options.length() - 1));
		}
		JSONArray params = new JSONArray();
		Matcher matcher = PARAM.matcher(message);
		while (matcher.find()) {
			params.put(new JSONArray().put(matcher.group(1)).put(matcher.group(2)).put(matcher.group(2)));
		}
		return new JSONObject().put("state", 1).put("rptid", best).put("parm", params);
	}
}
