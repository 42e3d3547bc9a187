/*
 * Keeps the server session alive. A lazily created singleton owns one background thread, which
 * sleeps 10 seconds and then, if Connector reports a connection, sends a GET for the server's noop
 * page. The request carries the session cookie and uses the plugin's HTTP client with 5-second
 * connect and socket timeouts. startNoop flags any existing thread to stop before starting a fresh
 * one, and stopNoop only sets that flag.
 */
package cn.com.quararix.core;

import cn.com.quararix.plugin.IQuararixPlugin;

import java.util.Iterator;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class NoopUtility {
	/**
	 * Created on first getInstance call; creation is not synchronized.
	 */
	static NoopUtility instance;

	NoopThread noopThread = null;

	public static NoopUtility getInstance() {
		if (instance == null) {
			instance = new NoopUtility();
		}

		return instance;
	}

	public static void startNoop() {
		if (getInstance().noopThread != null) {
			getInstance().noopThread.stop = true;
		}
		getInstance().noopThread = new NoopThread();

		getInstance().noopThread.start();
	}

	public static void stopNoop() {
		if (getInstance().noopThread != null) {
			getInstance().noopThread.stop = true;
		}
	}

	static class NoopThread extends Thread {
		public volatile boolean stop = false;

		public void run() {
			// The flag is checked only at the top of each pass. Stopping during the sleep still
			// lets that pass send its request before the thread exits.
			while (!stop) {
				try {
					// 10秒后执行1次
					sleep(10000);
					if (Connector.getInstance().isConnected()) {
						BasicHttpParams httpParameters = new BasicHttpParams();
						// 设置连接超时的值为5s
						HttpConnectionParams.setConnectionTimeout(
								httpParameters, 5000);
						// 设置socket超时的值为5s
						HttpConnectionParams.setSoTimeout(httpParameters, 5000);
						// 设置客户端的USER-AGENT
						httpParameters.setParameter("http.useragent", "android");

						IQuararixPlugin plugin = Config.getInstance()
								.getPlugin();
						DefaultHttpClient httpClient = null;
						if (plugin != null) {
							httpClient = plugin.getDefaultHttpClient();
						}

						httpClient.setParams(httpParameters);

						String jsessionid = null;
						List<Cookie> cookiesTmp = Connector.getInstance()
								.getCookies();

						if (cookiesTmp != null) {
							Iterator<Cookie> it = cookiesTmp.iterator();
							while (it.hasNext()) {
								Cookie cookie = it.next();

								// The cookie name is matched ignoring case and the first match
								// wins. Its value is always sent back under the name JSESSIONID.
								if (cookie.getName().equalsIgnoreCase(
										"jsessionid")) {
									jsessionid = cookie.getValue();
									break;
								}
							}
						}

						HttpGet noop = new HttpGet(
								Connector.getInstance().getUrl()
										+ "/vision/noop.jsp");

						if (jsessionid != null) {
							noop.setHeader("Cookie", "JSESSIONID="
									+ jsessionid);
						}
						
						httpClient.execute(noop);
					}
				} catch (Exception e) {
					// Any failure, including a timeout, is printed and the loop carries on with
					// the next 10-second wait.
					e.printStackTrace();
				}
			}
		}
	}
}
