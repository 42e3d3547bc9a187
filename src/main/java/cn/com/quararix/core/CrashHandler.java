package cn.com.quararix.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Writes the stack trace of an uncaught exception to quararix_crash_<time>.log in the files
 * directory, where the exported log picks it up, then hands on to the handler that was there
 * before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler previousHandler;

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init() {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A repeated init must not make this handler its own predecessor, which would recurse
		// without end.
		if (current != this) {
			previousHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			// The millisecond time in the name gives each crash its own file.
			File file = new File(Utility.getFilesDir(), "quararix_crash_" + System.currentTimeMillis() + ".log");
			PrintStream out = new PrintStream(new FileOutputStream(file), true, "UTF-8");
			out.println("Thread: " + thread.getName());
			ex.printStackTrace(out);
			out.close();
		} catch (IOException e) {
			// Even when the log cannot be written, the exception is still handed on.
			e.printStackTrace();
		}
		// With no earlier handler, nothing is done after the log.
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		}
	}
}
