/*
 * Checks which screen LoadingActivity opens next in each starting state, and when the login and
 * portrait web page packages are unpacked again. A saved user on an unknown device gets the
 * first-login toast and the portrait web view, with both page folders and the log file written.
 * The newcomer account and the absence of any saved user both lead only to the login screen, while
 * a cached user with no network still reaches the main view. The last test changes version.txt,
 * the language and the last server to see when unzipLogin and unzipOffline fetch the pages again.
 */
package cn.com.quararix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import cn.com.quararix.core.Utility;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** The start and the web packages from the server. */
public class StartTest extends AppTestBase {
	@Test
	public void startLogsTheSavedUserInOnANewDeviceAndOpensTheMainView() throws Exception {
		saveDemoUser();
		LoadingActivity loading = start(LoadingActivity.class, null);
		settle();
		// Without knownDevice() the start still reaches the main view, and the first-login toast
		// records that the device was new.
		assertEquals(MainViewPortraitWebActivity.class.getName(), className(nextStarted()));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.THIS_IS_YOUR_FIRST_LOGIN)));
		assertTrue(new File(loading.getFilesDir(), "loginhtml/login.html").exists());
		assertTrue(new File(loading.getFilesDir(), "portraitweb/mainpage.html").exists());
		// logging to a file started with the app
		assertTrue(new File(Utility.getFilesDir(), "quararix.log").exists());
	}

	@Test
	public void aUserWhosePasswordMustChangeLandsOnTheLoginScreenOnly() throws Exception {
		// The account is stored under the slot 1 preference keys that a saved user uses.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("UserName1", "newcomer").putString("Password1", "first1").commit();
		knownDevice();
		start(LoadingActivity.class, null);
		settle();
		assertEquals(LoginViewActivity.class.getName(), className(nextStarted()));
		// A null second intent proves the login screen is the only activity started.
		assertEquals(null, nextStarted());
	}

	@Test
	public void startWithoutSavedUserOpensTheLoginScreen() throws Exception {
		start(LoadingActivity.class, null);
		settle();
		assertEquals(LoginViewActivity.class.getName(), className(nextStarted()));
	}

	@Test
	public void startWithoutNetworkOpensTheOfflineMainViewForTheCachedUser() throws Exception {
		loginDemo();
		saveDemoUser();
		// The demo user has already logged in online, so the offline start has cached data for
		// that user.
		shadowOf((ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start(LoadingActivity.class, null);
		settle();
		assertEquals(MainViewPortraitWebActivity.class.getName(), className(nextStarted()));
	}

	@Test
	public void aChangedWebPackageIsFetchedAgain() throws Exception {
		LoginViewActivity.unzipLogin();
		File version = new File(app.getFilesDir(), "loginhtml/version.txt");
		String served = new String(java.nio.file.Files.readAllBytes(version.toPath()));
		// Overwriting version.txt with "old" and deleting login.html makes the local package
		// differ from the one served; the next unzip must restore both.
		FileWriter writer = new FileWriter(version);
		writer.write("old");
		writer.close();
		new File(app.getFilesDir(), "loginhtml/login.html").delete();
		LoginViewActivity.unzipLogin();
		assertEquals(served, new String(java.nio.file.Files.readAllBytes(version.toPath())));
		assertTrue(new File(app.getFilesDir(), "loginhtml/login.html").exists());

		MainViewPortraitWebActivity.unzipOffline();
		assertTrue(new File(app.getFilesDir(), "portraitweb/portraitweb.html").exists());
		// a new language fetches the pages again although their version is the same
		new File(app.getFilesDir(), "portraitweb/network.html").delete();
		// The version is unchanged here, so only the new LASTLANG value can explain network.html
		// coming back.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("LASTLANG", "tw").commit();
		MainViewPortraitWebActivity.unzipOffline();
		assertTrue(new File(app.getFilesDir(), "portraitweb/network.html").exists());
		// Unpacking again must not nest a second loginhtml folder inside the first.
		assertFalse(new File(app.getFilesDir(), "loginhtml/loginhtml").exists());

		// pages of a new server that fail to arrive leave the last server as it was
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("LASTSERVER", "http://old.example").commit();
		// A directory where portraitweb.zip would be written makes the fetch fail, and LASTSERVER
		// must keep the old value instead of taking the new server.
		File blocked = new File(Utility.getFilesDir(), "portraitweb.zip");
		blocked.delete();
		blocked.mkdirs();
		MainViewPortraitWebActivity.unzipOffline();
		assertEquals("http://old.example", PreferenceManager.getDefaultSharedPreferences(app).getString("LASTSERVER", null));
	}
}
