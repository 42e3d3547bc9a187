/*
 * Provides static helpers shared across the app: two thread pools, posting to a Handler, a shared
 * Timer, and file operations under a "quararix" folder. The most involved path is downloadPage,
 * which fetches a page's zip from the server and unpacks it into offline/<pageId>, checking every
 * entry against the target folder. It then records catalog data through Config and follows
 * pagerelation.json to download related pages recursively. getFilesDir is called by nearly every
 * file helper and creates the base folders as a side effect. The remaining helpers map a server
 * index to default string resources and convert display metrics.
 */
package cn.com.quararix.core;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;

import cn.com.quararix.R;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utility {
	public static List<Activity> activities = new ArrayList<Activity>();
	/**
	 * new Handler() binds to the Looper of the thread that initialises this class, so post runs
	 * tasks on that thread.
	 */
	private static Handler handler = new Handler();
	/**
	 * Up to five tasks run at once here, while queueExecutor's single thread runs tasks one at a
	 * time in submission order.
	 */
	private static ExecutorService parallelExecutor = Executors.newFixedThreadPool(5);
	private static ExecutorService queueExecutor = Executors.newFixedThreadPool(1);
	private static Timer timer = new Timer();
	
	public static <T> Future<T> parallelExecute(Callable<T> task) {
		return parallelExecutor.submit(task);
	}
	
	public static <T> Future<T> queueExecute(Callable<T> task) {
		return queueExecutor.submit(task);
	}
	
	/**
	 * Always produces a JSON array text: a Collection or Object[] becomes an array of its
	 * elements, and a single Boolean, Number or String is wrapped, e.g. 5 gives "[5]". Any other
	 * object returns null. A null item throws NullPointerException at getClass, and a primitive
	 * array such as int[] fails the Object[] cast.
	 */
	public static String obj2JsonStr(Object item) {
		String str = null;
		if (item instanceof Collection<?>) {
			JSONArray array = new JSONArray((Collection<?>) item);
			str = array.toString();
		} else if (item.getClass().isArray()) {
			JSONArray array = new JSONArray(Arrays.asList((Object[])item));
			str = array.toString();
		} else if (item instanceof Boolean || item instanceof Number || item instanceof String) {
			JSONArray array = new JSONArray(Arrays.asList(item));
			str = array.toString();
		}
		return str;
	}
	
	/**
	 * Starts the recursive download with an empty visited list.
	 */
	public static boolean downloadPage(Context ctx, String pageId) throws IOException, JSONException {
		return downloadPage(ctx, pageId, new ArrayList<String>());
	}
	
	/**
	 * Visited guards against relation cycles. For A→B→A, A is added before its relations are
	 * followed, so B's link back to A is skipped. The true result covers only this page; the
	 * results of related downloads are ignored.
	 */
	protected static boolean downloadPage(Context ctx, String pageId, List<String> visited) throws IOException, JSONException {
		File offline = new File(getFilesDir(), "offline");
		File dir = new File(offline, pageId);
		// A page id, also one read from a relation file, names a folder inside offline.
		if (!isInsideDir(offline.getCanonicalPath(), dir)) {
			return false;
		}
		String url = Connector.getInstance().getUrl() + "/vision/downloadOffline?pageId=" + pageId;
		HttpGet get = new HttpGet(url);
		HttpResponse res = Connector.getInstance().execute(get);
		// A non-200 response returns false before any file is written or removed.
		if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			return false;
		}
		// The zip is stored beside the offline folder and deleted once extraction finishes.
		File file = new File(getFilesDir(), "offline_" + pageId + ".zip");
		FileOutputStream fos = new FileOutputStream(file);
		res.getEntity().writeTo(fos);
		fos.close();
		// An existing page folder is emptied, not removed, so the folder itself stays for the
		// extraction.
		if (dir.exists()) {
			deleteDir(dir);
		} else {
			dir.mkdirs();
		}
		String dirPath = dir.getCanonicalPath();
		FileInputStream fis = new FileInputStream(file);
		ZipInputStream zis = new ZipInputStream(fis);
		ZipEntry entry = zis.getNextEntry();
		byte[] buff = new byte[4096];
		int len;
		while (entry != null) {
			// Each entry path is resolved and compared with the canonical page folder. A name such
			// as "../x" resolves outside it and aborts the whole extraction with an IOException.
			File entryFile = new File(getFilesDir(), "offline/" + pageId + "/" + entry.getName());
			if (!isInsideDir(dirPath, entryFile)) {
				zis.close();
				fis.close();
				throw new IOException("Invalid zip entry: " + entry.getName());
			}
			// Parent folders are made first, so a file entry works even when its directory entry
			// comes later or is absent.
			entryFile.getParentFile().mkdirs();
			if (entry.isDirectory()) {
				entryFile.mkdirs();
				entry = zis.getNextEntry();
				continue;
			}
			FileOutputStream out = new FileOutputStream(entryFile);
			while ((len = zis.read(buff)) >= 0) {
				out.write(buff, 0, len);
			}
			out.close();
			entry = zis.getNextEntry();
		}
		zis.close();
		fis.close();	
		file.delete();
		// Any failure while fetching catalog data is only printed; the page still counts as
		// downloaded.
		try {
			InvokeResult catalogRet = Connector.getInstance().remoteInvoke("CatalogService",
	        		"getCatalogElementById",new String[]{pageId});
	        if (catalogRet.isSucceed()) {
	        	JSONObject catalog = (JSONObject) catalogRet.getResult();
	        	JSONObject ret = new JSONObject();
				ret.put("id", pageId);
				ret.put("alias", catalog.get("alias"));
				ret.put("type", catalog.get("type"));
				if (catalog.has("customMobileImage")) {
					ret.put("customMobileImage", catalog.get("customMobileImage"));
				}
				Config.getInstance().addOffline(ret);
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		visited.add(pageId);
		List<String> relatePage = getRelationPage(ctx, pageId);
		for (String page : relatePage) {
			if (!visited.contains(page)) {
				downloadPage(ctx, page, visited);
			}
		}
		return true;
	}
	
	public static File getFilesDir() {
		File file;
        // Uses external storage when mounted, otherwise the data directory. Each call also creates
        // the quararix folder, an empty .nomedia file and the offline subfolder if missing.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        	file = Environment.getExternalStorageDirectory();
        } else {
        	file = Environment.getDataDirectory();
        }
        file = new File(file, "quararix");
        if (!file.exists()) file.mkdir();
        File nomedia = new File(file, ".nomedia");
        if (!nomedia.exists()) {
        	try {
				// A failure to create .nomedia is ignored, and the folder is returned anyway.
				new FileOutputStream(nomedia).close();
			} catch (IOException e) {
			}
        }
        File offlineFile = new File(file, "offline");
        if (!offlineFile.exists()) offlineFile.mkdirs();
        return file;
	}
	
	public static String[] getOfflineList() {
		File file = new File(getFilesDir(), "offline");
		if (file.exists()) {
			List<String> offlines = new ArrayList<String>();
			for (File f : file.listFiles()) {
				if (f.isDirectory()) {
					// Only folders count as offline pages, and the spreadsheetGlobal folder is
					// left out.
					if ("spreadsheetGlobal".equals(f.getName())) continue;
					offlines.add(f.getName());
				}
			}
			return offlines.toArray(new String[offlines.size()]);
		}
		return new String[0];
	}
	
	/**
	 * The zip's delete result is ignored. The result is true when no page folder exists, and
	 * otherwise true only when its contents and the folder itself were deleted.
	 */
	public static boolean removePage(String pageId) {
		File file = new File(getFilesDir(), "offline_" + pageId + ".zip");
		if (file.exists()) {
			file.delete();
		}
		file = new File(getFilesDir(), "offline/" + pageId);
		boolean ret = true;
		if (file.exists()) {
			ret = deleteDir(file);
			if (ret) ret = file.delete();
		}
		return ret;
	}
	
	/**
	 * Deletes the contents but not dir itself, stops at the first failed delete, and returns true
	 * for a missing folder.
	 */
	public static boolean deleteDir(File dir) {
		boolean retval = true;
		if (dir.exists()) {
			for (File f : dir.listFiles()) {
				if (f.isDirectory()) retval = deleteDir(f);
				if (retval) retval = f.delete();
				if (!retval) break;
			}
		}
		return retval;
	}
	
	/**
	 * The folder `to` must already exist; existing files with the same names are overwritten.
	 */
	public static void copyDir(File from, File to) throws IOException {
		for (File f : from.listFiles()) {
			File f2 = new File(to, f.getName());
			if (f.isDirectory()) {
				if (!f2.exists()) f2.mkdir();
				copyDir(f, f2);
			} else {
				copyFile(f, f2);
			}
		}
	}
	
	public static void copyFile(File from, File to) throws IOException {
		InputStream is = new FileInputStream(from);
		FileOutputStream fos = new FileOutputStream(to);
		byte[] buff = new byte[1024];
		int len;
		while ((len = is.read(buff)) >= 0) {
			fos.write(buff, 0, len);
		}
		fos.close();
		is.close();
	}
	
	/**
	 * Returns an empty list when the page has no pagerelation.json; each array element is read as
	 * a string.
	 */
	protected static List<String> getRelationPage(Context ctx, String pageId) throws IOException, JSONException {
		List<String> ret = new ArrayList<String>();
		String json = getFileContent(getFilesDir(), "offline/" + pageId + "/pagerelation.json");
		if (json != null) {
			JSONArray jsons = new JSONArray(json);
			for (int i = 0; i < jsons.length(); i++) {
				ret.add(jsons.getString(i));
			}
		}
		return ret;
	}
	
	public static String getFileContent(File dir, String fileName) throws IOException {
		File file = new File(dir, fileName);
		if (file.exists()) {
			FileInputStream is = new FileInputStream(file);
			// available() only sizes the buffer initially; the loop reads to end of file
			// regardless.
			ByteArrayOutputStream out = new ByteArrayOutputStream(is.available());
			byte[] buff = new byte[1024];
			int len;
			while ((len = is.read(buff)) >= 0) {
				out.write(buff, 0, len);
			}
			is.close();
			return out.toString("UTF-8");
		}
		return null;
	}
	
	/**
	 * Creates a Handler only when the field is null, on the calling thread's Looper.
	 */
	public static void initHandler() {
	    if (handler == null) {
	    	handler = new Handler();
	    }
	}
	
	public static void post(Runnable task) {
	    handler.post(task);
	}
	
	public static Timer getTimer() {
	    return timer;
	}
	
	/**
	 * A square display, with width equal to height, counts as portrait.
	 */
	public static boolean isPortrait(Activity act) {
		DisplayMetrics dm = new DisplayMetrics();
		act.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels <= dm.heightPixels;
	}
	
	/**
	 * Only "2" and "3" select their own resource; any other value, including "1" or null, falls
	 * back to the first set.
	 */
	public static int getDefaultServerRes(String serverIndex) {
		if ("2".equals(serverIndex)) {
			return R.string.DEFAULT_SERVER_ADDR2;
		} else if ("3".equals(serverIndex)) {
			return R.string.DEFAULT_SERVER_ADDR3;
		} else {
			return R.string.DEFAULT_SERVER_ADDR1;
		}
	}
	
	public static int getDefaultUserNameRes(String serverIndex) {
		if ("2".equals(serverIndex)) {
			return R.string.DEFAULT_USER_NAME2;
		} else if ("3".equals(serverIndex)) {
			return R.string.DEFAULT_USER_NAME3;
		} else {
			return R.string.DEFAULT_USER_NAME1;
		}
	}
	
	public static int getDefaultPasswordRes(String serverIndex) {
		if ("2".equals(serverIndex)) {
			return R.string.DEFAULT_PASSWORD2;
		} else if ("3".equals(serverIndex)) {
			return R.string.DEFAULT_PASSWORD3;
		} else {
			return R.string.DEFAULT_PASSWORD1;
		}
	}
	
	/**
	 * Entries whose names end in "/" are skipped because folders are made from file paths.
	 * Backslashes become "/", and a leading "/" is joined without an extra separator, so
	 * "/a/b.txt" maps to canonicalPath + "/a/b.txt".
	 */
	public static void unzip(ZipInputStream zis, File zipDir) throws IOException, FileNotFoundException {
		zipDir.mkdirs();
		String canonicalPath = zipDir.getCanonicalPath();
		ZipEntry entry = zis.getNextEntry();
		byte[] buff = new byte[4096];
		int len = 0;
		while (entry != null) {
			if (!entry.getName().endsWith("/")) {
				String path = entry.getName().replace("\\", "/");
				if (path.startsWith("/")) {
					path = canonicalPath + path;
				} else {
					path = canonicalPath + "/" + path;
				}
				File entryFile = new File(path);
				if (!isInsideDir(canonicalPath, entryFile)) {
					zis.close();
					throw new IOException("Invalid zip entry: " + entry.getName());
				}
				entryFile.getParentFile().mkdirs();
				OutputStream os = new BufferedOutputStream(new FileOutputStream(entryFile));
				while ((len = zis.read(buff)) >= 0) 
					os.write(buff, 0, len);
				os.close();
			}
			entry = zis.getNextEntry();
		}
		zis.close();
	}
	/**
	 * A separator is appended before the prefix test so that a sibling such as ".../offline2" does
	 * not match ".../offline". The folder itself does not count as inside.
	 */
	private static boolean isInsideDir(String canonicalDir, File file) throws IOException {
		String path = file.getCanonicalPath();
		String prefix = canonicalDir.endsWith(File.separator) ? canonicalDir : canonicalDir + File.separator;
		return path.startsWith(prefix);
	}
	public static int getPixelsFromDp(Activity act, int dp) {
		DisplayMetrics dm = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Scales by densityDpi over the 160 dpi baseline with integer division, e.g. 10 dp at 480
		// dpi gives 30 px, and fractions are truncated.
		return dp * dm.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
	}
}
