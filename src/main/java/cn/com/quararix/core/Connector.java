/*
 * Connects the app to a report server over HTTP and keeps one shared instance holding the server
 * address, credentials, a cookie-keeping HTTP client and the login state. login() first probes the
 * server's package info to choose the catalog API and whether requests are encoded, then calls
 * remote services through internalInvoke. internalInvoke posts a class name, a method name and
 * JSON params to the servlet and wraps the JSON reply. A local file keeps a failure counter and a
 * hashed user/password line, so login can be checked offline in demo mode, without a network or
 * after a connect timeout. A fresh online login also caches the alias, system configs and offline
 * report packs; getInstance or init must run before any call.
 */
package cn.com.quararix.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import cn.com.quararix.LoginViewActivity;
import cn.com.quararix.R;
import cn.com.quararix.RegisterActivity;
import cn.com.quararix.plugin.IQuararixPlugin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Connector {
	private static final String tag = Connector.class.getSimpleName() + "/biLog";
	private String url = null;
	private String servletURL = null;
	private String userName;
	private String password;
	/**
	 * Set true only by checkUUID on a "success" or "true" answer; cleared whenever the server says
	 * the session is not logged in as userName.
	 */
	private boolean connected;
	/**
	 * Set true whenever this class has already shown the user a message (a toast or the register
	 * screen), so callers can skip their own alert.
	 */
	private boolean preventAlert;
	private boolean isConnectTimeout = false;
	/**
	 * Decided afresh by each online login(); when true, internalInvoke sends one RMICoder-encoded
	 * field and decodes the reply.
	 */
	private boolean isEncode = false;
	/**
	 * Failure threshold used by both the online counter in login() and the offline check in
	 * verifyPassword.
	 */
	public static int maxLoginFailCount = 5;
	/**
	 * -1 until login() reads the package info, then 0 or 1; close() puts it back to -1, and
	 * getSubPages treats -1 like 1.
	 */
	private int spreadsheetVersion = -1;
	/**
	 * Shared by every call on this instance, so the server session cookie from login travels with
	 * later requests.
	 */
	DefaultHttpClient httpClient = null;
	private static Connector instance = null;
	/**
	 * Set by downloadOfflinePagesByUser when a newer pack exists but auto-download is off and the
	 * call was not forced.
	 */
	private boolean needAlertDownloadOffline = false;

	public boolean isConnectTimeout() {
		return isConnectTimeout;
	}

	public void setConnectTimeout(boolean isConnectTimeout) {
		this.isConnectTimeout = isConnectTimeout;
	}

	/**
	 * False both before login (-1) and for non-spreadsheet servers (0).
	 */
	public boolean isSpreadsheetVersion() {
		return spreadsheetVersion == 1;
	}

	/**
	 * Builds the servlet address by appending path to the base URI and creates the client with its
	 * short timeouts.
	 */
	private Connector(String URI, String path) {
		url = URI;
		servletURL = URI + path;
		initHttpClient();
	}

	private Connector(String URI) {
		this(URI, "/vision/RMIServlet");
	}

	public DefaultHttpClient getHttpClient() {
		return httpClient;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Recomputes the servlet address with the default path but keeps the same client, so existing
	 * cookies stay in use.
	 */
	public void setUrl(String URL) {
		url = URL;
		servletURL = URL + "/vision/RMIServlet";
	}

	private void setLoginInfo(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setUserName(String uname) {
		userName = uname;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public boolean isPreventAlert() {
		return preventAlert;
	}

	public void setPreventAlert(boolean b) {
		preventAlert = b;
	}

	public void setOfflineLogin() {
		setLoginInfo(null, null);
	}

	/**
	 * Stores the given credentials, then runs the full login flow, which may also end in offline
	 * verification.
	 */
	public LoginResult login(String uname, String password) throws IOException,
			JSONException {
		this.userName = uname;
		this.password = password;
		return login();
	}

	/**
	 * Only asks the server whether the current session is still logged in as userName, with no
	 * version or encoding probe. A live session passes through checkUUID, and a SUCCEED from it is
	 * reported as ALREADY. A dead session clears the three flags and asks for the login window.
	 * When not connected it answers OFFLINE without any network call.
	 */
	public LoginResult checkIsLogin() throws IOException, JSONException {
		if (connected) {
			IQuararixPlugin plugin = Config.getInstance().getPlugin();
			InvokeResult res = internalInvoke("UserService", "isLoginAs",
					Utility.obj2JsonStr(new String[] { userName }));
			if (res != null && res.isSucceed() && (Boolean) res.getResult()) {
				LoginResult lr = checkUUID();
				// 登录，更新领航面板里的返回第一页的数据
				if (lr == LoginResult.SUCCEED) {
					lr = LoginResult.ALREADY;
					if (plugin != null) {
						plugin.updateGoBackPage("lastLeavePage");
					}
				}
				return lr;
			} else {
				connected = false;
				preventAlert = false;
				isConnectTimeout = false;
				return LoginResult.NEEDLOGINWINDOW;
			}
		} else {
			return LoginResult.OFFLINE;
		}
	}

	/**
	 * Picks one of three paths: offline verification against the local file, reuse of an existing
	 * server session, or a fresh server login. The fresh login caches data and rewrites the file.
	 * A connect timeout falls back to offline verification; other I/O errors are logged and
	 * rethrown.
	 */
	public LoginResult login() throws IOException, JSONException {
		// 记录用户名密码
		File lf = new File(Utility.getFilesDir(), "prevLogin.log");
		if (!lf.exists()) {
			lf.createNewFile();
		}
		// 演示模式或无网络时走离线登录
		if (Config.getInstance().isDemo() || !checkNetWorkStatus()) {
			// The file normally exists here because it was created just above; this branch only
			// counts a failure when it does not.
			if (!lf.exists()) {
				updateLoginError(lf, 1, null);
				return LoginResult.FAIL;
			}
			if (StringUtil.isNullOrEmpty(password)) {
				return LoginResult.NEEDLOGINWINDOW;
			}
			return verifyPassword(lf);
		}
		// 判断用户名是否为空
		if (StringUtil.isNullOrEmpty(userName)) {
			return LoginResult.NEEDLOGINWINDOW;
		}

		try {
			IQuararixPlugin plugin = Config.getInstance().getPlugin();
			if (plugin != null) {
				plugin.onBeforeLogin(url, userName, password);
			}
			// check package info is Spreadsheet & get Quararix version
			HttpGet get = new HttpGet(url + "/vision/packageinfo.txt");
			HttpResponse resp = httpClient.execute(get);
			int majorVersion = 0;
			int minorVersion = 0;
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				resp.getEntity().writeTo(os);
				os.close();
				String verInfo = os.toString("UTF-8");
				Log.i(tag, verInfo);
				// Example: a body containing "Version:9.3" gives major 9 and minor 3; groupCount()
				// is the pattern's group count, always 2, so minor is parsed whenever the pattern
				// is found, and no match leaves both at 0.
				Pattern pattern = Pattern.compile("Version:(\\d+)\\.(\\d+)",
						Pattern.CASE_INSENSITIVE);
				Matcher matcher = pattern.matcher(verInfo);
				Log.i(tag, "matcher.groupCount:" + matcher.groupCount());
				if (matcher.find()) {
					majorVersion = Integer.parseInt(matcher.group(1));
					minorVersion = matcher.groupCount() >= 2 ? Integer
							.parseInt(matcher.group(2)) : 0;
				}
				// Any non-200 reply or a body without either marker word selects the older
				// getSubPages service (spreadsheetVersion 0).
				if (verInfo.contains("Spreadsheet") || verInfo.contains("xQuery")) {
					spreadsheetVersion = 1;
				} else {
					spreadsheetVersion = 0;
				}
			} else {
				spreadsheetVersion = 0;
			}
			Log.i(tag, "bigVer:" + majorVersion + ", subVer:" + minorVersion);

			// check encode
			isEncode = false;
			if (majorVersion < 10) {
				HttpGet get1 = new HttpGet(url + "/vision/ipadencode.txt");
				HttpResponse resp1 = httpClient.execute(get1);
				if (resp1.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					resp1.getEntity().writeTo(os);
					os.close();
					String s = os.toString("UTF-8");
					if ("encode".equals(s)) {
						isEncode = true;
					}
				}
			}
			Log.i(tag, "isEncode:" + isEncode);

			// If the cookie session is already logged in as this user, the login request is
			// skipped and only the device check runs.
			InvokeResult res = internalInvoke("UserService", "isLoginAs",
					Utility.obj2JsonStr(new String[] { userName }));
			if (res != null && res.isSucceed() && (Boolean) res.getResult()) {
				LoginResult lr = checkUUID();
				// 登录，更新领航面板里的返回第一页的数据
				if (lr == LoginResult.SUCCEED) {
					lr = LoginResult.ALREADY;
					if (plugin != null) {
						plugin.updateGoBackPage("lastLeavePage");
					}
				}
				return lr;
			} else {
				// The stale flags are cleared before the login request so a failure below leaves
				// the instance marked as disconnected.
				connected = false;
				preventAlert = false;
				isConnectTimeout = false;
				res = internalInvoke("UserService", "login",
						Utility.obj2JsonStr(new String[] { userName, password }));
				if (res != null && res.isSucceed() && (Boolean) res.getResult()) {
					LoginResult lr = checkUUID();
					// Caching happens only when the device check passes: alias, system configs,
					// offline packs, plugin hooks, then the credential file for later offline
					// logins.
					if (lr == LoginResult.SUCCEED) {
						cacheAlias();
						// 缓存系统设置
						cacheSystemConfig();
						downloadOfflinePagesByUser(false);
						// 更新领航面板里的返回第一页的数据
						if (plugin != null) {
							plugin.updateGoBackPage("homePage");
							plugin.afterLogin(userName);
						}
						// 缓存用户名密码，以备离线登录
						try {
							// The old file is replaced by "0\r\n<hash>"; the following
							// updateLoginError rereads that hash and writes the same two lines, so
							// the counter ends at 0.
							lf.delete();
							MessageDigest md = MessageDigest
									.getInstance("MD5");
							String up = userName + "\r\n" + password;
							md.update(up.getBytes("UTF-8"));
							String hp = Base64.encodeToString(md.digest(),
									Base64.NO_WRAP);
							FileOutputStream fos = new FileOutputStream(lf);
							String data = 0 + "\r\n" + hp;
							fos.write(data.getBytes("UTF-8"));
							fos.close();
							updateLoginError(lf, 0, null);
							// AI
							AIUtility.getInstance().connect();
						} catch (NoSuchAlgorithmException ne) {
							return LoginResult.FAIL;
						}
					}
					return lr;
				} else {
					// 记录登录失败次数
					String msg = res.getOriginalResult().optString("result");
					if ("false".equals(msg)) {
						BufferedReader br = new BufferedReader(new FileReader(lf));
						try {
							String str = br.readLine();
							if (str == null) {
								updateLoginError(lf, 1, null);
							} else {
								// 清除内存信息
								if (Integer.parseInt(str) + 1 >= maxLoginFailCount) {
									Utility.post(new Runnable() {
										public void run() {
											// 清除离线缓存
											Utility.deleteDir(new File(
													Utility.getFilesDir(), "offline"));
											// 清除内存记录
											Config.getInstance().removeAllOffline();
											// 清除app本地库
											DatabaseHelper.getInstance(
													Config.getInstance()
															.getCurrentContext())
													.cleanAll();
											// 通知插件登录失败次数已达上限
											IQuararixPlugin plugin = Config
													.getInstance().getPlugin();
											if (plugin != null) {
												plugin.afterMaxLoginFail(userName);
											}
										}
									});
								}
								updateLoginError(lf, Integer.parseInt(str) + 1, null);
							}
						} catch (Exception ne) {
						} finally {
							br.close();
						}
					} else {
						Log.i("quararix", msg);
						preventAlert = true;
						Utility.post(new Runnable() {
							public void run() {
								Toast.makeText(Config.getInstance()
										.getCurrentContext(), msg,
										Toast.LENGTH_LONG).show();
							}
						});
					}
					return LoginResult.FAIL_USER_PASSWORD_ERROR;
				}
			}
		} catch (ConnectTimeoutException ee) {
			isConnectTimeout = true;
			if (!lf.exists()) {
				updateLoginError(lf, 1, null);
				return LoginResult.FAIL;
			}
			if (StringUtil.isNullOrEmpty(password)) {
				// 用户的密码为空
				return LoginResult.NEEDLOGINWINDOW;
			}
			return verifyPassword(lf);
		} catch (IOException e) {
			Log.e("quararix", e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Checks the typed credentials against the hash stored by the last successful online login. A
	 * match resets the counter to 0 and answers OFFLINE. A mismatch raises the counter and answers
	 * FAIL. Reads the file through one reader that is always closed in the finally block.
	 */
	private LoginResult verifyPassword(File lf) throws FileNotFoundException,
			IOException, UnsupportedEncodingException {
		// 判断密码
		BufferedReader br = new BufferedReader(new FileReader(lf));
		try {
			String str1 = br.readLine();
			// An empty file means no online login has ever been cached, so offline login fails and
			// the counter becomes 1.
			if (str1 == null) {
				updateLoginError(lf, 1, null);
				return LoginResult.FAIL;
			}
			String str2 = br.readLine();
			if (str2 == null) {
				// A file holding only a count has no hash to compare; the count is rewritten
				// unchanged and the login fails.
				updateLoginError(lf, Integer.parseInt(str1), null);
				return LoginResult.FAIL;
			} else {
				try {
					MessageDigest md = MessageDigest.getInstance("MD5");
					String up = userName + "\r\n" + password;
					md.update(up.getBytes("UTF-8"));
					String hp = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
					// On a mismatch the count is raised, first through updateLoginError and then
					// again by the direct write below, both giving "count+1\r\nhash".
					if (!str2.equals(hp)) {
						updateLoginError(lf, Integer.parseInt(str1) + 1, str2);
						// 登录失败次数达到上限，将清空所有资料和报表
						if (Integer.parseInt(str1) >= maxLoginFailCount) {
							// Runs on the calling thread and assumes the current context is an
							// Activity; only the file deletion is moved to a background thread.
							Activity c = (Activity) Config.getInstance()
									.getCurrentContext();
							Toast.makeText(c,
									R.string.INPUT_PWD_MANAY_TIMES,
									Toast.LENGTH_LONG).show();
							// 清除离线缓存
							new Thread() {
								@Override
								public void run() {
									Utility.deleteDir(new File(Utility
											.getFilesDir(), "offline"));
								}
							}.start();

							// 清除app本地库
							DatabaseHelper.getInstance(c).cleanAll();
							// 清除内存记录
							Config.getInstance().removeAllOffline();
						}
						String nw = Integer.parseInt(str1) + 1 + "\r\n" + str2;
						FileOutputStream fos = new FileOutputStream(lf);
						fos.write(nw.getBytes("UTF-8"));
						fos.close();
						return LoginResult.FAIL;
					} else {
						// A match resets the counter; the hash argument is ignored because
						// updateLoginError rereads the second line itself.
						updateLoginError(lf, 0, str2);
					}
				} catch (NoSuchAlgorithmException ne) {
					return LoginResult.FAIL;
				}

				return LoginResult.OFFLINE;
			}
		} finally {
			br.close();
		}
	}

	/**
	 * Rewrites the file as "i\r\n<second line>", ignoring the str argument. If the file has no
	 * second line, readLine returns null and the text "null" is written in its place. I/O errors
	 * are logged here rather than thrown.
	 */
	public void updateLoginError(File lf, int i, String str) throws IOException {
		try {
			BufferedReader br = new BufferedReader(new FileReader(lf));
			br.readLine();
			str = br.readLine();
			br.close();
			String nw = i + "\r\n" + str;
			FileOutputStream fos = new FileOutputStream(lf);
			fos.write(nw.getBytes("UTF-8"));
			fos.close();
		} catch (IOException e) {
			Log.e("quararix", e.getMessage(), e);
		}
	}

	/**
	 * Failures are only logged so that a missing config service does not stop the login.
	 */
	private void cacheSystemConfig() {
		try {
			InvokeResult res = internalInvoke("ConfigClientService",
					"getSystemConfigs", Utility.obj2JsonStr(new Object[0]));
			if (res != null && res.isSucceed()) {
				JSONArray configs = (JSONArray) res.getResult();
				Config.getInstance().setSystemConfig(configs);
			}
		} catch (Exception e) {
			Log.e("quararix", "cacheSystemConfig error", e);
		}
	}

	/**
	 * Fetches the whole tree from the root (empty id) with children filled in and stores it in
	 * Config.
	 */
	public JSONArray cacheTabs() throws IOException, JSONException {
		JSONArray tabs = getSubPages("", true);
		Config.getInstance().setTabs(tabs);
		return tabs;
	}

	/**
	 * Chooses the service by spreadsheetVersion. 0 uses IPadPortalModule.getSubPages for every id.
	 * Otherwise the root uses the current user's published catalogs, and child ids try
	 * IPadPortalModule.getChildElements before falling back to CatalogService. With getSub true it
	 * recurses, making one remote call per node that has children.
	 */
	public JSONArray getSubPages(String id, boolean getSub) throws IOException,
			JSONException {
		JSONArray ja = new JSONArray();
		InvokeResult res = null;
		if (spreadsheetVersion == 0) {
			res = internalInvoke("IPadPortalModule", "getSubPages", Utility
					.obj2JsonStr(new String[] { id }));
		} else {
			if (id == null || id.equals("")) {
				res = internalInvoke("CatalogPublishService",
						"getPublishCatalogsOfCurrentUser", Utility
								.obj2JsonStr(new String[0]));
			} else {
				try {
					res = internalInvoke("IPadPortalModule", "getChildElements",
							Utility.obj2JsonStr(new String[] { id }));
					if (res == null || !res.isSucceed()) {
						res = internalInvoke("CatalogService", "getChildElements",
								Utility.obj2JsonStr(new String[] { id }));
					}
				} catch (Exception ee) {
					res = internalInvoke("CatalogService", "getChildElements",
							Utility.obj2JsonStr(new String[] { id }));
				}
			}
		}
		if (res != null && res.isSucceed()) {
			JSONArray alljo = (JSONArray) res.getResult();
			for (int i = 0; i < alljo.length(); i++) {
				JSONObject jo = alljo.getJSONObject(i);
				// Published catalog entries carry "accessible". They are renamed into the
				// alias/name/id shape the rest of the app reads and always marked as having
				// children, and BPM_TREENODE entries are dropped. Other entries are kept only for
				// the two listed types; optString gives "" for a missing type, so such entries are
				// dropped too.
				if (spreadsheetVersion == 1) {
					if (jo.optBoolean("hiddenInBrowse", false)) {
						continue;
					}
					if (jo.has("accessible")) {
						boolean b1 = jo.getBoolean("accessible");
						boolean b2 = jo.getString("catId").equals("BPM_TREENODE");
						if (!b1 || b2) {
							continue;
						}
						jo.put("alias", jo.get("catName"));
						jo.put("name", jo.get("catName"));
						jo.put("id", jo.get("catId"));
						jo.put("hasChild", true);
					} else {
						String type = jo.optString("type");
						if (type != null) {
							if (type.equals("SPREADSHEET_REPORT")
									|| type.equals("DEFAULT_TREENODE")) {
							} else {
								continue;
							}
						}
					}
				}
				// getBoolean throws JSONException when an entry lacks hasChild, but only when
				// getSub is true.
				if (getSub && jo.getBoolean("hasChild")) {
					jo.put("children", getSubPages(jo.getString("id"), getSub));
				}
				
				ja.put(jo);
			}
		}
		return ja;
	}

	private void cacheAlias() throws IOException, JSONException {
		InvokeResult res = internalInvoke("UserService", "getCurrentUser",
				Utility.obj2JsonStr(new String[0]));
		if (res != null && res.isSucceed()) {
			JSONObject user = (JSONObject) res.getResult();
			String alias = user.getString("alias");
			Config.getInstance().setUserAlias(alias);
		}
	}

	/**
	 * Identifies the device by its telephony device id, falling back to ANDROID_ID, sends it
	 * Base64-encoded to canAccessIPadModule and maps the answer. "success" (first login) and
	 * "true" connect. "requireRegister" opens RegisterActivity and hands it the uuid through a
	 * static field. "reject", "request" and any other text are toasted and fail. Assumes the
	 * current context is an Activity.
	 */
	private LoginResult checkUUID() throws IOException, JSONException {
		Activity c = (Activity) Config.getInstance().getCurrentContext();
		TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId(); // 取不到设备号时改用ANDROID_ID
		if (deviceId == null) {
			deviceId = Settings.Secure.getString(
                                c.getApplicationContext().getContentResolver(),
                                Settings.Secure.ANDROID_ID);
		}
		if (deviceId == null) {
			return LoginResult.FAIL;
		}
		final String uuid = Base64.encodeToString(deviceId.getBytes(),
				Base64.NO_WRAP);
		InvokeResult ivr = internalInvoke("IPadPortalModule",
				"canAccessIPadModule", Utility.obj2JsonStr(new String[] { uuid }));
		if (ivr == null || !ivr.isSucceed()) {
			return LoginResult.FAIL;
		}
		String str = (String) ivr.getResult();
		if (str == null) {
			return LoginResult.FAIL;
		}
		if (str.equals("success")) {
			postToast(c,
					Config.getInstance().getCurrentContext()
							.getString(R.string.THIS_IS_YOUR_FIRST_LOGIN));
			connected = true;
			preventAlert = true;
			return LoginResult.SUCCEED;
		} else if (str.equals("requireRegister")) {
			preventAlert = true;
			RegisterActivity.uuid = uuid;
			Intent intent = new Intent(c, RegisterActivity.class);
			c.startActivityForResult(intent, Constants.CODE_REGISTER);
			return LoginResult.FAIL;
		} else if (str.equals("true")) {
			connected = true;
			return LoginResult.SUCCEED;
		} else if (str.equals("reject")) {
			str = Config.getInstance().getCurrentContext()
					.getString(R.string.ADMIN_REJECT_YOUR_APPLY);
			Log.i("quararix", str);
			postToast(c, str);
			preventAlert = true;
			return LoginResult.FAIL;
		} else if (str.equals("request")) {
			str = Config.getInstance().getCurrentContext()
					.getString(R.string.ADMIN_HAS_NOT_AUDIT_APPLY);
			Log.i("quararix", str);
			postToast(c, str);
			preventAlert = true;
			return LoginResult.FAIL;
		}
		postToast(c, str);
		preventAlert = true;
		return LoginResult.FAIL;
	}

	/**
	 * Posts through Utility.post so it can be called from the background threads that run the
	 * login.
	 */
	private static void postToast(final Context c, final String msg) {
		Utility.post(new Runnable() {
			public void run() {
				Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Logs out on the server only when connected and does not clear the connected flag; errors are
	 * logged, not thrown.
	 */
	public void close() {
		spreadsheetVersion = -1;
		try {
			if (isConnected()) {
				internalInvoke("UserService", "logout",
						Utility.obj2JsonStr(new String[0]));
			}

		} catch (Exception e) {
			Log.e("Quararix", "logout error", e);
		}
	}

	/**
	 * Retries once after an automatic login() when the server reports a missing or invalid
	 * session. Every login result other than FAIL, such as OFFLINE or NEEDLOGINWINDOW, still
	 * triggers the retry. The varargs are serialized to a JSON array first.
	 */
	public InvokeResult remoteInvoke(String className, String methodName,
			Object... params) throws IOException, JSONException {
		InvokeResult res = internalInvoke(className, methodName,
				Utility.obj2JsonStr(params));
		if (!res.isSucceed()) {
			if ("CLIENT_USER_NOT_LOGIN".equals(res.getRetCode())
					|| "SESSION_INVALID".equals(res.getRetCode())) {
				LoginResult lr = login();
				if (lr != LoginResult.FAIL)
					res = internalInvoke(className, methodName,
							Utility.obj2JsonStr(params));
			}
		}
		return res;
	}

	/**
	 * Same retry rule as the varargs overload, for params that are already a JSON string.
	 */
	public InvokeResult remoteInvoke(String className, String methodName,
			String params) throws IOException, JSONException {
		InvokeResult res = internalInvoke(className, methodName, params);
		if (!res.isSucceed()) {
			if ("CLIENT_USER_NOT_LOGIN".equals(res.getRetCode())
					|| "SESSION_INVALID".equals(res.getRetCode())) {
				LoginResult lr = login();
				if (lr != LoginResult.FAIL)
					res = internalInvoke(className, methodName, params);
			}
		}
		return res;
	}

	/**
	 * Synchronized so that calls on this instance never overlap on the shared client. Sends either
	 * one encoded field or the three plain fields. A connect timeout is rethrown as is so login()
	 * can detect it. Every other failure, including a reply that is not JSON, is logged and
	 * rethrown as an IOException with the same message.
	 */
	protected synchronized InvokeResult internalInvoke(String className,
			String methodName, String params) throws IOException, JSONException {
		try {
			HttpPost post = new HttpPost(servletURL);
			post.addHeader("Accept-Encoding", "gzip");
			List<NameValuePair> valuePairs = new ArrayList<NameValuePair>(2);
			if (isEncode) {
				String value = RMICoder.encodeRequest(className, methodName, params);
				valuePairs.add(new BasicNameValuePair("encode", value));
			} else {
				valuePairs.add(new BasicNameValuePair("className", className));
				valuePairs.add(new BasicNameValuePair("methodName", methodName));
				valuePairs.add(new BasicNameValuePair("params", params));
			}
			post.setEntity(new UrlEncodedFormEntity(valuePairs, "UTF-8"));
			HttpResponse resp = httpClient.execute(post);
			StatusLine sl = resp.getStatusLine();
			// 403 is let through so that a license message in its body can be reported before the
			// status itself is raised below.
			if (sl.getStatusCode() != HttpStatus.SC_OK && sl.getStatusCode() != HttpStatus.SC_FORBIDDEN) {
				throw new IOException("HTTP return " + sl.getStatusCode());
			}
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			resp.getEntity().writeTo(os);
			os.close();
			String result = os.toString("UTF-8");
			Header ch = resp.getFirstHeader("Content-Encoding");
			// The request asks for gzip and this client does not inflate replies by itself, so a
			// gzip reply is inflated here 1024 bytes at a time.
			if (ch != null && ch.getValue().equalsIgnoreCase("gzip")) {
				GZIPInputStream is = new GZIPInputStream(new ByteArrayInputStream(os.toByteArray()));
				byte[] b = new byte[1024];
				int length;
				os = new ByteArrayOutputStream();
				while ((length = is.read(b)) != -1) {
					os.write(b, 0, length);
				}
				os.close();
				is.close();
				result = os.toString("UTF-8");
			}
			// With encoding on, a reply of at most 20000 characters, or any longer reply
			// containing the marker text, is passed to RMICoder for decoding.
			if (isEncode && (result.length() <= 20000 || result.indexOf("H~CxOm~") != -1)) {
				result = RMICoder.decodeResponse(result);
			}
			// The license text is checked before the 403 status, so a 403 carrying it reports the
			// localized license message instead.
			if (result.equals("No Mobile License")) {
				String s = Config.getInstance()
						.getCurrentContext()
						.getString(R.string.NO_MOBILE_LICENSE);
				throw new IOException(s);
			}
			if (sl.getStatusCode() == HttpStatus.SC_FORBIDDEN) {
				throw new IOException("HTTP return " + sl.getStatusCode());
			}
			JSONObject jo = new JSONObject(result);
			return new InvokeResult(jo);
		} catch (ConnectTimeoutException e) {
			throw e;
		} catch (Exception e) {
			Log.e("quararix", "internalInvoke error", e);
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * A server not reached within 3000 ms raises ConnectTimeoutException, which login() treats as
	 * a switch to offline verification.
	 */
	private void initHttpClient() {
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
		HttpConnectionParams.setSoTimeout(httpParams, 3000);
		httpClient = new DefaultHttpClient(httpParams);
		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "android");
	}

	public List<Cookie> getCookies() {
		if (httpClient != null)
			return httpClient.getCookieStore().getCookies();

		return null;
	}

	/**
	 * A different URI logs the old instance out and replaces it; the same URI returns the existing
	 * instance with its session.
	 */
	public static Connector getInstance(String URI) {
		if (instance != null && !instance.getUrl().equals(URI)) {
			instance.close();
			instance = null;
		}
		if (instance == null || !instance.getUrl().equals(URI)) {
			instance = new Connector(URI);
		}
		return instance;
	}

	/**
	 * Builds the instance lazily from the saved preferences of the current context.
	 */
	public static Connector getInstance() {
		if (instance == null) {
			init(Config.getInstance().getCurrentContext());
		}
		return instance;
	}

	public int getSpreadsheetVersion() {
		return spreadsheetVersion;
	}

	public static boolean checkNetWorkStatus() {
		Context context = Config.getInstance().getCurrentContext();
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (null == info || !info.isConnected()) {
			return false;
		}

		return true;
	}

	/**
	 * Reads the selected server's settings, e.g. ServerIndex "2" reads ServerAddr2, UserName2 and
	 * Password2, with defaults from resources. An existing instance is kept if it is connected or
	 * if URL, user and password all match; otherwise it is closed and rebuilt. The credentials are
	 * always copied onto the instance.
	 */
	public static void init(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String serverIndex = prefs.getString("ServerIndex", "1");

		String url = prefs.getString("ServerAddr" + serverIndex,
				Config.getInstance().getCurrentContext()
						.getString(Utility.getDefaultServerRes(serverIndex)));
		String userName = prefs.getString("UserName" + serverIndex,
				Config.getInstance().getCurrentContext()
						.getString(Utility.getDefaultUserNameRes(serverIndex)));
		String password = prefs.getString("Password" + serverIndex,
				Config.getInstance().getCurrentContext()
						.getString(Utility.getDefaultPasswordRes(serverIndex)));

		if (instance != null) {
			if ((instance.getUrl() == null
					|| instance.userName == null
					|| instance.password == null
					|| (!instance.getUrl().equals(url)
							|| !instance.userName.equals(userName) || !instance.password
								.equals(password)))
					&& (!instance.isConnected())) {
				instance.close();
				instance = null;
			}
		}
		if (instance == null) {
			instance = new Connector(url);
		}
		instance.setLoginInfo(userName, password);
	}

	/**
	 * Uses a separate client (the plugin's, or a new one) that shares this instance's cookie
	 * store, so requests stay in the logged-in session, with 10 s connect and 300 s read timeouts
	 * for large transfers.
	 */
	public HttpResponse execute(HttpUriRequest req) throws IOException {
		DefaultHttpClient client = null;
		IQuararixPlugin plugin = Config.getInstance().getPlugin();
		if (plugin != null) {
			client = plugin.getDefaultHttpClient();
		} else {
			client = new DefaultHttpClient();
		}
		client.setCookieStore(httpClient.getCookieStore());
		client.getParams().setParameter("http.connection.timeout", 10000);
		client.getParams().setParameter("http.socket.timeout", 300000);
		client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "android");
		return client.execute(req);
	}

	/**
	 * Although an instance method, it closes and clears the shared static instance.
	 */
	public void refresh() {
		if (instance != null)
			instance.close();
		instance = null;
	}

	public boolean getNeedAlertDownloadOffline() {
		return needAlertDownloadOffline;
	}

	/**
	 * 下载离线图形、表格数据包
	 * 
	 * @param isForce
	 *            是否为强制下载
	 */
	public void downloadOfflinePagesByUser(boolean isForce) {
		// Asks the server for the user's published pack and compares its creation time with the
		// modification time of OfflinePages.zip. A missing zip counts as -1, so any parsed time is
		// newer. It downloads when newer or forced, unpacks each report into offline/<id> and
		// registers the nodes with Config. It may also refresh the global spreadsheet pack. I/O
		// and JSON errors are only logged.
		needAlertDownloadOffline = false;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			InvokeResult res = remoteInvoke("OfflineModule", "getUserPublishPack", new Object[]{""});
			boolean canUpdate = false;
			String fileId = null;
			String orignCreatTime = null;
			if (res != null) {
				JSONObject jo = (JSONObject) res.getResult();
				if (jo != null && jo.has("fileid")) {
					fileId = jo.getString("fileid");
					orignCreatTime = jo.getString("creattime");
				}
			}
			long lastCreateTime = -1;
			File f = new File(Utility.getFilesDir(), "OfflinePages.zip");
			if (f.exists()) {
				lastCreateTime = f.lastModified();
			}
			// An unparseable creattime leaves canUpdate false, so only a forced call goes on to
			// download.
			if (orignCreatTime != null && orignCreatTime.length()!= 0) {
				try {
					Date date1 = sdf.parse(orignCreatTime);
					canUpdate = (date1.getTime() > lastCreateTime);
					if (canUpdate) {
						lastCreateTime = date1.getTime();
					}
				} catch (ParseException pe) {
				}
			} else {
				if (isForce) {
					Utility.post(new Runnable() {
						public void run() {
							String msg = Config
									.getInstance()
									.getCurrentContext()
									.getString(
											R.string.NOT_FOUND_CAN_DOWNLOAD_OFFLINE_PACK);
							Toast.makeText(
									Config.getInstance()
											.getCurrentContext(),
									msg, Toast.LENGTH_LONG).show();
						}
					});
					return;
				}
			}
			if (orignCreatTime != null && orignCreatTime.length()!= 0 && (canUpdate || isForce)) {
				boolean autoDownload = PreferenceManager
						.getDefaultSharedPreferences(
								Config.getInstance().getCurrentContext())
						.getBoolean("AUTODOWNLOAD", true);
				// The AUTODOWNLOAD preference defaults to true; when it is off and the call is not
				// forced, only the alert flag is set.
				if (autoDownload || isForce) {
					Utility.post(new Runnable() {
						public void run() {
							Context curCxt = Config.getInstance()
									.getCurrentContext();
							String bdmsg = Config
									.getInstance()
									.getCurrentContext()
									.getString(
											R.string.BEGIN_DOWNLOAD_OFFLINE_PACKAGE);
							String fmsg = Config
									.getInstance()
									.getCurrentContext()
									.getString(
											R.string.FOUND_OFFLINE_REPORT_PACK);
							Toast.makeText(curCxt, isForce ? bdmsg
									: fmsg, Toast.LENGTH_LONG).show();
							if (curCxt instanceof LoginViewActivity) {
								LoginViewActivity lva = (LoginViewActivity) curCxt;
								lva.showOrHideLoading(true);
							}
						}
					});
					List<String> names = new ArrayList<String>();
					HttpPost post = new HttpPost(url + "/vision/FileResource");
					List<NameValuePair> valuePairs = new ArrayList<NameValuePair>(2);
					valuePairs.add(new BasicNameValuePair("resId", fileId));
					post.setEntity(new UrlEncodedFormEntity(valuePairs, "UTF-8"));
					HttpResponse resp = httpClient.execute(post);
					if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new IOException("HTTP return "
								+ resp.getStatusLine().getStatusCode());
					}
					FileOutputStream fs = new FileOutputStream(f);
					resp.getEntity().writeTo(fs);
					fs.close();
					File ldir = new File(Utility.getFilesDir(), "offline");
					if (!ldir.exists()) {
						ldir.mkdir();
					}
					File dir = new File(Utility.getFilesDir(), "OfflinePages");
					if (!dir.exists()) {
						dir.mkdir();
					}
					// unzipFile makes each entry's parent folders itself, so unpacking does not
					// rely on dir existing after this call.
					Utility.deleteDir(dir);
					unzipFile(f, dir);
					File[] fs1 = dir.listFiles();
					String nodes = Utility.getFileContent(dir, "nodes.json");
					if (fs1 != null) {
						// 记录报表ID
						// A pack without nodes.json lists no spreadsheet reports.
						JSONArray nodesArr = new JSONArray(nodes == null ? "[]" : nodes);
						Set<String> nodeIds = new HashSet<String>();
						for (int i = 0; i < nodesArr.length(); i++) {
							JSONObject node = nodesArr
									.getJSONObject(i);
							String ntype = node.getString("type");
							if ("SPREADSHEET_REPORT".equals(ntype)) {
								nodeIds.add(node.getString("id"));
							}
						}
						// Example: an inner "r1.zip" is unpacked into offline/r1 and deleted; r1
						// is added to names only if nodes.json lists it as a SPREADSHEET_REPORT.
						for (File ff : fs1) {
							String fn = ff.getName();
							if (fn.endsWith(".zip")
									&& !fn.equals("OfflinePages.zip")) {
								String dn = fn.substring(0, fn.length() - 4);
								// 记录报表ID
								if (nodeIds.contains(dn)) {
									names.add(dn);
								}
								File ndir = new File(ldir, dn);
								unzipFile(ff, ndir);
								ff.delete();
							}
						}
					}
					// Stamps the zip with the pack's creation time so the next comparison at login
					// sees it as up to date.
					f.setLastModified(lastCreateTime);

					// 获取离线包文件版本号
					String nversion = Utility.getFileContent(dir, "version.txt");
					// 获取offline目录版本号
					String version = Utility.getFileContent(ldir, "version.txt");
					// 获取全局离线包版本号
					File sg = new File(Utility.getFilesDir(), "SpreadsheetGlobal.zip");
					// No pack version means no update. A missing offline version or a missing
					// SpreadsheetGlobal.zip forces one. Otherwise the two version times are
					// compared, and a parse failure means no update.
					boolean isUpdate = false;
					if (StringUtil.isNullOrEmpty(nversion)) {
						isUpdate = false;
					} else if (StringUtil.isNullOrEmpty(version)|| !sg.exists()) {
						isUpdate = true;
					} else {
						try {
							Date dd1 = sdf.parse(nversion);
							Date dd2 = sdf.parse(version);
							isUpdate = dd1.getTime() > dd2.getTime();
						} catch (ParseException pe) {
							isUpdate = false;
						}
					}
					// 发现全局离线包未下载或者离线包版本有变化
					if (isUpdate) {
						// After fetching the global pack, it is copied into each report folder,
						// and the pack's version.txt is copied so the next run compares against
						// it.
						Utility.downloadPage(Config.getInstance().getCurrentContext(), "spreadsheetGlobal");
						File globalPack = new File(Utility.getFilesDir(), "offline/spreadsheetGlobal");
						if (globalPack.exists()) {
							for (String name : names) {
								Utility
										.copyDir(globalPack, new File(ldir,name));
							}
						}
						File fromfile = new File(dir, "version.txt");
						File tofile = new File(ldir, "version.txt");
						Utility.copyFile(fromfile, tofile);
					}

					// 添加离线nodeid记录
					if (nodes != null) {
						JSONArray nodesArr = new JSONArray(nodes);
						for (int i = 0; i < nodesArr.length(); i++) {
							JSONObject node = nodesArr.getJSONObject(i);
							Config.getInstance().addOffline(node);
						}
					}

					Utility.post(new Runnable() {
						public void run() {
							Context curCxt = Config.getInstance()
									.getCurrentContext();
							String msg = Config
									.getInstance()
									.getCurrentContext()
									.getString(
											R.string.OFFLINE_REPORT_PACK_DONE);
							Toast.makeText(curCxt, msg,
									Toast.LENGTH_LONG).show();
							if (curCxt instanceof LoginViewActivity) {
								LoginViewActivity lva = (LoginViewActivity) curCxt;
								lva.showOrHideLoading(false);
							}
						}
					});
				} else {
					needAlertDownloadOffline = true;
				}
			}
		} catch (IOException e) {
			Log.e("quararix", "downloadOffline error", e);
		} catch (JSONException e) {
			Log.e("quararix", "downloadOffline error", e);
		}
	}

	/**
	 * Reads a fixed version-info JSON. The key comes from the globalUpdateKey resource, or is
	 * "androidAppVersion" when that is empty. Both the published and the built-in version are
	 * parsed as "yyyy-MM-dd HH:mm:ss" times. Returns the fixed update page only when the published
	 * time is later, and null in every other case, including errors.
	 */
	public String doCheckGlobalUpdateApp() {
		try {
			String ret = null;
			HttpGet get = new HttpGet("http://updates.example/versioninfo.txt");
			HttpResponse resp = httpClient.execute(get);
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				resp.getEntity().writeTo(os);
				String s = os.toString("UTF-8");
				os.close();
				JSONObject jo = new JSONObject(s);
				Activity c = (Activity) Config.getInstance().getCurrentContext();
				String globalUpdateKey = c.getString(R.string.globalUpdateKey);
				String newVer = jo.getString(StringUtil
						.isNullOrEmpty(globalUpdateKey) ? "androidAppVersion"
						: globalUpdateKey);
				if (newVer != null) {
					String curVer = Config.getInstance().getCurrentContext()
							.getString(R.string.version_d);
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					Date dd1 = sdf.parse(newVer);
					Date dd2 = sdf.parse(curVer);
					if (dd1.getTime() > dd2.getTime()) {
						// 新版本发布了
						ret = "http://updates.example/index.htm";
					}
				}
			}
			return ret;
		} catch (Exception e) {
			Log.e("quararix", "doCheckUpdateApp error", e);
			return null;
		}
	}

	/**
	 * checkUpdateMode always runs first, so the server is asked even when the resource already
	 * selects the private check.
	 */
	public String doCheckUpdateApp() {
		Activity c = (Activity) Config.getInstance().getCurrentContext();
		String updateCheckType = c.getString(R.string.updateCheckType);
		if (checkUpdateMode() || !"global".equals(updateCheckType)) {
			return doCheckPrivateUpdateApp();
		} else {
			return doCheckGlobalUpdateApp();
		}
	}

	/**
	 * True only when the server's MOBILE_UPDATE config has the value "true"; any error or missing
	 * value gives false.
	 */
	public boolean checkUpdateMode() {
		try {
			InvokeResult res = remoteInvoke("ConfigClientService",
					"getSystemConfig", new String[] { "MOBILE_UPDATE" });
			if (res != null) {
				JSONObject jo = (JSONObject) res.getResult();
				if (jo != null && jo.has("value")) {
					String value = jo.getString("value");
					if ("true".equals(value)) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			Log.e("quararix", e.getMessage(), e);
		}
		return false;
	}

	/**
	 * 检查更新
	 */
	public String doCheckPrivateUpdateApp() {
		try {
			String ret = null;
			HttpGet get = new HttpGet(url + "/vision/mobileinfo.txt");
			HttpResponse resp = httpClient.execute(get);
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				resp.getEntity().writeTo(os);
				String s = os.toString("UTF-8");
				os.close();
				JSONObject jo = new JSONObject(s);
				String newVer = jo.getString("androidAppVersion");
				if (newVer != null) {
					String newUrl = jo.getString("androidAppUrl");
					String curVer = Config.getInstance().getCurrentContext()
							.getString(R.string.version_d);
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					Date dd1 = sdf.parse(newVer);
					Date dd2 = sdf.parse(curVer);
					if (dd1.getTime() > dd2.getTime()) {
						// 新版本发布了。
						ret = newUrl;
					}
				}
			}
			return ret;
		} catch (Exception e) {
			Log.e("quararix", "doCheckUpdateApp error", e);
			return null;
		}
	}

	/**
	 * Finds the OfflinePages node under the "system" catalog node and downloads it when
	 * offline/OfflinePages.zip is missing or its time differs from the node's lastModifiedDate. A
	 * difference in either direction triggers the download. The pack is unpacked straight into
	 * offline, and each inner zip into its own subfolder.
	 */
	public void downloadOfflinePages() throws IOException, JSONException {
		InvokeResult res = remoteInvoke("CatalogService",
				"getChildElementByName", new Object[] { "DEFAULT_TREENODE",
						"system" });
		if (res != null) {
			JSONObject jo = (JSONObject) res.getResult();
			if (jo != null) {
				res = remoteInvoke("CatalogService", "getChildElementByName",
						new Object[] { jo.getString("id"), "OfflinePages" });
			}
			if (res != null) {
				jo = (JSONObject) res.getResult();
				if (jo != null) {
					boolean download = false;
					File f = new File(Config.getInstance().getCurrentContext().getFilesDir(), "offline/OfflinePages.zip");
					long lastModified = f.lastModified();
					if (f.exists()) {
						// 修改时间
						String lastModifiedDate = jo.getString("lastModifiedDate");
						// With a local zip present, an empty date gives no download, and an
						// unparseable date leaves download false.
						if (lastModifiedDate == null || lastModifiedDate.length()== 0) {
							download = false;
						} else {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							try {
								Date dd1 = sdf.parse(lastModifiedDate);
								download = dd1.getTime() != f.lastModified();
								lastModified = dd1.getTime();
							} catch (ParseException pe) {
							}
						}
					} else {
						download = true;
					}
					if (download) {
						Utility.post(new Runnable() {
							public void run() {
								String msg = Config.getInstance().getCurrentContext().getString(R.string.DOWNLOAD_OFFLINE_PACKAGE);
								Toast.makeText(Config.getInstance().getCurrentContext(), msg, Toast.LENGTH_LONG).show();
							}
						});
						HttpPost post = new HttpPost(url + "/vision/FileResource");
						List<NameValuePair> valuePairs = new ArrayList<NameValuePair>(2);
						valuePairs.add(new BasicNameValuePair("resId", jo.getString("id")));
						post.setEntity(new UrlEncodedFormEntity(valuePairs, "UTF-8"));
						HttpResponse resp = httpClient.execute(post);
						if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
							throw new IOException("HTTP return "+ resp.getStatusLine().getStatusCode());
						}
						FileOutputStream fs = new FileOutputStream(f);
						resp.getEntity().writeTo(fs);
						fs.close();
						File dir = new File(Config.getInstance().getCurrentContext().getFilesDir(), "offline");
						unzipFile(f, dir);

						File[] fs1 = dir.listFiles();
						if (fs1 != null) {
							for (File ff : fs1) {
								String fn = ff.getName();
								if (fn.endsWith(".zip")
										&& !fn.equals("OfflinePages.zip")) {
									String dn = fn.substring(0, fn.length() - 4);
									File ndir = new File(dir, dn);
									unzipFile(ff, ndir);
									ff.delete();
								}
							}
						}
						f.setLastModified(lastModified);
					}
				}
			}
		}
	}

	/**
	 * Entries ending in "/" are folders; every entry path goes through entryFile before anything
	 * is written.
	 */
	private void unzipFile(File f, File dir) throws FileNotFoundException,
			IOException {
		java.util.zip.ZipInputStream zin = new java.util.zip.ZipInputStream(
				new FileInputStream(f));
		for (java.util.zip.ZipEntry entry = zin.getNextEntry(); entry != null; entry = zin
				.getNextEntry()) {
			if (entry.getName().endsWith("/")) {
				entryFile(dir, entry.getName()).mkdirs();
				zin.closeEntry();
			} else {
				File ff = entryFile(dir, entry.getName());
				ff.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(ff);

				byte b[] = new byte[4096];
				int length;

				while ((length = zin.read(b)) >= 0) {
					fos.write(b, 0, length);
				}
				fos.close();
				zin.closeEntry();
			}
		}
		zin.close();
	}

	/**
	 * Resolves both paths canonically and rejects entries that land outside dir. Example: entry
	 * "../x" under dir "/a/offline" resolves to "/a/x", which lacks the "/a/offline/" prefix, so
	 * an IOException ends the unzip.
	 */
	private File entryFile(File dir, String name) throws IOException {
		File ff = new File(dir, name);
		String base = dir.getCanonicalPath();
		String path = ff.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!path.equals(base) && !path.startsWith(prefix)) {
			throw new IOException("Zip entry outside target directory: " + name);
		}
		return ff;
	}

	/**
	 * Each key of the params JSON becomes a form field, with refreshType forced to "PNG"; the body
	 * is written to out, which the caller keeps and closes.
	 */
	public void downloadSpreadsheetPNG(String params, OutputStream out)
			throws IOException, JSONException {

		HttpPost post = new HttpPost(url + "/vision/ssreportServlet");
		List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
		JSONObject jo = new JSONObject(params);
		Iterator<String> it = jo.keys();
		while (it.hasNext()) {
			String key = it.next();
			String value = "refreshType".equals(key) ? "PNG" : jo.getString(key);
			valuePairs.add(new BasicNameValuePair(key, value));
		}
		post.setEntity(new UrlEncodedFormEntity(valuePairs, "UTF-8"));
		HttpResponse resp = httpClient.execute(post);
		if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			throw new IOException("HTTP return "
					+ resp.getStatusLine().getStatusCode());
		}
		resp.getEntity().writeTo(out);
	}

	/**
	 * Any I/O or JSON error prints its stack trace and counts as not accessible.
	 */
	public boolean isCurUserFuncTypeAccessible(String funcType) {
		try {
			InvokeResult res = internalInvoke("UserService", "isCurUserFuncTypeAccessible",
					Utility.obj2JsonStr(new String[]{funcType}));
			if (res != null && res.isSucceed() && (Boolean) res.getResult()) {
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
}
