/*
 * Serves as the JavaScript bridge for the login page: each @JavascriptInterface method is callable
 * from web content in a WebView. login runs the whole sign-in step. It checks the plugin, shows a
 * loading indicator, calls Connector.login, reports failures as toasts and turns the LoginResult
 * into a yes/no answer. Most other methods read or write default SharedPreferences under keys
 * suffixed with the stored "ServerIndex", so each server slot keeps its own user name, password,
 * attempt count and login mode. The remaining methods delegate navigation to
 * LoginViewActivity.current or return server and version strings.
 */
package cn.com.quararix.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import cn.com.quararix.LoginViewActivity;
import cn.com.quararix.R;
import cn.com.quararix.plugin.IQuararixPlugin;

import java.io.IOException;

import org.json.JSONException;

public class UserService {

	@JavascriptInterface
	public boolean login(final String user,final String pwd) {
		try {
			IQuararixPlugin plugin = Config.getInstance().getPlugin();
			// With a plugin that reports the old version as still installed, login stops before
			// any network call. Because this return sits inside the try, the finally block still
			// posts a hide-loading task even though no show was posted.
			if (plugin != null && !plugin.isUninstallOldVersion()) {
				Toast.makeText(LoginViewActivity.current,"请先卸载旧版本",Toast.LENGTH_LONG).show();
				plugin.onCreateLoginViewActivity();
				return false;
			}
			// JavaScript interface methods run off the UI thread, so the loading view is toggled
			// through Utility.post; it only appears when the current context is a
			// LoginViewActivity.
			Utility.post(new Runnable() {
				@Override
				public void run() {
					Context ctx = Config.getInstance().getCurrentContext();
					if (ctx instanceof LoginViewActivity) {
						((LoginViewActivity) ctx).showOrHideLoading(true);
					}
				}
			});
			// This call blocks until the connector answers; IOException and JSONException from it
			// are caught below and shown as a toast.
			LoginResult ret = Connector.getInstance().login(user, pwd);
			// With no plugin, an OFFLINE result is accepted as a usable login; a plugin can turn
			// that off through needOffineFunc.
			boolean canOffline = true;
			if (plugin != null) {
				canOffline = plugin.needOffineFunc();
			}
			if (ret == LoginResult.SUCCEED){
				Connector.getInstance().remoteInvoke("StateService", "setSessionAttribute", new Object[]{"mobileClientType","iphone"});
				if (plugin != null) {
					plugin.setAppVersionToSession();
				}
			} else if (ret == LoginResult.FAIL) {
				// The two failure toasts are suppressed while the connector's preventAlert flag is
				// set; the NEEDLOGINWINDOW and OFFLINE toasts ignore that flag.
				if(!Connector.getInstance().isPreventAlert()){
					String tips = Config.getInstance().getCurrentContext().getString(R.string.LOGIN_FAIL_TEXT);
					Toast.makeText(LoginViewActivity.current,tips,Toast.LENGTH_LONG).show();
				}
			} else if(ret == LoginResult.FAIL_USER_PASSWORD_ERROR){
				if(!Connector.getInstance().isPreventAlert()){
					String tips = Config.getInstance().getCurrentContext().getString(R.string.LOGIN_FAIL_USERNAME_PASSWORD_ERROR_TEXT);
					Toast.makeText(LoginViewActivity.current,tips,Toast.LENGTH_LONG).show();
				}
			} else if(ret == LoginResult.NEEDLOGINWINDOW){
				String tips = Config.getInstance().getCurrentContext().getString(R.string.USERNAME_NOT_NULL);
				Toast.makeText(LoginViewActivity.current,tips,Toast.LENGTH_LONG).show();
			} else if(ret == LoginResult.OFFLINE && !canOffline){
				String tips = Config.getInstance().getCurrentContext().getString(R.string.NETWORK_NOT_CONNECT_HINT);
				Toast.makeText(LoginViewActivity.current,tips,Toast.LENGTH_SHORT).show();
			}
			// ALREADY counts as logged in either way. OFFLINE returns true only when canOffline
			// holds: with a plugin whose needOffineFunc is false, OFFLINE yields false.
			if (!canOffline) {
				return ret == LoginResult.SUCCEED || ret == LoginResult.ALREADY;
			} else {
				return ret == LoginResult.SUCCEED || ret == LoginResult.ALREADY || ret == LoginResult.OFFLINE;
			}
		} catch (IOException e) {
			// After either exception the toast shows the message and control falls through to the
			// final return false.
			Toast.makeText(LoginViewActivity.current,e.getMessage(),Toast.LENGTH_LONG).show();
		} catch (JSONException e) {
			Toast.makeText(LoginViewActivity.current,e.getMessage(),Toast.LENGTH_LONG).show();
		} finally{
			// Runs on every exit path, so the loading view is always asked to hide, including
			// after the early return and after exceptions.
			Utility.post(new Runnable() {
				@Override
				public void run() {
					Context ctx = Config.getInstance().getCurrentContext();
					if (ctx instanceof LoginViewActivity) {
						((LoginViewActivity) ctx).showOrHideLoading(false);
					}
				}
			});
		}
		return false;
	}
	@JavascriptInterface
	public String remoteInvoke(String service, String operation, String[] params) {
		InvokeResult ret;
		try {
			if (Connector.getInstance().isConnected()) {
				ret = Connector.getInstance().remoteInvoke(service, operation, params);
				return ret.getOriginalResult().toString();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	@JavascriptInterface
	public boolean isOffline() {
		// Counts as offline when there is no network or when the connector has recorded a connect
		// timeout.
		return !Connector.checkNetWorkStatus() || Connector.getInstance().isConnectTimeout();
	}
	@JavascriptInterface
	public String getUserName() {
		// Reads "ServerIndex" (default "1") and suffixes the key with it, so index "2" reads
		// "UserName2". When that key is absent, the per-index default resource from Utility is
		// used.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(LoginViewActivity.current);
		String serverIndex = settings.getString("ServerIndex", "1");
		return settings.getString("UserName"+serverIndex, 
				Config.getInstance().getCurrentContext().getString(Utility.getDefaultUserNameRes(serverIndex)));
	}
	@JavascriptInterface
	public String getUserAlias() {
		return Config.getInstance().getUserAlias();
	}
	@JavascriptInterface
	public String getPassword() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(LoginViewActivity.current);
		String serverIndex = settings.getString("ServerIndex", "1");
		return settings.getString("Password"+serverIndex, 
				Config.getInstance().getCurrentContext().getString(Utility.getDefaultPasswordRes(serverIndex)));
	}
	@JavascriptInterface
	public String getNeedPassword() {
		// Defaults to an empty string when nothing was saved for this slot.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(LoginViewActivity.current);
		String serverIndex = settings.getString("ServerIndex", "1");
		// stored under the bare server index as key
		return settings.getString(serverIndex, "");
	}
	@JavascriptInterface
	public String getGueturePassword() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(LoginViewActivity.current);
		String serverIndex = settings.getString("ServerIndex", "1");
		return settings.getString("GuesturePassword"+serverIndex, "");
	}
	@JavascriptInterface
	public String getCanTryTimes() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(LoginViewActivity.current);
		String serverIndex = settings.getString("ServerIndex", "1");
		// The count is stored as a string, which updateCanTryTimes keeps to, and starts at "5"
		// before any update.
		return settings.getString("CanTryTimes"+serverIndex, "5");
	}
	@JavascriptInterface
	public String getLoginMode() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(LoginViewActivity.current);
		String serverIndex = settings.getString("ServerIndex", "1");
		return settings.getString("LoginMode"+serverIndex, "UsernameLogin");
	}
	@JavascriptInterface
	public boolean isSavePassword() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(LoginViewActivity.current);
		String serverIndex = settings.getString("ServerIndex", "1");
		return settings.getBoolean("SavePassword"+serverIndex, false);
	}
	/**
	 * Writes all three values for the current slot in one commit, so they are stored together.
	 */
	@JavascriptInterface
	public void saveUserInfo(String user, String password, boolean savePassword) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(LoginViewActivity.current);
		String serverIndex = settings.getString("ServerIndex", "1");
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("UserName"+serverIndex, user);
		editor.putString("Password"+serverIndex, password);
		editor.putBoolean("SavePassword"+serverIndex, savePassword);
		editor.commit();
	}
	@JavascriptInterface
	public void saveGueturePassword(String gueturePassword) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(LoginViewActivity.current);
		String serverIndex = settings.getString("ServerIndex", "1");
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("GuesturePassword"+serverIndex, gueturePassword);
		editor.commit();
	}
	@JavascriptInterface
	public void saveNeedPassword(String needPassword) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(LoginViewActivity.current);
		String serverIndex = settings.getString("ServerIndex", "1");
		SharedPreferences.Editor editor = settings.edit();
		// Pairs with getNeedPassword, which reads the same bare-index key.
		editor.putString(serverIndex, needPassword);
		editor.commit();
	}
	@JavascriptInterface
	public void updateCanTryTimes(int times) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(LoginViewActivity.current);
		String serverIndex = settings.getString("ServerIndex", "1");
		SharedPreferences.Editor editor = settings.edit();
		// Stored as text, such as 3 becoming "3", because getCanTryTimes reads it with getString.
		editor.putString("CanTryTimes"+serverIndex, times+"");
		editor.commit();
		// Once the count reaches zero or below, the plugin is told, along with the user name
		// currently stored for this slot.
		if (times <= 0) {
			IQuararixPlugin plugin = Config.getInstance().getPlugin();
			if (plugin != null) {
				plugin.afterMaxLoginFail(getUserName());
			}
		}
	}
	@JavascriptInterface
	public void updateLoginMode(String loginMode) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(LoginViewActivity.current);
		String serverIndex = settings.getString("ServerIndex", "1");
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("LoginMode"+serverIndex, loginMode);
		editor.commit();
	}
	@JavascriptInterface
	public void openMainView() {
		// The navigation methods act on whichever activity is held in the static
		// LoginViewActivity.current.
		LoginViewActivity.current.openMainView();
	}
	
	@JavascriptInterface
	public void openSettings() {
		LoginViewActivity.current.openSettings();
	}
	
	@JavascriptInterface
	public void openAbout() {
		LoginViewActivity.current.openAbout();
	}
	
	@JavascriptInterface
	public void doExit() {
		LoginViewActivity.current.doExit();
	}
	@JavascriptInterface
	public String getServerUrl() {
		return Connector.getInstance().getUrl();
	}
	@JavascriptInterface
	public String getAppVersion() {
		// Joins the VERSION label text with the version_l text.
		return Config.getInstance().getCurrentContext().getString(R.string.VERSION)+Config.getInstance().getCurrentContext().getString(R.string.version_l);
	}
	@JavascriptInterface
	public String getAppBuildTime() {
		String str = Config.getInstance().getCurrentContext().getString(R.string.version_d);
		// Keeps only the text before the first space of version_d, so "X Y" becomes "X". A value
		// with no space gives -1 here, and substring then throws StringIndexOutOfBoundsException.
		int index = str.indexOf(" ");
		str = str.substring(0, index);
		return Config.getInstance().getCurrentContext().getString(R.string.BULID_TIME)+str;
	}
}
