/*
 * Shows the login page, unpacked into the files directory, in a WebView whose JavaScript reaches
 * UserService under the names util and localUtil. The static current field gives UserService this
 * screen, whose public methods show the loading indicator, open the main view, show the version
 * box or exit. unzipLogin installs the page: it copies loginhtml.zip from assets only when no
 * loginhtml folder exists, then calls the plugin. A result of CODE_EXIT_RESTART from a screen this
 * one started re-creates the connector and reopens the main view if it connects.
 */
package cn.com.quararix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.quararix.core.Config;
import cn.com.quararix.core.Connector;
import cn.com.quararix.core.Constants;
import cn.com.quararix.core.UserService;
import cn.com.quararix.core.Utility;
import cn.com.quararix.plugin.IQuararixPlugin;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.zip.ZipInputStream;

/**
 * Login screen: the login page from files/loginhtml, with UserService as its bridge.
 */
public class LoginViewActivity extends BaseActivity {
	/**
	 * The login screen on display; UserService works through it.
	 */
	public static LoginViewActivity current;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, so current points at the newest login screen even while its page is still
		// loading.
		current = this;
		setContentView(R.layout.loginview);
		IQuararixPlugin plugin = Config.getInstance().getPlugin();
		if (plugin != null) {
			plugin.onCreateLoginViewActivity();
		}
		WebView webView = (WebView) findViewById(R.id.loginWeb);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		// The plugin hook runs after every page load, reloads included, not only the first.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				IQuararixPlugin plugin = Config.getInstance().getPlugin();
				if (plugin != null) {
					plugin.afterLoginWebViewFinished();
				}
			}
		});
		webView.addJavascriptInterface(new UserService(), "util");
		webView.addJavascriptInterface(new UserService(), "localUtil");
		try {
			// A file URL for login.html in the loginhtml folder under getFilesDir, where
			// unzipLogin places the page.
			String url = new File(getFilesDir(), "loginhtml/login.html").toURI().toURL().toString();
			// autoLogin defaults to true when the intent lacks the extra; only an explicit false
			// appends the query, as in login.html?autoLogin=false.
			if (!getIntent().getBooleanExtra("autoLogin", true)) {
				url += "?autoLogin=false";
			}
			webView.loadUrl(url);
		} catch (MalformedURLException e) {
			showAlert(e);
		}
	}

	@Override
	protected void onResume() {
		// This is the login screen itself, so the session is not checked here.
		super.onResumeWithoutCheckLogin();
		// Reassigned on every resume, so this screen becomes current again after another login
		// screen was shown over it.
		current = this;
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Cleared only while it still points here, so destroying an older login screen leaves a
		// newer one's reference in place.
		if (current == this) {
			current = null;
		}
		super.onDestroy();
	}

	public void showOrHideLoading(boolean show) {
		findViewById(R.id.loginLoading).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void openMainView() {
		startActivityForResult(new Intent(this, getMainViewClass()), Constants.CODE_REQUEST);
	}

	public void openAbout() {
		runOnUiThread(new Runnable() {
			public void run() {
				UserService service = new UserService();
				new AlertDialog.Builder(LoginViewActivity.this)
						.setMessage(service.getAppVersion() + "\n" + service.getAppBuildTime())
						.setPositiveButton(R.string.ok, null).show();
			}
		});
	}

	public void doExit() {
		// Closes the server connection and reports RESULT_OK to the screen that started this one
		// before finishing.
		Connector.getInstance().close();
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The settings changed, or the main view closed to follow the device's orientation.
		if (resultCode == Constants.CODE_EXIT_RESTART) {
			Connector.init(this);
			if (Connector.getInstance().isConnected()) {
				openMainView();
			}
		}
	}

	/**
	 * Unpacks the bundled login page when none is installed, then lets the plugin update it from
	 * the server.
	 */
	public static void unzipLogin() {
		Context context = Config.getInstance().getCurrentContext();
		// An existing folder is kept as it is, so a page already unpacked or updated is not
		// overwritten by the bundled copy.
		if (!new File(context.getFilesDir(), "loginhtml").exists()) {
			try {
				Utility.unzip(new ZipInputStream(context.getAssets().open("loginhtml.zip")), context.getFilesDir());
			} catch (IOException e) {
				Log.i("quararix", "no bundled login page");
			}
		}
		IQuararixPlugin plugin = Config.getInstance().getPlugin();
		if (plugin != null) {
			plugin.onUnzipLogin();
		}
	}
}
