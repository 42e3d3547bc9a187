package cn.com.quararix;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;

import cn.com.quararix.core.AIUtility;
import cn.com.quararix.core.Config;
import cn.com.quararix.core.Connector;
import cn.com.quararix.core.UserService;
import cn.com.quararix.core.Utility;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

import stubserver.StubServer;

/**
 * Starts the server stand-in on a free port for each test and points server slot 1 at it, on a
 * device with its storage mounted, an id, and the basic permissions granted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StubServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		// Set before the server and the app start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = new StubServer();
		// Port 0 lets the system pick a free port.
		server.start(0);
		app = RuntimeEnvironment.getApplication();
		// The id differs per test class, so each class is its own device to the server.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + getClass().getSimpleName());
		// Granted up front, so initBasicPermissions finds nothing to ask.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION);
		// commit writes at once, before reloadConfig reads the address.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ServerAddr1", server.getBaseUrl()).commit();
		// The app's singletons live on from one test to the next.
		Config.getInstance().setCurrentContext(app);
		Config.getInstance().reloadConfig();
		Connector.getInstance().refresh();
		// Keeps the AI panel hidden and drops the screens left over from an earlier test.
		AIUtility.getInstance().available = false;
		AIUtility.getInstance().setCurrentMainwActivity(null);
		AIUtility.getInstance().setCurrentWebViewActivity(null);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Makes this device one the server has let in before. */
	protected void knownDevice() throws Exception {
		String id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Devices are keyed by the Base64 of the id's bytes, without line breaks.
		server.data.getJSONObject("devices").put(Base64.encodeToString(id.getBytes(), Base64.NO_WRAP), new JSONObject().put("state", "approved"));
	}

	/** Logs the demo user in on a device the server knows. */
	protected LoginViewActivity loginDemo() throws Exception {
		knownDevice();
		return login("demo", "demo123");
	}

	/** Saves the demo user in server slot 1, as the settings do. */
	protected void saveDemoUser() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("UserName1", "demo").putString("Password1", "demo123").commit();
	}

	/** Logs the user in on the login screen, through its page bridge. */
	protected LoginViewActivity login(String user, String password) throws Exception {
		LoginViewActivity login = start(LoginViewActivity.class, null);
		// A false answer from the bridge fails the test.
		if (!bridge(login).login(user, password)) {
			throw new AssertionError("login refused");
		}
		// Runs what the login posted to the UI thread.
		shadowOf(Looper.getMainLooper()).idle();
		return login;
	}

	protected static UserService bridge(LoginViewActivity login) {
		// The instance under "util"; the one under "localUtil" is a different object.
		return (UserService) shadowOf((WebView) login.findViewById(R.id.loginWeb)).getJavascriptInterface("util");
	}

	/** Waits for the work queued on Utility's queue, then runs what it posted to the UI thread. */
	protected static void settle() throws Exception {
		// Two rounds, since UI work run in the first round can queue more work, which the second
		// round waits for. MainViewActivity queues then posts in this way.
		for (int i = 0; i < 2; i++) {
			Utility.queueExecute(new Callable<Boolean>() {
				public Boolean call() {
					return true;
				}
			}).get();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Holds back the server's offline copy of the page until the returned latch is counted down. */
	protected CountDownLatch holdBackOfflineCopy(String id) throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		JSONObject nodes = server.data.getJSONObject("nodes");
		// A copy of the node whose optBoolean waits for the latch, so the server thread that reads
		// it is held, not the test.
		nodes.put(id, new JSONObject(nodes.getJSONObject(id).toString()) {
			@Override
			public boolean optBoolean(String name, boolean fallback) {
				try {
					// After 15 seconds, or on an interrupt, the server goes on anyway, so an
					// unreleased latch cannot hang the run.
					release.await(15, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				return super.optBoolean(name, fallback);
			}
		});
		return release;
	}

	/** Runs the UI thread until the condition holds, for at most 15 seconds. */
	protected static void await(Condition condition) throws Exception {
		// Polls every 50 ms, running the UI thread each time.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	protected interface Condition {
		boolean holds() throws Exception;
	}

	/** The next activity of this app started from anywhere, passing over system screens. */
	protected Intent nextStarted() {
		Intent next = shadowOf(app).getNextStartedActivity();
		// Intents without a component, such as system screens, are passed over.
		while (next != null && next.getComponent() == null) {
			next = shadowOf(app).getNextStartedActivity();
		}
		return next;
	}

	protected static String className(Intent intent) {
		return intent.getComponent().getClassName();
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup runs create, start and resume.
		ActivityController<T> controller = intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}

}
