/*
 * Checks whether the login pages and the main portraitweb pages in the app's files directory must
 * be fetched again, and fetches them as zip archives when they must. Both unzip hooks read the
 * server address and the last recorded server and language from default shared preferences. They
 * delete the local page folder when the server changed, then compare the server's version.txt with
 * the local one. Only onUnzipPortraitWeb records LASTSERVER and LASTLANG.
 */
package cn.com.quararix.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.com.quararix.core.Config;
import cn.com.quararix.core.Connector;
import cn.com.quararix.core.LogUtility;
import cn.com.quararix.core.StringUtil;
import cn.com.quararix.core.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class QuararixPlugin extends AbstractQuararixPlugin {
	
	/**
	 * Twenty seconds in milliseconds: 20 * 1000 = 20000. It is public, static and not final, so
	 * any code can reassign it.
	 */
	public static long MAX_NOT_ACTION_TIME = 20 * 1000;

	@Override
	public boolean onUnzipLogin() {
		Context context = Config.getInstance().getCurrentContext();
		
		// 检测当前应用程序包中登录页面版本的版本信息
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The server slot defaults to "1", so with no saved preference the address comes from key
		// "ServerAddr1", or else from the string resource Utility.getDefaultServerRes picks for
		// that slot.
		String serverIndex = preferences.getString("ServerIndex", "1");
		String serverAddr = preferences.getString("ServerAddr" + serverIndex, 
				Config.getInstance().getCurrentContext().getString(Utility.getDefaultServerRes(serverIndex)));
		String lastServer = preferences.getString("LASTSERVER", null);
		// Example: LASTSERVER holds A and the address is now B, so the old loginhtml folder is
		// removed; on a first run LASTSERVER is null and nothing is deleted unless the address is
		// empty.
		if (StringUtil.isNullOrEmpty(serverAddr) || (!StringUtil.isNullOrEmpty(lastServer) 
				&& !lastServer.equals(serverAddr))) {
			// 如果切换了服务器地址，需要覆盖原始的登录页文件
			
			File modelFile = new File(context.getFileStreamPath(""), "loginhtml");
			Utility.deleteDir(modelFile);
		}
		
		Locale locale = context.getResources().getConfiguration().locale;
		boolean isTW = locale.getCountry().equals("TW");
		String language = context.getResources().getConfiguration().locale.getLanguage();
		String lang = "cn";
		// Language is checked before country, so English in Taiwan yields "en", Chinese in Taiwan
		// yields "tw", and anything else stays "cn".
		if (language.endsWith("en")) {
			lang = "en";
		} else if (isTW) {
			lang = "tw";
		} 
		// This method only reads LASTLANG and LASTSERVER; onUnzipPortraitWeb writes them after its
		// own success.
		String lastLang = preferences.getString("LASTLANG", "cn");
		
		try {
			// 联网获取服务器端登录页压缩包版本信息
			String webServerVersionString = getServerVersionString(serverAddr + "/vision/android/login/version.txt");

			// 获取本地安装的登录页版本信息
			File filesDir = context.getFilesDir();
			String appVersionString = Utility.getFileContent(filesDir, "loginhtml/version.txt");

			// A null or empty server reply skips the download and falls through to the offline
			// check below.
			if (!StringUtil.isNullOrEmpty(webServerVersionString)) {
				// 比较版本信息不一致时候，需要联网下载登录页压缩包文件
				if (compareLocalVersion(webServerVersionString, appVersionString) || !lang.equals(lastLang)) {
					// A changed language alone also forces a download, because the language is
					// sent as the l parameter.
					downloadAndUnzipFile(context, serverAddr + "/DownloadZipServlet", "login", lang, "loginhtml.zip", "loginhtml");
				}
				return true;
			}
		} catch (ConnectException e) {
			// 联网失败
		} catch (ConnectTimeoutException e) {
			// The timeout is kept on the shared Connector, and onUnzipPortraitWeb then returns
			// without network access.
			Connector.getInstance().setConnectTimeout(true);
		} catch (Exception e) {
			Log.e("unzip file", e.getMessage(), e);
		}
		
		// Reaching here means there was no usable server reply; pages from the same server are
		// accepted because the delete above did not run for them.
		if (!StringUtil.isNullOrEmpty(serverAddr) && !StringUtil.isNullOrEmpty(lastServer)
				&& lastServer.equals(serverAddr)) {
			// 如果无法联网，检测切换服务器之前安装的登陆页是否可用
			return true;
		}
		
		return false;
	}

	@Override
	public boolean onUnzipPortraitWeb() {
		Context context = Config.getInstance().getCurrentContext();
		
		// 检测当前应用程序中服务器端portraitweb压缩包的版本信息
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		String serverIndex = preferences.getString("ServerIndex", "1");
		String serverAddr = preferences.getString("ServerAddr" + serverIndex, 
				Config.getInstance().getCurrentContext().getString(Utility.getDefaultServerRes(serverIndex)));
		String lastServer = preferences.getString("LASTSERVER", null);
		if (StringUtil.isNullOrEmpty(serverAddr) || (!StringUtil.isNullOrEmpty(lastServer) 
				&& !lastServer.equals(serverAddr))) {
			// 如果切换了服务器地址，需要覆盖原始的portraitweb文件
			
			File modelFile = new File(context.getFileStreamPath(""), "portraitweb");
			Utility.deleteDir(modelFile);
		}
		
		// 无网络或连接超时时不尝试联网
		if (!Connector.checkNetWorkStatus()){
			// With no network, this is the same fallback as at the end: true only if the address
			// matches the last recorded server.
			if (!StringUtil.isNullOrEmpty(serverAddr) && !StringUtil.isNullOrEmpty(lastServer) 
					&& lastServer.equals(serverAddr)) {
				// 如果无法联网，检测切换服务器之前安装的portraitweb是否可用
				return true;
			}
			
			return false;
		}else if(Connector.getInstance().isConnectTimeout()){
			if (!StringUtil.isNullOrEmpty(serverAddr) && !StringUtil.isNullOrEmpty(lastServer) 
					&& lastServer.equals(serverAddr)) {
				// 如果无法联网，检测切换服务器之前安装的portraitweb是否可用
				return true;
			}
			
			return false;
		}
		
		Locale locale = context.getResources().getConfiguration().locale;
		boolean isTW = locale.getCountry().equals("TW");
		String lang = context.getResources().getConfiguration().locale.getLanguage();
		if (lang.endsWith("en")) {
			lang = "en";
		} else if (isTW) {
			lang = "tw";
		} else {
			lang = "cn";
		}
		String lastLang = preferences.getString("LASTLANG", "cn");
		
	
		try {
			// 联网获取服务器端portraitweb压缩包版本信息
			String webServerVersionString = getServerVersionString(serverAddr +  "/vision/android/portraitweb/version.txt");

			// 获取本地安装的portraitweb版本信息
			File filesDir = context.getFilesDir();
			String appVersionString = Utility.getFileContent(filesDir, "portraitweb/version.txt");

			if (!StringUtil.isNullOrEmpty(webServerVersionString)) {
				// 比较版本信息不一致时候，需要联网下载portraitweb压缩包文件
				if (compareLocalVersion(webServerVersionString, appVersionString) || !lang.equals(lastLang)) {
					downloadAndUnzipFile(context, serverAddr + "/DownloadZipServlet", "main", lang, "portraitweb.zip", "portraitweb");
				}
				// The server is recorded only once its pages are in place.
				SharedPreferences.Editor editor = preferences.edit();
				// Recording these stops the next run from deleting the pages, and both methods
				// then compare the language against this one.
				editor.putString("LASTSERVER", serverAddr);
				editor.putString("LASTLANG", lang);
				editor.commit();
				return true;
			}
		} catch (Exception e) {
			Log.e("unzip file", e.getMessage(), e);
		}
		if (!StringUtil.isNullOrEmpty(serverAddr) && !StringUtil.isNullOrEmpty(lastServer) && lastServer.equals(serverAddr)) {
			// 如果无法联网，检测切换服务器之前安装的portraitweb是否可用
			return true;
		}
		return false;
	}
	
	/**
	 * Posts platform, res and l as a UTF-8 form to the servlet. A 200 reply is saved to fileName
	 * under Utility.getFilesDir() and then unzipped into the folder fileDirName among the app's
	 * files.
	 */
	private void downloadAndUnzipFile(Context context, String url, String res, String lang, String fileName, String fileDirName) throws UnsupportedEncodingException, IOException,
			ClientProtocolException, FileNotFoundException {
		HttpClient httpClient = Connector.getInstance().getHttpClient();
		HttpPost httpPost = new HttpPost(url);
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("platform", "android"));
		pairs.add(new BasicNameValuePair("res", res));
		pairs.add(new BasicNameValuePair("l", lang));
		httpPost.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
		HttpResponse httpResponse = httpClient.execute(httpPost);
		if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			// 先保存到文件中
			File file = new File(Utility.getFilesDir(), fileName);
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			HttpEntity httpEntity = httpResponse.getEntity();
			httpEntity.writeTo(fileOutputStream);
			fileOutputStream.close();
	
			// 再解压
			FileInputStream fileInputStream = new FileInputStream(file);
			ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
			Utility.unzip(zipInputStream,  new File(context.getFileStreamPath(""), fileDirName));
			zipInputStream.close();
		} else {
			// Any other status throws; the unzip methods catch this and log it before their
			// offline fallback.
			throw new IOException("HTTP return " + httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Returns the whole body of a 200 reply decoded as UTF-8, or null for any other status, which
	 * the callers treat as no server version.
	 */
	private static String getServerVersionString(String url) throws IOException {
		HttpClient httpClient = Connector.getInstance().getHttpClient();
		HttpGet httpGet = new HttpGet(url);
		HttpResponse httpResponse = httpClient.execute(httpGet);
		if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			HttpEntity httpEntity = httpResponse.getEntity();
			httpEntity.writeTo(byteArrayOutputStream);
			byteArrayOutputStream.close();
			return byteArrayOutputStream.toString("UTF-8");
		}

		return null;
	}
	
	@Override
	public void startLogToFile() {
		LogUtility.startLogToFile();
	}

	/**
	 * True means download. A null server version gives false and a missing local version gives
	 * true; otherwise it is plain inequality, so "1.3" against "1.2" and "1.2" against "1.3" both
	 * give true, and a trailing newline on one side also counts as a difference.
	 */
	private static boolean compareLocalVersion(String webServerVersionString, String appVersionString) throws IOException,ParseException {
		if(webServerVersionString!=null){
			if(appVersionString!=null){
				if (!webServerVersionString.equals(appVersionString)) {
					return true;
				} else {
					return false;
				}
			}else{
				return true;
			}
		}
		return false;
	}
	
}
