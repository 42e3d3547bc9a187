/*
 * Checks behaviour every screen shares. Alerts queue, so only one dialog shows at a time, and work
 * passed to runAfterAlert waits until the last alert is dismissed. Resuming rechecks the session
 * and opens the login screen when the server has forgotten it, but not when there is no network.
 * An uncaught exception leaves a crash file that the exported log zip carries. The tests drive the
 * main looper by hand, so a dismissed alert hands over to the next only after an idle.
 */
package cn.com.quararix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import cn.com.quararix.core.Config;
import cn.com.quararix.core.LogUtility;
import cn.com.quararix.core.Utility;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** What every screen does: one alert at a time, the session check on resume, the crash log. */
public class BaseActivityTest extends AppTestBase {
	@Test
	public void alertsShowOneAtATimeAndQueuedWorkRunsAfterThem() throws Exception {
		RegisterActivity screen = start(RegisterActivity.class, null);
		AtomicBoolean ran = new AtomicBoolean();
		// An exception alert shows its message; the second alert is queued behind it rather than
		// shown on top, hence one shown dialog.
		screen.showAlert(new IOException("HTTP return 500"));
		screen.showAlert("Error", "second");
		// The runnable is held while any alert is showing or queued, and runs only after both are
		// dismissed.
		screen.runAfterAlert(() -> ran.set(true));
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals("HTTP return 500", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(ran.get());

		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Dismissal hands over through the main looper; without idling, the next queued alert
		// would not appear yet.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("second", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(ran.get());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ran.get());
		assertFalse(screen.showingAlert);
	}

	@Test
	public void returningAfterTheServerDroppedTheSessionOpensTheLoginScreen() throws Exception {
		loginDemo();
		ActivityController<MainViewPortraitActivity> controller = Robolectric.buildActivity(MainViewPortraitActivity.class).setup();
		controller.pause();
		// Clearing the start queue makes the null below reflect only this resume, not starts made
		// during setup.
		shadowOf(app).clearNextStartedActivities();
		controller.resume();
		assertNull(nextStarted());

		// Emptying the server's session table makes the next session check fail.
		server.sessions.clear();
		controller.pause().resume();
		assertEquals(LoginViewActivity.class.getName(), className(nextStarted()));
		// without a connection nothing is opened
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		controller.pause().resume();
		assertNull(nextStarted());
	}

	@Test
	public void anUncaughtExceptionLeavesACrashLogThatTheExportedLogCarries() throws Exception {
		Config.getInstance().getPlugin().startLogToFile();
		Thread crashing = new Thread(() -> {
			// Throwing on a separate thread reaches the uncaught-exception path without failing
			// the test thread; join makes sure it has finished before the log is zipped.
			throw new IllegalStateException("crash for the log");
		});
		crashing.start();
		crashing.join();
		LogUtility.zipLogAndSendMail(start(RegisterActivity.class, null));
		// The started activity wraps the mail intent in EXTRA_INTENT, and the zip's path is the
		// mail's EXTRA_STREAM URI.
		Intent mail = (Intent) shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		ZipFile zip = new ZipFile(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		String names = java.util.Collections.list(zip.entries()).toString();
		zip.close();
		assertTrue(names, names.contains("quararix_crash_") && names.contains("quararix.log"));
		assertTrue(Utility.getFilesDir().list().length > 0);
	}
}
