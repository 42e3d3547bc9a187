/*
 * Hosts a portrait-only WebView that shows a local HTML shell unpacked into the app's files
 * directory, or the server's configured main page when the plugin asks for it. onCreate sets up
 * the WebView and copies the Connector's HTTP cookies into the WebView cookie store before loading
 * the start URL. When a connection exists, onCreate also schedules an app-update check, and
 * mHandler turns its result into a dialog. Page JavaScript calls native code through JsUtil, which
 * proxies remote calls, caches results, downloads offline pages and screenshots, and drives exit
 * and logout. The fields task, jsReturnValue and firstPageUrl are shared by onCreate, JsUtil and
 * the back-press logic. An optional IQuararixPlugin from Config is consulted at many steps, and
 * each call to it is guarded against null.
 */
package cn.com.quararix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.com.quararix.core.AIUtility;
import cn.com.quararix.core.Config;
import cn.com.quararix.core.Connector;
import cn.com.quararix.core.Constants;
import cn.com.quararix.core.DatabaseHelper;
import cn.com.quararix.core.NoopUtility;
import cn.com.quararix.core.StringUtil;
import cn.com.quararix.core.Utility;
import cn.com.quararix.plugin.IQuararixPlugin;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainViewPortraitWebActivity extends BaseActivity {
	/**
	 * Log tag with a "/biLog" suffix, used by the cookie and load-URL logging in onCreate.
	 */
	private static final String tag = MainViewPortraitWebActivity.class.getSimpleName() + "/biLog";
	/**
	 * Set on the first progress callback, so the plugin's loading animation is started only once,
	 * with the first progress value seen.
	 */
	private boolean hasStartAnimation = false;
	/**
	 * Set on the first onPageFinished of any URL. It makes stopLoadingAnimation run only once, and
	 * onResume runs the plugin's JS update check only after it is set.
	 */
	private boolean homePageloaded = false;
	private ContentObserver contentObserver;
	/**
	 * Receives the update URL in msg.obj from the update check scheduled in onCreate. It uses the
	 * no-argument Handler constructor, so it is bound to the looper of the thread that constructs
	 * the activity.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final String updateUrl = (String) msg.obj;
			// A null or empty URL shows no dialog at all.
			if (!StringUtil.isNullOrEmpty(updateUrl)) {
				String title = Config.getInstance().getCurrentContext().getString(R.string.VERSION_UPDATE_TEXT);
				String message = Config.getInstance().getCurrentContext()
						.getString(R.string.FOUND_NEW_VERSION_NEED_UPDATE);
				String okButton = Config.getInstance().getCurrentContext().getString(R.string.YES_TEXT);
				String cancelButton = Config.getInstance().getCurrentContext().getString(R.string.NO_TEXT);
				AlertDialog alertDialog = new AlertDialog.Builder(MainViewPortraitWebActivity.this)
						.setIcon(android.R.drawable.ic_dialog_info).setTitle(title).setMessage(message)
						.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialoginterface, int i) {
								String url = updateUrl;
								Uri uri;
								if (url.startsWith("http")) {
									uri = Uri.parse(url);
								} else {
									uri = Uri.parse(Connector.getInstance().getUrl() + "/vision/" + url);
								}

								// ACTION_VIEW hands the URL to whichever installed app handles it.
								Intent it = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(it);
							}
						}).setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}).show();
			}

		}
	};

	@Override
	protected void onDestroy() {
		// Loading about:blank replaces the current page before the activity is torn down.
		// NoopUtility.stopNoop pairs with the startNoop call at the end of onCreate.
		WebView portraitweb = (WebView) findViewById(R.id.portraitweb);
		portraitweb.loadUrl("about:blank");
		if (contentObserver != null)
			this.getContentResolver().unregisterContentObserver(contentObserver);
		NoopUtility.stopNoop();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The plugin's location client and screen-state handling are set up before super.onCreate
		// and before any view exists.
		IQuararixPlugin plugin = Config.getInstance().getPlugin();
		if (plugin != null) {
			plugin.initLocationClient(getApplicationContext(), this);
			plugin.handleScreenStateChange(this);
		}

		// Config's current context must point here before the toast runnable and dialogs below
		// read it. They fetch it when they run, not when they are created.
		Config.getInstance().setCurrentContext(this);
		Config.getInstance().setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		// 无法连接服务器时提示进入离线模式
		if (!Connector.checkNetWorkStatus() || Connector.getInstance().isConnectTimeout()) {
			Utility.post(new Runnable() {
				@Override
				public void run() {
					String noNetwork = Config.getInstance().getCurrentContext()
							.getString(R.string.CAN_NOT_CONNECT_SERVER_ENTER_OFFLINE_MODE);
					Toast.makeText(Config.getInstance().getCurrentContext(), noNetwork, Toast.LENGTH_LONG).show();
				}
			});
		}
		// Stays true unless the connected branch further down asks the plugin.
		boolean needAlertDownloadOffline = true;
		try {
			Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
		} catch (Settings.SettingNotFoundException e) {
			Log.e("Quararix", e.getMessage());
		}
		// Portrait orientation is requested before super.onCreate and setContentView, so the first
		// layout pass is already portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainviewportraitweb);

		if (plugin != null) {
			plugin.addLoadingView(this);
		}

		Log.i(tag, "cookie.....");

		WebView mWebView = (WebView) findViewById(R.id.portraitweb);
		mWebView.getSettings().setGeolocationEnabled(true);
		mWebView.getSettings().setSavePassword(false);
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				Log.e("Quararix", message + "@" + sourceID + ":" + lineNumber);
			}

			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
				// Activity.setProgress works on a 0 to 10000 scale while WebView reports 0 to 100,
				// so for example 45 becomes 4500.
				MainViewPortraitWebActivity.this.setProgress(progress * 100);

				Log.i("Quararix", "loading page in webview..., progress is " + progress);
				if (progress == 100) {
					Log.i("Quararix", "-----------------------load page finish--------------------");
				}

				IQuararixPlugin plugin = Config.getInstance().getPlugin();
				if (plugin != null && !hasStartAnimation) {
					plugin.startLoadingAnimation(MainViewPortraitWebActivity.this, progress);
					hasStartAnimation = true;
				}
			}

			public void onGeolocationPermissionsShowPrompt(String origin,
					GeolocationPermissions.Callback callback) {
				super.onGeolocationPermissionsShowPrompt(origin, callback);
				// Allows geolocation for the requesting origin. Passing retain as false means the
				// grant is not remembered, so the prompt callback runs again on the next request.
				callback.invoke(origin, true, false);
			}

		});
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// afterMainWebViewFinished fires only for the local shell page and can fire on
				// every reload of it. The animation stop below fires once, for whichever page
				// finishes first.
				if (url.endsWith("portraitweb.html")) {
					IQuararixPlugin plugin = Config.getInstance().getPlugin();
					if (plugin != null) {
						plugin.afterMainWebViewFinished();
					}
				}

				IQuararixPlugin plugin = Config.getInstance().getPlugin();
				if (plugin != null && !homePageloaded) {
					plugin.stopLoadingAnimation(MainViewPortraitWebActivity.this);
					homePageloaded = true;
				}
			}

		});

		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// setAcceptThirdPartyCookies exists from API 21 onward, which is what the check for a
		// level above 20 selects.
		if (Build.VERSION.SDK_INT > 20) {
			cookieManager.setAcceptThirdPartyCookies(mWebView, true);
		}

		// Scrollbars are hidden only when a plugin exists and asks for it. Without a plugin they
		// keep their defaults.
		boolean disableScroll = plugin != null ? plugin.needDisableScrollBar() : false;
		if (disableScroll) {
			mWebView.setHorizontalScrollBarEnabled(false);
			mWebView.setVerticalScrollBarEnabled(false);
		}

		mWebView.getSettings().setJavaScriptEnabled(true);

		mWebView.getSettings().setAppCacheEnabled(true);

		mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
		mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);

		
		// setWebContentsDebuggingEnabled is looked up and called by reflection as a static method.
		// Remote debugging is switched on only when the app's ApplicationInfo has the debuggable
		// flag. Any failure, such as the method not existing, is ignored.
		try {
			Method m = WebView.class.getMethod("setWebContentsDebuggingEnabled", new Class[] { boolean.class });
			m.invoke(null, (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		} catch (Exception e) {
		}

		// Each name gets its own JsUtil instance. The downloading and retrievingImages flags
		// belong to each instance, so a download started through "util" is not seen by the guard
		// in "localUtil", and the reverse.
		mWebView.addJavascriptInterface(new JsUtil(), "localUtil");
		mWebView.addJavascriptInterface(new JsUtil(), "util");
		// Removes any interface registered under this name, so page script cannot reach it.
		mWebView.removeJavascriptInterface("searchBoxJavaBridge_");

		URL portraitUrl = null;
		// firstPageUrl is built only when connected and MOBILE_WEB_MAIN_PAGE is set. Otherwise it
		// stays null, and hasFirstPage reports false.
		if (Connector.getInstance().isConnected()) {
			String mobileWebMainPage = Config.getInstance().getSystemConfigItem("MOBILE_WEB_MAIN_PAGE");
			if (!StringUtil.isNullOrEmpty(mobileWebMainPage)) {
				// This registers a fresh JsUtil under "localUtil", replacing the instance added
				// above.
				mWebView.addJavascriptInterface(new JsUtil(), "localUtil");
				String serverUrl = Connector.getInstance().getUrl();
				Log.i(tag, "cookie4:" + serverUrl);
				if (!serverUrl.endsWith("/")) {
					serverUrl += "/";
				}
				firstPageUrl = serverUrl + "vision/" + mobileWebMainPage;

				String sessionId = null;
				List<Cookie> cookieList = Connector.getInstance().getCookies();
				if (cookieList != null) {
					for (Cookie cookie : cookieList) {
						// The cookie name is matched case-insensitively and the first match wins.
						// It is then written back under the upper-case name JSESSIONID.
						if (cookie.getName().equalsIgnoreCase("jsessionid")) {
							sessionId = cookie.getValue();
							break;
						}
					}
				}

				CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(this);

				CookieManager cm = CookieManager.getInstance();
				// The cookie store is cleared again further down, before every Connector cookie is
				// copied over.
				cm.removeAllCookie();
				cookieSyncMngr.sync();
				cm.setCookie(serverUrl, "JSESSIONID" + "=" + sessionId);

			}
		}
		String startUrl = null;

		try {
			// Points to a file URL for portraitweb/portraitweb.html in the app files directory,
			// which unzipOffline fills. If building the URL fails, startUrl stays null.
			portraitUrl = new File(getFilesDir(), "portraitweb/portraitweb.html").toURI().toURL();
			startUrl = portraitUrl.toString();

		} catch (MalformedURLException e1) {
			portraitUrl = null;
		}

		boolean loadHomePageDirectly = plugin!=null?plugin.loadHomePageDirectly():false;

		// The server page replaces the local shell only when firstPageUrl was built and a plugin
		// says loadHomePageDirectly. Without a plugin the local shell is always loaded.
		if (!StringUtil.isNullOrEmpty(firstPageUrl) && loadHomePageDirectly) {
			startUrl = firstPageUrl;
		} 

		String serverUrl = Connector.getInstance().getUrl();
		Log.i(tag, "serverUrl:" + serverUrl);

		CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(this);

		CookieManager cm = CookieManager.getInstance();
		// Clearing first drops cookies left from an earlier session. sync then pushes that removal
		// before the Connector's cookies are set for the server URL.
		cm.removeAllCookie();
		cookieSyncMngr.sync();

		List<Cookie> cookieList = Connector.getInstance().getCookies();
		if (cookieList != null) {
			for (Cookie cookie : cookieList) {
				Log.i(tag, "synCookie:" + cookie.getName());
				cm.setCookie(serverUrl, cookie.getName() + "=" + cookie.getValue());
			}
		}

		// The plugin runs after the Connector cookies are set, so it can add to them or override
		// them.
		if(Config.getInstance().getPlugin()!=null){
			Config.getInstance().getPlugin().syncCookie(cookieSyncMngr, cm);
		}
		Log.i(tag, "loadUrl:" + startUrl);
		mWebView.loadUrl(startUrl);

		if (Connector.getInstance().isConnected()) {			
		  
		       // Without a plugin this defaults to true. The offline-package dialog needs both
		       // this value and the Connector's own flag.
		       needAlertDownloadOffline = plugin!=null?plugin.needOffineFunc():true;		   

			if (Connector.getInstance().getNeedAlertDownloadOffline() && needAlertDownloadOffline) {
				String title = Config.getInstance().getCurrentContext().getString(R.string.OFFLINE_PACKAGE_UPDATE);
				String message = Config.getInstance().getCurrentContext().getString(R.string.FOUND_OFFLINE_PACKAGE);

				String cancelButton = Config.getInstance().getCurrentContext().getString(R.string.SURE_TEXT);

				new AlertDialog.Builder(Config.getInstance().getCurrentContext())
						.setIcon(android.R.drawable.ic_dialog_info).setTitle(title).setMessage(message)
						.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								dialog.cancel();
							}
						}).show();

			}
			// Runs 200 ms after onCreate on the Timer's thread, then hands the work to
			// Utility.post. A non-empty update URL reaches mHandler, which shows the update
			// dialog. The tab caching is queued only after the update check has returned.
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					Utility.post(new Runnable() {
						@Override
						public void run() {
							Log.i("quararix", "mainview activity : begin checkupdate");
							String updateUrl = Connector.getInstance().doCheckUpdateApp();
							if (!StringUtil.isNullOrEmpty(updateUrl)) {
								Message msg = new Message();
								msg.obj = updateUrl;
								mHandler.sendMessage(msg);
							}

							Log.i("quararix", "mainview activity : end checkupdate");

							// The catalog is cached for offline use after the update check, which
							// uses the same HTTP client.
							Utility.queueExecute(new Callable<Boolean>() {
								@Override
								public Boolean call() throws Exception {
									Connector.getInstance().cacheTabs();
									return true;
								}
							});
						}
					});
				}
			};
			new Timer().schedule(task, 200);

		}

		// speechControls comes from the base class, and the mask view inside it is made visible
		// here.
		View v = speechControls.findViewById(R.id.speechControlMaskBG);
		v.setVisibility(View.VISIBLE);

		// The plugin's doAfterStartNoop hook runs only after startNoop, and onDestroy calls the
		// matching stopNoop.
		NoopUtility.startNoop();
		if (plugin != null) {
			plugin.doAfterStartNoop();
		}

	}

	public class JsUtil {

		/**
		 * A plain boolean guard. doDownloadPackage and doDownloadPage refuse with a toast while it
		 * is set, and doDownloadPageInBackground returns silently. It is cleared when the
		 * scheduled work finishes.
		 */
		boolean downloading = false;
		/**
		 * True from retrieveImage until retrieveImageStub ends. Page script polls it through
		 * isRetrieving.
		 */
		boolean retrievingImages = false;

		@JavascriptInterface
		public void setReturn(String jsReturn) {

			// The page calls this after handleBackClick when it has dealt with the back press
			// itself. A non-null value cancels the TimerTask held in the shared task field at that
			// moment, normally the one from onBackPressed, so the "press again to exit" toast is
			// skipped.
			jsReturnValue = jsReturn;

			if (jsReturnValue != null && task != null) {
				task.cancel();
			}

		}

		@JavascriptInterface
		public String callPlugin(String cmd) {
			// Forwards the command string to the plugin. Without a plugin the result is always an
			// empty string.
			if (Config.getInstance().getPlugin() != null)
				return Config.getInstance().getPlugin().jsCallOnWebView(cmd);

			return "";
		}

		@JavascriptInterface
		public boolean showFooter() {
			// Reads the SHOWFOOTER preference from default shared preferences and returns true
			// when it was never written.
			boolean showFooter = PreferenceManager.getDefaultSharedPreferences(MainViewPortraitWebActivity.this)
					.getBoolean("SHOWFOOTER", true);
			return showFooter;
		}

		@JavascriptInterface
		public boolean hasFirstPage() {
			return !StringUtil.isNullOrEmpty(firstPageUrl);
		}

		@JavascriptInterface
		public String getFirstPageUrl() {
			return firstPageUrl;
		}

		@JavascriptInterface
		public boolean isOffline() {
			// This is the same test onCreate uses for its offline-mode toast.
			return !Connector.checkNetWorkStatus() || Connector.getInstance().isConnectTimeout();
		}

		@JavascriptInterface
		public void dumpHtml(String htmlString) {
			try {
				// Overwrites htmldump.html with the page's HTML in the platform default charset.
				// Any error is ignored.
				File file = new File(Utility.getFilesDir(), "htmldump.html");
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(htmlString.getBytes());
				fos.close();
			} catch (Exception e) {
			}
		}

		@JavascriptInterface
		public String remoteInvoke(String moduleName, String methodName, String[] params) {
			String result = null;
			try {
				// Online, the result is the Connector's original result as a string. Offline, only
				// params[0] is used, as a tab key into Config, giving
				// {"retCode":0,"result":<tabs>} whatever the module and method are. IO or JSON
				// failures return null.
				boolean hasConnect = Connector.getInstance().isConnected();
				if (hasConnect) {
					result = Connector.getInstance().remoteInvoke(moduleName, methodName, params)
							.getOriginalResult()
							.toString();
					return result;
				} else {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("retCode", 0);

					jsonObject.put("result", Config.getInstance().getTabs(params[0]));
					result = jsonObject.toString();
					return result;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@JavascriptInterface
		public String remoteInvokeWithCache(String moduleName, String methodName, String[] params) {
			String result = null;
			try {
				boolean hasConnect = Connector.getInstance().isConnected();
				if (hasConnect) {
					IQuararixPlugin plugin = Config.getInstance().getPlugin();
					if (plugin != null) {
						// The login status check runs only when a plugin exists and it does not
						// handle auto-login.
						if(!plugin.needAutoLogin()){
							checkLoginStatus();
						}
					}

					result = Connector.getInstance().remoteInvoke(moduleName, methodName, params)
							.getOriginalResult()
							.toString();
					// Results are stored under module, method and the JSON of params. The offline
					// branch reads the same key, so an identical call made offline returns the
					// last online answer, or whatever getRMIResult gives when nothing was stored.
					DatabaseHelper.getInstance(MainViewPortraitWebActivity.this).updateRMIResult(moduleName, methodName,
							Utility.obj2JsonStr(params), result);
					return result;
				} else {
					result = DatabaseHelper.getInstance(MainViewPortraitWebActivity.this).getRMIResult(moduleName,
							methodName, Utility.obj2JsonStr(params));
					return result;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@JavascriptInterface
		public String downloadImagesFromServer(String imagesJson) {
			boolean isConnected = Connector.getInstance().isConnected();
			if (!isConnected) {
				// 没连接上，直接返回
				return "[]";
			}

			List<String> latestImages = new ArrayList<String>();
			try {
				JSONArray jsonArray = new JSONArray(imagesJson);

				for (int i = 0; i < jsonArray.length(); i++) {
					String imgJsonStr = jsonArray.getString(i);

					String[] imgObj = imgJsonStr.split(",");
					if (imgObj.length > 1) {
						String imgName = imgObj[1];
						File imgFile = new File(getFilesDir(), "portraitweb/img/" + imgName);
						if (!isInsideDir(new File(getFilesDir(), "portraitweb/img"), imgFile)) {
							continue;
						}
						if (imgFile.exists()) {
							latestImages.add(imgJsonStr);
						} else {
							if (Connector.getInstance().isConnected() && retrieveImageFromServer(imgName, imgFile)) {
								latestImages.add(imgJsonStr);
							}
						}
					}

				}
			} catch (JSONException e) {
				// After a parse error, the entries collected before it are still returned.
				Log.e("Quararix", e.getClass() + ":" + e.getMessage(), e);
			}

			// Builds the JSON array text by hand, quoting each entry. An empty list gives "[]".
			String text = "[";
			for (int i = 0; i < latestImages.size(); i++) {
				text += "\"" + latestImages.get(i) + "\"";
				if (i != latestImages.size() - 1)
					text += ",";
			}
			text += "]";
			return text;
		}

		/**
		 * Compares canonical paths so that ".." segments and links are resolved first. The
		 * trailing separator rejects both the folder itself and siblings with the same prefix.
		 * Example: base /f/img and name "../a.png" resolve to /f/a.png, which fails. An
		 * IOException counts as outside.
		 */
		private boolean isInsideDir(File dir, File file) {
			try {
				String base = dir.getCanonicalPath();
				String path = file.getCanonicalPath();
				return path.startsWith(base + File.separator);
			} catch (IOException e) {
				return false;
			}
		}

		private boolean retrieveImageFromServer(String imgName, File imgFile) {
			// Fetches from the server's vision/img/catalogtree path. A 200 writes the body,
			// creating parent folders first, and returns true. A 404 deletes any local copy. Other
			// statuses and IO errors return false.
			String url = Connector.getInstance().getUrl() + "/vision/img/catalogtree/" + imgName;
			HttpGet get = new HttpGet(url);

			try {
				HttpResponse response = Connector.getInstance().execute(get);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					File filesDir = imgFile.getParentFile();
					filesDir.mkdirs();
					FileOutputStream fos = new FileOutputStream(imgFile);
					response.getEntity().writeTo(fos);
					fos.close();

					return true;
				} else if (statusCode == HttpStatus.SC_NOT_FOUND) {
					if (imgFile.exists())
						imgFile.delete();
				}
			} catch (IOException e) {
				Log.e("Quararix", e.getClass() + ":" + e.getMessage(), e);
			}
			return false;
		}

		@JavascriptInterface
		public String getOfflineList() {
			String result = "";
			String[] offlineList = Utility.getOfflineList();
			// Each offline id maps to Config's stored JSON for it, or to a placeholder {id, alias
			// equal to the id, empty type}. The objects are joined with commas and wrapped in
			// brackets, so an empty list yields "[]".
			String[] filteredList = new String[offlineList.length];
			for (int i = 0; i < offlineList.length; i++) {
				String string = offlineList[i];
				JSONObject offline = Config.getInstance().getOffline(string);
				if (offline == null) {
					offline = new JSONObject();
					try {

						offline.put("id", string);
						offline.put("alias", string);
						offline.put("type", "");

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				filteredList[i] = offline.toString();
			}
			result = StringUtil.join(filteredList, ",");
			if (result.length() > 0)
				result = "[" + result + "]";
			else
				result = "[]";
			return result;
		}

		@JavascriptInterface
		public boolean isSpreadSheetReportVersion() {
			// Any spreadsheet version above zero counts as true.
			return Connector.getInstance().getSpreadsheetVersion() > 0;
		}

		@JavascriptInterface
		public void openResource(final String id, String alias) {
			
			
			// The login check and the plugin hook happen only with a plugin. The WebViewActivity
			// with id and alias extras is started in every case.
			IQuararixPlugin plugin = Config.getInstance().getPlugin();
			if (plugin != null) {
				if(!plugin.needAutoLogin()){
					checkLoginStatus();
				}	
				plugin.handleMainViewPortraitWebActivityOnOpenResource();
			}

			Intent intent = new Intent(MainViewPortraitWebActivity.this, WebViewActivity.class);
			intent.putExtra("id", id);
			intent.putExtra("alias", alias);

			startActivity(intent);

		}

		@JavascriptInterface
		public void doDownloadPackage() {

			// downloading is set before the delayed work is scheduled, so a second call in the 200
			// ms gap is also refused.
			if (downloading) {
				String message = Config.getInstance().getCurrentContext().getString(R.string.STILL_DOWNLOADING);
				Toast.makeText(MainViewPortraitWebActivity.this, message, Toast.LENGTH_LONG).show();
				return;

			}

			downloading = true;

			WebView mWebView = (WebView) findViewById(R.id.portraitweb);
			mWebView.loadUrl("javascript:showOrHideLoading(true)");

			// The task is stored in the shared task field, so a later setReturn from the page can
			// cancel it before it runs. After the download, the page's offline list handler runs
			// first, then the loading mark is hidden.
			TimerTask task2 = new TimerTask() {
				@Override
				public void run() {
					Utility.post(new Runnable() {
						@Override
						public void run() {
							String message = Config.getInstance().getCurrentContext()
									.getString(R.string.BEGIN_DOWNLOAD_OFFLINE_PACKAGE);

							Toast.makeText(MainViewPortraitWebActivity.this, message, Toast.LENGTH_LONG).show();

							Connector.getInstance().downloadOfflinePagesByUser(true);
							downloading = false;
							WebView mWebView = (WebView) findViewById(R.id.portraitweb);
							mWebView.loadUrl("javascript:handleOfflineListClick()");
							mWebView.loadUrl("javascript:showOrHideLoading(false)");

						}
					});
				}
			};
			task = task2;
			new Timer().schedule(task2, 200);
		}

		@JavascriptInterface
		public boolean isRetrieving() {
			return retrievingImages;
		}

		@JavascriptInterface
		public void retrieveImage(final String[] param) {

			// The flag is raised before scheduling, so isRetrieving reports true at once. The
			// screenshots are then fetched one at a time after 200 ms.
			retrievingImages = true;
			TimerTask task2 = new TimerTask() {
				@Override
				public void run() {
					Utility.post(new Runnable() {
						@Override
						public void run() {

							retrieveImageStub(param);

						}
					});
				}
			};
			task = task2;
			new Timer().schedule(task2, 200);
		}

		private void retrieveImageStub(String[] param) {
			boolean isConnected = Connector.getInstance().isConnected();

			// Offline, no screenshot is fetched, but the flag is still cleared so page polling
			// ends.
			if (isConnected) {
				for (int i = 0; i < param.length; i++) {
					retrieveImageWhenNeed(param[i]);
				}
			}
			retrievingImages = false;
		}

		@JavascriptInterface
		public String getLocalImage(String imgName) {

			// Returns a path relative to the web shell folder, e.g. "p1" becomes
			// "../screenshot/p1" when files/screenshot/p1 exists. A name that escapes the
			// screenshot folder, or a file that is missing, gives null.
			File img = new File(Config.getInstance().getCurrentContext().getFilesDir(), "screenshot/" + imgName);
			if (!isInsideDir(new File(Config.getInstance().getCurrentContext().getFilesDir(), "screenshot"), img))
				return null;
			if (img.exists())
				return "../screenshot/" + imgName;

			return null;

		}

		private void retrieveImageWhenNeed(String param) {
			// Sends a conditional POST whose If-Modified-Since header is the local file's
			// modification time in GMT, English-locale date format. A missing file sends epoch 0,
			// "Thu, 01 Jan 1970 00:00:00 GMT". 200 writes the file, 404 deletes it, and other
			// statuses such as 304 leave it unchanged.
			String url = Connector.getInstance().getUrl() + "/vision/ScreenShotServlet?type=download&pageId=" + param;
			long lastModified = 0;
			File localFile = new File(Config.getInstance().getCurrentContext().getFilesDir(), "screenshot/" + param);
			if (!isInsideDir(new File(Config.getInstance().getCurrentContext().getFilesDir(), "screenshot"), localFile)) {
				return;
			}
			if (localFile.exists()) {
				lastModified = localFile.lastModified();
			}

			HttpPost post = new HttpPost(url);
			SimpleDateFormat sdf = new SimpleDateFormat("EEE',' dd MMM yyyy HH':'mm':'ss 'GMT'", Locale.ENGLISH);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			post.setHeader("If-Modified-Since", sdf.format(new Date(lastModified)));
			try {
				HttpResponse response = Connector.getInstance().execute(post);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					File imgFile = new File(Config.getInstance().getCurrentContext().getFilesDir(),
							"screenshot/" + param);
					File filesDir = imgFile.getParentFile();
					filesDir.mkdirs();
					FileOutputStream fos = new FileOutputStream(imgFile);
					response.getEntity().writeTo(fos);
					fos.close();

					// The file's modification time is set to the server's Last-Modified, so the
					// next request sends the server's own date back. localFile and imgFile name
					// the same path.
					Header[] headers = response.getHeaders("Last-Modified");
					if (headers != null && headers.length > 0) {
						try {
							Date d = sdf.parse(headers[0].getValue());
							localFile.setLastModified(d.getTime());
						} catch (ParseException e) {
							Log.e("Quararix", "" + e.getMessage(), e);
						}

					}

				} else if (statusCode == HttpStatus.SC_NOT_FOUND) {
					if (localFile.exists())
						localFile.delete();

				}
			} catch (IOException e) {
				Log.e("Quararix", e.getClass() + ":" + e.getMessage(), e);
			}

		}

		@JavascriptInterface
		public void doDownloadPage(final String[] tempIdList, final String[] firstList, final String[] secondList,
				final String[] tempDeleteIdList) {
			if (downloading) {
				String message = Config.getInstance().getCurrentContext().getString(R.string.STILL_DOWNLOADING);
				Toast.makeText(MainViewPortraitWebActivity.this, message, Toast.LENGTH_LONG).show();
				return;

			}

			// With nothing to download or delete, the page is only told to re-handle its hash and
			// no flag is set.
			if (tempIdList.length <= 0 && tempDeleteIdList.length <= 0) {
				WebView mWebView = (WebView) findViewById(R.id.portraitweb);
				mWebView.loadUrl("javascript:handleHashChange()");
				return;
			}

			downloading = true;

			String message = Config.getInstance().getCurrentContext().getString(R.string.BEGIN_OFFLINE_DOWNLOAD);

			Toast.makeText(MainViewPortraitWebActivity.this, message, Toast.LENGTH_LONG).show();
			WebView mWebView = (WebView) findViewById(R.id.portraitweb);
			mWebView.loadUrl("javascript:showOrHideLoading(true)");

			TimerTask task2 = new TimerTask() {
				@Override
				public void run() {
					Utility.post(new Runnable() {
						@Override
						public void run() {
							try {
								// Downloads run before deletions. The first IOException or
								// JSONException stops both loops, and the catch shows a failure
								// toast with the exception message.
								for (int i = 0; i < tempIdList.length; i++) {
									String pageId = tempIdList[i];
									Utility.downloadPage(MainViewPortraitWebActivity.this, pageId);
								}
								for (int i = 0; i < tempDeleteIdList.length; i++) {

									String pageId = tempDeleteIdList[i];
									Utility.removePage(pageId);
									Config.getInstance().removeOffline(pageId);
								}
								String message = Config.getInstance().getCurrentContext().getString(R.string.OFFLINE_DONE);
								Toast.makeText(MainViewPortraitWebActivity.this, message, Toast.LENGTH_LONG).show();
							} catch (IOException e) {
								e.printStackTrace();
								String message = Config.getInstance().getCurrentContext()
										.getString(R.string.DOWNLOAD_FAIL_TEXT);
								Toast.makeText(MainViewPortraitWebActivity.this, message + e.getMessage(),
										Toast.LENGTH_LONG).show();
							} catch (JSONException e) {
								e.printStackTrace();
								String message = Config.getInstance().getCurrentContext()
										.getString(R.string.OFFLINE_FAIL_TEXT);
								Toast.makeText(MainViewPortraitWebActivity.this, message + e.getMessage(),
										Toast.LENGTH_LONG).show();

							}
							// The page is refreshed and the loading mark hidden whether or not the
							// downloads succeeded.
							WebView mWebView = (WebView) findViewById(R.id.portraitweb);
							mWebView.loadUrl("javascript:handleHashChange()");
							mWebView.loadUrl("javascript:showOrHideLoading(false)");
							downloading = false;
						}
					});
				}
			};
			task = task2;
			new Timer().schedule(task2, 200);
		}

		@JavascriptInterface
		public void doDownloadPageInBackground(final String[] tempIdList) {
			if (downloading) {
				return;
			}

			// An empty id list does nothing. The ids are copied before scheduling so the caller's
			// array is not read later.
			if (tempIdList.length > 0) {

				final String[] id = new String[tempIdList.length];
				System.arraycopy(tempIdList, 0, id, 0, tempIdList.length);
				downloading = true;
				
				// Unlike the other download methods, the loop runs directly on the Timer's thread
				// after 500 ms, with no toast or page update. An error stops the remaining ids and
				// only prints the stack trace.
				TimerTask task2 = new TimerTask() {
					@Override
					public void run() {

						try {
							for (int i = 0; i < id.length; i++) {
								String pageId = id[i];
								Utility.downloadPage(MainViewPortraitWebActivity.this, pageId);
							}

						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						downloading = false;
					}
				};
				task = task2;
				new Timer().schedule(task2, 500);
			}
		}

		@JavascriptInterface
		public String getReportUrl(String pageId) {
			boolean find = false;

			String[] offlineList = Utility.getOfflineList();
			for (int i = 0; i < offlineList.length; i++) {
				String string = offlineList[i];
				if (pageId.equals(string)) {
					find = true;
					break;
				}
			}
			String url = "";
			if (find) {
				File pageFile = new File(Utility.getFilesDir(), "offline/" + pageId + "/index.html");
				try {
					url = pageFile.toURL().toString();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			} else if (Connector.getInstance().isConnected()) {
				String serverUrl = Connector.getInstance().getUrl();
				if (!serverUrl.endsWith("/")) {
					serverUrl += "/";
				}
				url = serverUrl + "vision/openresource.jsp?refresh=true&iPad=true&showtoolbar=false&showPath=false&resid="
						+ pageId;

				// Cookies are resynced the same way as in onCreate, so the WebView request for the
				// report URL carries the Connector's session.
				CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(MainViewPortraitWebActivity.this);
				CookieManager cm = CookieManager.getInstance();
				cm.removeAllCookie();
				cookieSyncMngr.sync();

				List<Cookie> cookieList = Connector.getInstance().getCookies();
				if (cookieList != null) {
					for (Cookie cookie : cookieList) {
						cm.setCookie(serverUrl, cookie.getName() + "=" + cookie.getValue());
					}
				}

				if (Config.getInstance().getPlugin() != null) {
					Config.getInstance().getPlugin().syncCookie(cookieSyncMngr, cm);
				}
			}
			return url;
		}

		@JavascriptInterface
		public String getServerUrl() {
			return Connector.getInstance().getUrl();
		}

		@JavascriptInterface
		public void removeOfflinePage(String pageId) {

			// The page's files and its Config entry are removed together, as in doDownloadPage's
			// delete loop.
			Utility.removePage(pageId);
			Config.getInstance().removeOffline(pageId);

		}

		@JavascriptInterface
		public void doExit() {
			// Uses Utility's shared timer rather than a new Timer, then posts showExitDialog.
			TimerTask task2 = new TimerTask() {
				@Override
				public void run() {
					Utility.post(new Runnable() {
						@Override
						public void run() {
							showExitDialog();
						}
					});
				}
			};
			task = task2;
			Utility.getTimer().schedule(task2, 200);
		}

		@JavascriptInterface
		public void doExitWithoutRemind() {
			// Closes the connection and finishes only this activity with RESULT_OK. Unlike the
			// private doExit, it neither finishes other activities nor kills the process.
			TimerTask task2 = new TimerTask() {
				@Override
				public void run() {
					Utility.post(new Runnable() {
						@Override
						public void run() {
							Connector.getInstance().close();
							setResult(RESULT_OK);
							finish();
						}
					});
				}
			};
			task = task2;
			Utility.getTimer().schedule(task2, 200);
		}

		@JavascriptInterface
		public void doOpenPageInChrome(String url) {
			Intent next = new Intent(Intent.ACTION_MAIN);
			// Starts the exact component parsed from this flattened name, with the URL as data. If
			// that component is not installed, startActivity throws ActivityNotFoundException.
			ComponentName cn = ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main");
			next.setComponent(cn);
			next.addCategory(Intent.CATEGORY_LAUNCHER);
			next.setData(Uri.parse(url));
			startActivity(next);
		}

		@JavascriptInterface
		public void doPluginWork(String action) {
			IQuararixPlugin plugin = Config.getInstance().getPlugin();
			if (plugin != null) {
				plugin.handlePortaitWebPluginWork(MainViewPortraitWebActivity.this, action);
			}

		}

		@JavascriptInterface
		public boolean isUseGallery() {
			IQuararixPlugin plugin = Config.getInstance().getPlugin();
			if (plugin != null) {
				return plugin.isUseGallery();
			}
			// Without a plugin, the gallery is reported as in use.
			return true;
		}

		@JavascriptInterface
		public void doUpdate(String action, boolean isEnUS) {
			IQuararixPlugin plugin = Config.getInstance().getPlugin();
			if (plugin != null)
				plugin.checkNeedUpdate(action, isEnUS);

		}

		@JavascriptInterface
		public boolean checkGPSEnabled() {
			LocationManager locationManager = (LocationManager) Config.getInstance().getCurrentContext()
					.getSystemService(Context.LOCATION_SERVICE);
			// Checks only the GPS provider, so network-based location does not count.
			return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}

		@JavascriptInterface
		public void openSettingView() {
			// 跳转到系统设置界面
			Intent intent = new Intent(Settings.ACTION_SETTINGS);
			MainViewPortraitWebActivity.this.startActivity(intent);
		}

		@JavascriptInterface
		public void getLocationInfo() {
			IQuararixPlugin plugin = Config.getInstance().getPlugin();
			if (plugin != null)
				plugin.getLocationInfo();
		}
	}

	public void clearBackPressed() {
		// backPressed is set by onBackPressed and stays set until clearBackPressed is called.
		backPressed = false;
	}

	public boolean isBackPressed() {
		return backPressed;
	}

	/**
	 * Holds the most recently scheduled TimerTask from onBackPressed or JsUtil. setReturn cancels
	 * whatever it holds at that moment.
	 */
	private TimerTask task;
	/**
	 * Cleared on each back press. A non-null value means the page answered handleBackClick through
	 * setReturn or setJsReturnValue.
	 */
	private String jsReturnValue;
	private String firstPageUrl;

	public void setJsReturnValue(String str) {
		jsReturnValue = str;
	}

	boolean backPressed = false;

	/**
	 * Holds the time the "press again" toast was shown, not the time of the press. Starting at 0
	 * means the first press can never exit.
	 */
	private long lastExitTime = 0L;

	@Override
	public void onBackPressed() {

		long currentTimeMillis = System.currentTimeMillis();
		// Example: toast shown at t=10000 ms. A press at 11500 is 1500 ms later, under 2000, so
		// the app exits. A press at 12500 starts the cycle again.
		if (currentTimeMillis - lastExitTime < 2000) {
			doExit();
			return;
		}

		jsReturnValue = null;

		backPressed = true;

		WebView mWebView = (WebView) findViewById(R.id.portraitweb);

		// The page gets 500 ms to call setReturn. If it does not, the toast appears and
		// lastExitTime is stamped when the toast runs.
		task = new TimerTask() {
			@Override
			public void run() {
				if (jsReturnValue == null) {
					Utility.post(new Runnable() {
						@Override
						public void run() {
							String message = Config.getInstance().getCurrentContext()
									.getString(R.string.PRESS_AGAIN_EXIT_APP);

							Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
							lastExitTime = System.currentTimeMillis();
						}
					});
				}

			}
		};
		Utility.getTimer().schedule(task, 500);

		mWebView.loadUrl("javascript:handleBackClick()");

	}

	/**
	 * Closes the connection, finishes this and every activity in Utility.activities, then kills
	 * the process. Nothing after killProcess runs.
	 */
	private void doExit() {
		if (Connector.getInstance() != null)
			Connector.getInstance().close();
		finish();
		for (Activity act : Utility.activities)
			act.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	// 注销
	private void showExitDialog() {

		// When not connected, the app exits at once with no prompt. When connected, a confirm
		// dialog appears and its positive button logs out instead of exiting the process.
		if (!Connector.getInstance().isConnected()) {
			doExit();
		} else {
			String title = Config.getInstance().getCurrentContext().getString(R.string.PLEASE_CONFIRM_TEXT);
			String message = Config.getInstance().getCurrentContext().getString(R.string.IS_EXIT);
			String okButton = Config.getInstance().getCurrentContext().getString(R.string.YES_TEXT);
			String cancelButton = Config.getInstance().getCurrentContext().getString(R.string.NO_TEXT);
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(title).setMessage(message)
					.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface, int i) {
							doLogout();
						}
					}).setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();

						}
					}).show();
		}
	}

	public void doLogout() {
		// The connection is closed and this activity finished before the plugin's exit hook runs.
		// A login screen opens with autoLogin false only if Utility.activities holds no
		// LoginViewActivity.
		Connector.getInstance().close();
		setResult(RESULT_OK);
		finish();

		IQuararixPlugin plugin = Config.getInstance().getPlugin();
		if (plugin != null) {
			plugin.doProjectExit();
		}

		boolean hasLoginView = false;
		for (Activity act : Utility.activities) {
			if (act instanceof LoginViewActivity) {
				hasLoginView = true;
				break;
			}
		}
		if (!hasLoginView) {
			Intent i = new Intent(this, LoginViewActivity.class);
			i.putExtra("autoLogin", false);
			startActivityForResult(i, Constants.CODE_REQUEST);
		}
	}

	public static void unzipOffline() {

		Context context = Config.getInstance().getCurrentContext();
		// getFileStreamPath("") resolves to the files directory, so this is the same portraitweb
		// folder that onCreate loads from.
		File offlineFolder = new File(context.getFileStreamPath(""), "portraitweb");
		if (!offlineFolder.exists()) {
			unzipOfflineStub();
		}
		
		IQuararixPlugin plugin = Config.getInstance().getPlugin();
		// The final extraction is skipped only when a plugin returns true and portraitweb.html
		// already exists. Without a plugin, the archive is extracted on every call, twice when the
		// folder was missing.
		if(plugin!=null && plugin.onUnzipPortraitWeb()) {
			File offlineFile = new File(context.getFileStreamPath(""), "portraitweb/portraitweb.html");
			if(offlineFile.exists()) {
				return;
			}
		}
		unzipOfflineStub();

	}

	public static void unzipOfflineStub() {
		Context context = Config.getInstance().getCurrentContext();
		InputStream stream = null;

		try {
			String filename = "portraitweb.zip";
			// Chooses the asset by locale country: a device in zh_TW has country "TW" and gets
			// portraitweb_TW.zip, while all others get portraitweb.zip. A missing asset returns
			// silently with nothing extracted.
			String language = context.getResources().getConfiguration().locale.getCountry();
			if (language.equals("TW")) {
				filename = "portraitweb_TW.zip";
			}

			stream = context.getAssets().open(filename);
		} catch (Exception e) {

			return;
		}

		ZipInputStream zis = new ZipInputStream(stream);
		// Extracts into the files directory after creating it. IO errors are ignored, and the
		// stream is closed in finally either way.
		try {
			File filesDir = context.getFilesDir();
			filesDir.mkdirs();
			Utility.unzip(zis, filesDir);
		} catch (IOException e) {

		} finally {

			try {
				zis.close();
			} catch (IOException e) {

			}
		}

	}

	@Override
	protected void onResume() {
		IQuararixPlugin plugin = Config.getInstance().getPlugin();
		if (plugin != null) {
			plugin.handleMainViewPortraitWebActivityOnResume();
			
			// The JS update check and the login-view flag reset wait until the home page has
			// loaded once.
			if (homePageloaded){
				plugin.checkNeedUpdateJS(this);
				plugin.setShowLoginViewFlag("false");
			}
		}
		Config.getInstance().setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		super.onResume();
		MobclickAgent.onResume(this);
		// When connected, the server is told the client type. Errors from that call are ignored.
		// When offline, outside demo mode, Config's current context is pointed back at this
		// activity.
		if (Connector.getInstance().isConnected()) {
			try {
				Connector.getInstance().remoteInvoke("IPadPortalModule", "setClientType", new Object[] { "iphone" });
			} catch (IOException e) {
			} catch (JSONException e) {
			}
		} else {
			if(!Config.getInstance().isDemo()){
				Config.getInstance().setCurrentContext(this);
			}
		}
		// Registers this activity with AIUtility while it is in the foreground. onPause clears the
		// reference again.
		AIUtility.getInstance().setCurrentMainwActivity(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		AIUtility.getInstance().setCurrentMainwActivity(null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The plugin sees every touch before normal dispatch. The result is always the one from
		// super.dispatchTouchEvent.
		IQuararixPlugin plugin = Config.getInstance().getPlugin();
		if (plugin != null) {
			plugin.handleMainViewPortraitWebActivityDispatchTouchEvent();
		}
		return super.dispatchTouchEvent(ev);
	}

	public void nativeOpenResource(String id, String alias, String paramInfo) {
		// Unlike JsUtil.openResource, this skips the login check. It adds the paramsInfo extra and
		// sets ai to true.
		IQuararixPlugin plugin = Config.getInstance().getPlugin();
		if (plugin != null) {
			plugin.handleMainViewPortraitWebActivityOnOpenResource();
		}

		Intent intent = new Intent(MainViewPortraitWebActivity.this, WebViewActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("alias", alias);
		intent.putExtra("paramsInfo", paramInfo);
		intent.putExtra("ai", true);

		startActivity(intent);
	}

}
