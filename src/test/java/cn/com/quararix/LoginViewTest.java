/*
 * Drives the login screen through the UserService bridge that its login page calls, reached
 * through the base class's bridge helper. The first test logs in, stores the credentials, login
 * mode, gesture password and try count, opens the main view and reads each value back. The second
 * covers the about dialog, settings and exit. The last turns on device approval on the server: a
 * login from an unregistered device opens registration, and later logins report whether the
 * request is pending, rejected or approved.
 */
package cn.com.quararix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import cn.com.quararix.core.Connector;
import cn.com.quararix.core.UserService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** The login screen and registering a new device. */
public class LoginViewTest extends AppTestBase {
	@Test
	public void theLoginPageLogsInThroughItsBridgeAndOpensTheMainView() throws Exception {
		LoginViewActivity login = start(LoginViewActivity.class, null);
		WebView page = (WebView) login.findViewById(R.id.loginWeb);
		// The login page is loaded from the app's files directory.
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("files/loginhtml/login.html"));
		UserService util = bridge(login);

		// An empty user name fails with its own toast, separate from the wrong-password toast
		// below.
		assertFalse(util.login("", ""));
		assertEquals(app.getString(R.string.USERNAME_NOT_NULL), ShadowToast.getTextOfLatestToast());
		assertFalse(util.login("demo", "wrong"));
		assertEquals(app.getString(R.string.LOGIN_FAIL_USERNAME_PASSWORD_ERROR_TEXT), ShadowToast.getTextOfLatestToast());
		assertTrue(util.login("demo", "demo123"));
		// Checked after the main view opens: the password lands in default shared preferences
		// under Password1, and the try count reads back as the string "2".
		util.saveUserInfo("demo", "demo123", true);
		util.updateLoginMode("GestureLogin");
		util.saveGueturePassword("1235");
		util.updateCanTryTimes(2);
		util.openMainView();

		assertEquals(MainViewPortraitWebActivity.class.getName(), className(nextStarted()));
		assertTrue(Connector.getInstance().isConnected());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("demo123", prefs.getString("Password1", null));
		assertEquals("demo", util.getUserName());
		assertTrue(util.isSavePassword());
		assertEquals("GestureLogin", util.getLoginMode());
		assertEquals("1235", util.getGueturePassword());
		assertEquals("2", util.getCanTryTimes());
	}

	@Test
	public void theLoginScreenShowsAboutOpensSettingsAndExits() throws Exception {
		LoginViewActivity login = start(LoginViewActivity.class, null);
		UserService util = bridge(login);
		util.openAbout();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		String about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// Only the start of the about text is fixed: the version line, then the build time line.
		assertTrue(about, about.startsWith("Version 1.0\nBuild time: 2026-12-01"));

		util.openSettings();
		assertEquals(SettingViewActivity.class.getName(), className(nextStarted()));

		util.doExit();
		assertTrue(login.isFinishing());
		// Exit finishes the login screen with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}

	@Test
	public void aNewDeviceRegistersAndWaitsForTheAdministrator() throws Exception {
		// With approval on, a device must register and be approved before it can log in.
		server.data.put("deviceApproval", true);
		LoginViewActivity login = start(LoginViewActivity.class, null);
		assertFalse(bridge(login).login("demo", "demo123"));
		assertEquals(RegisterActivity.class.getName(), className(nextStarted()));
		// Idling the looper shows that no toast follows the move to registration.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, ShadowToast.shownToastCount());

		RegisterActivity register = start(RegisterActivity.class, null);
		((EditText) register.findViewById(R.id.editTextRegister)).setText("Sales team phone");
		((Button) register.findViewById(R.id.buttonRegister)).performClick();
		assertEquals(app.getString(R.string.DEVICE_WAITING_ADMIN_AUDIT), ShadowToast.getTextOfLatestToast());
		// The server keeps the request under the device's uuid, with state "request" and the typed
		// text.
		JSONObject device = server.data.getJSONObject("devices").getJSONObject(RegisterActivity.uuid);
		assertEquals("request", device.getString("state"));
		assertEquals("Sales team phone", device.getString("text"));

		assertFalse(bridge(login).login("demo", "demo123"));
		// The toast is posted through the main looper, so it is idled before being read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.ADMIN_HAS_NOT_AUDIT_APPLY), ShadowToast.getTextOfLatestToast());
		// The next login follows the state on the server: rejected gives the reject toast, and
		// approved lets the login through.
		device.put("state", "rejected");
		assertFalse(bridge(login).login("demo", "demo123"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.ADMIN_REJECT_YOUR_APPLY), ShadowToast.getTextOfLatestToast());
		device.put("state", "approved");
		assertTrue(bridge(login).login("demo", "demo123"));
	}
}
