package cn.com.quararix;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import cn.com.quararix.core.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

import stubserver.StubServer;

/**
 * Does the host's part for the start command (not a test): starts the server stand-in on a free
 * port, points server slot 1 at it, starts the app as Android would (QuararixApp, then
 * LoadingActivity), answers the permission prompt as a user who allows it, follows each screen the
 * app opens next, and saves the last one as target/quararix-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
	@Test
	public void run() throws Exception {
		StubServer server = new StubServer();
		// Port 0 lets the system pick a free port.
		System.out.println("Server stand-in at " + server.start(0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A fixed id, so each run looks like the same device to the server.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "quararix-device");
		// commit writes at once, before the app reads the address.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("ServerAddr1", server.getBaseUrl()).commit();

		// setup runs create, start and resume, so the screen is live.
		Activity screen = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		// Null when the app asked for nothing.
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		if (request != null) {
			System.out.println("Permission prompt, allowed: " + Arrays.toString(request.requestedPermissions));
			// Granted before the result is delivered, so checks made in the handler see the
			// permissions.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
			int[] granted = new int[request.requestedPermissions.length];
			Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
			screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
		}
		settle();
		// Follows each screen started by the last one until a screen starts none.
		for (Intent next = nextScreen(screen); next != null; next = nextScreen(screen)) {
			// The intent is passed on, so its extras reach the new screen.
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			System.out.println("Screen: " + screen.getClass().getSimpleName());
			settle();
		}
		View root = screen.getWindow().getDecorView();
		// The qualifiers give a 360 x 640 dp screen at xhdpi, twice that in pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Relative to the working directory; target must already exist.
		File png = new File(System.getProperty("user.dir"), "target/quararix-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Last screen saved as " + png);
		server.stop();
	}

	/** The next screen of this app that was started, passing over the system's permission prompt. */
	private static Intent nextScreen(Activity screen) {
		Intent next = shadowOf(screen).getNextStartedActivity();
		// Intents without a component, such as the permission prompt, are passed over.
		while (next != null && next.getComponent() == null) {
			next = shadowOf(screen).getNextStartedActivity();
		}
		return next;
	}

	/** Lets the work the app queued run, then what it posted to the UI thread. */
	private static void settle() throws Exception {
		// get blocks until an empty task queued behind the app's work has run.
		Utility.queueExecute(new Callable<Boolean>() {
			public Boolean call() {
				return true;
			}
		}).get();
		// One round only, so work that these runnables queue is not waited for.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
