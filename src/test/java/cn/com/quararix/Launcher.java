package cn.com.quararix;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The README's start command: runs AppHost (the server stand-in and the app under Robolectric) and
 * ends the JVM, whose Robolectric main thread would keep it alive.
 */
public class Launcher {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppHost.class);
		// runClasses prints nothing itself, so the failure traces are written out here.
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// The exit code is 0 only when every test passed, so callers can check the outcome.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
