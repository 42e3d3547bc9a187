/*
 * Clears the logcat buffer, then runs logcat and copies each output line into quararix.log under
 * Utility.getFilesDir(), flushing after every line. The loop stops once another thread sets
 * interrupt. The flag is checked only after a line is written, so stopping waits for logcat to
 * print one more line.
 */
package cn.com.quararix.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Copies logcat at info level and above into quararix.log until interrupt is set.
 */
class LogThread implements Runnable {
	
	/**
	 * Volatile so that a value set by another thread is seen by the loop.
	 */
	public volatile boolean interrupt = false;
	
	@Override
	public void run() {
		try {
			File logFile = new File(Utility.getFilesDir(), "quararix.log");
			// Opening the stream this way truncates any quararix.log left from an earlier run.
			FileOutputStream fileWriter = new FileOutputStream(logFile);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileWriter));
			
			// waitFor makes the clear finish before capture starts, so the file holds only lines
			// logged after this point.
			Runtime.getRuntime().exec("logcat -c").waitFor();
			Process process = Runtime.getRuntime().exec("logcat -v time *:I");
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			
			while(!interrupt) {
				try {
					String str = null;
					while((str = reader.readLine()) != null) {
						writer.write(str);
						writer.write("\n");
						writer.flush();
						if(interrupt) {
							break;
						}
						// Past 10 MiB (10,485,760 bytes) the file becomes quararix.log.1, replacing
						// the previous one, so at most about 20 MiB is kept.
						if(logFile.length() > 1024 * 1024 * 10) {
							// 日志文件大于10M，重命名
							writer.flush();
							writer.close();
							logFile.renameTo(new File(Utility.getFilesDir(), "quararix.log.1"));
							// After the rename, a new stream on the same name starts an empty
							// file.
							logFile = new File(Utility.getFilesDir(), "quararix.log");
							fileWriter = new FileOutputStream(logFile);
							writer = new BufferedWriter(new OutputStreamWriter(fileWriter));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			writer.flush();
			writer.close();
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
