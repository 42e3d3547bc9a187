/*
 * Drives WebViewActivity, opened with "id" and "alias" extras, through the "util" bridge on its
 * WebView and through its WebChromeClient console hook. The tests cover the tab strip of a page
 * with sub-pages and what sharing sends, and taking a report offline, reopening it with the server
 * stopped and going back online. They also cover a drill-down whose back step carries the
 * parameters the page reported, favourites after the server data changes, sending a hand drawing
 * and closing the page. The show helper fetches server pages over HTTP with the app's cookies and
 * passes their console.log text to the chrome client, as the browser would.
 */
package cn.com.quararix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import cn.com.quararix.core.Connector;
import cn.com.quararix.core.Utility;
import cn.com.quararix.views.TabScrollView;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** The report viewer. */
public class WebViewTest extends AppTestBase {
	private WebViewActivity open(String id, String alias) {
		return start(WebViewActivity.class, new Intent(app, WebViewActivity.class).putExtra("id", id).putExtra("alias", alias));
	}

	/**
	 * Static, so the bridge can be read from any WebViewActivity, including one kept in a local
	 * variable of a lambda.
	 */
	private static WebViewActivity.JsUtil util(WebViewActivity report) {
		return (WebViewActivity.JsUtil) shadowOf((WebView) report.findViewById(R.id.wv)).getJavascriptInterface("util");
	}

	/** The text a share chooser carries. */
	private String sharedText() throws Exception {
		// Sharing starts its chooser asynchronously, so the test waits for one; the shared text is
		// taken from the intent the chooser wraps.
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void subPagesShowAsTabsAndSharingSharesTheShownTab() throws Exception {
		loginDemo();
		WebViewActivity report = open("kpiBoard", "KPI Board");
		TabScrollView tabs = (TabScrollView) report.findViewById(R.id.webViewTabScrollView);
		assertEquals(View.VISIBLE, tabs.getVisibility());
		ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
		// kpiBoard has two sub-pages, so the strip holds two tabs; the first one, kpiRevenue, is
		// current, and the frame loads the local mainpage.html.
		assertEquals(2, strip.getChildCount());
		assertEquals("kpiRevenue", report.getCurrentPageId());
		assertTrue(shadowOf((WebView) report.findViewById(R.id.wv)).getLastLoadedUrl().endsWith("portraitweb/mainpage.html"));

		// Clicking the second tab makes kpiCost the current page, and the bridge then reports its
		// alias.
		strip.getChildAt(1).performClick();
		assertEquals("kpiCost", report.getCurrentPageId());
		assertEquals("Cost KPI", util(report).getPageAlias());
		util(report).doShare("SYSTEM");
		// The two reports give differently formed links: kpiCost's ends with isEnforceLogin=true
		// and refresh=true, while salesDaily's, checked below, carries user=public and an empty
		// password.
		assertTrue(sharedText().endsWith("isEnforceLogin=true&refresh=true&showtoolbar=false&resid=kpiCost"));

		report = open("salesDaily", "Daily Sales");
		util(report).doShare("SYSTEM");
		assertTrue(sharedText().endsWith("user=public&password=&showtoolbar=false&resid=salesDaily"));
	}

	@Test
	public void aReportGoesOfflineOpensWithoutTheServerAndComesBackOnline() throws Exception {
		loginDemo();
		// a report the server keeps online is not reported as taken offline
		WebViewActivity kept = open("costs", "Costs");
		// Costs stays online on the server, so its download ends with the fail text followed by
		// the alias, not the done toast.
		util(kept).doDownload();
		await(() -> (app.getString(R.string.DOWNLOAD_FAIL_TEXT) + "Costs").equals(ShadowToast.getTextOfLatestToast()));

		WebViewActivity report = open("budget2026", "Budget 2026");
		util(report).doDownload();
		await(() -> app.getString(R.string.OFFLINE_DONE).equals(ShadowToast.getTextOfLatestToast()));
		// The offline copy lives under offline/<id> in the app's files folder; removeOffline at
		// the end of the test must delete it.
		File copy = new File(Utility.getFilesDir(), "offline/budget2026");
		assertTrue(new File(copy, "index.html").exists());

		// The server is stopped and both the platform and Connector report no network, so only the
		// local copy can serve the reopened report.
		server.stop();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Connector.getInstance().setConnected(false);
		report = open("budget2026", "Budget 2026");
		assertEquals(app.getString(R.string.LOAD_OFFLINE_REPORT), ShadowToast.getTextOfLatestToast());
		assertTrue(util(report).isPageOffline());
		assertTrue(util(report).getPageUrl().endsWith("offline/budget2026/index.html"));
		// the local page's scripts reach neither other origins nor other files
		assertFalse(((WebView) report.findViewById(R.id.wv)).getSettings().getAllowUniversalAccessFromFileURLs());
		assertFalse(((WebView) report.findViewById(R.id.wv)).getSettings().getAllowFileAccessFromFileURLs());
		// Going online clears the offline flag and loads the local network.html page into the
		// frame.
		util(report).doOnline();
		assertFalse(util(report).isPageOffline());
		assertTrue(shadowOf((WebView) report.findViewById(R.id.wv)).getLastLoadedUrl().endsWith("portraitweb/network.html"));
		util(report).removeOffline();
		assertFalse(copy.exists());
	}

	/** Loads the server's page into the report frame as the web view would, with the cookies the app gave it. */
	private static String show(WebViewActivity report, String url) throws Exception {
		URLConnection connection = new URL(url).openConnection();
		// The cookies the app set in CookieManager are sent, so the server sees the app's session.
		connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
		// The \A delimiter makes Scanner return the whole response as one token.
		String html = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		// Only the first console.log('...') argument is taken, and it may not contain a single
		// quote.
		Matcher log = Pattern.compile("console\\.log\\('([^']*)'\\)").matcher(html);
		assertTrue(html, log.find());
		shadowOf((WebView) report.findViewById(R.id.wv)).getWebChromeClient().onConsoleMessage(log.group(1), 1, "");
		return html;
	}

	@Test
	public void drillDownGoesBackFavouritesHandDrawingAndClose() throws Exception {
		loginDemo();
		// Daily Sales came with the offline pack: its copy opens first, then the user goes online
		WebViewActivity report = open("salesDaily", "Daily Sales");
		// Daily Sales first opens from its offline copy; after doOnline the bridge gives the
		// server URL, which is shown again.
		show(report, util(report).getPageUrl());
		util(report).doOnline();
		String daily = show(report, util(report).getPageUrl());
		WebView page = (WebView) report.findViewById(R.id.wv);
		// The page reports month=11 as its parameters; the back URL below carries them as
		// paramsInfo=month=11.
		shadowOf(page).getWebChromeClient().onConsoleMessage("invokemethod:onSetParamsInfo_month=11", 1, "");
		Matcher link = Pattern.compile("href=\"([^\"]*)\">Sales by Region<").matcher(daily);
		assertTrue(daily, link.find());
		// The relative href is resolved against the current page URL before it is fetched.
		assertTrue(show(report, new URL(new URL(util(report).getPageUrl()), link.group(1)).toString()).contains("<h1>Sales by Region</h1>"));
		// doBack returns the previous page's server URL with the reported parameters added, and
		// that page is shown again.
		String back = util(report).doBack();
		assertTrue(back.endsWith("vision/openresource.jsp?refresh=true&showtoolbar=false&showPath=false&resid=salesDaily&paramsInfo=month=11"));
		assertTrue(show(report, back).contains("<h1>Daily Sales</h1>"));

		util(report).doAddFavourite();
		assertEquals(app.getString(R.string.ADD_TO_FAVOURITE_SUCCESS), ShadowToast.getTextOfLatestToast());
		// The server data is changed and its sessions dropped, so the app must log in again before
		// the profit report is opened.
		server.data.put("spreadsheet", true);
		server.sessions.clear();
		Connector.getInstance().login();
		WebViewActivity profit = open("profit", "Profit");
		util(profit).doAddFavourite();
		// Favourites are kept on the server's first user, in the order they were added.
		JSONArray favorites = server.data.getJSONArray("users").getJSONObject(0).getJSONArray("favorites");
		assertEquals("[\"salesDaily\",\"profit\"]", favorites.toString());
		// without the connection nothing is added, and no success shows
		Connector.getInstance().setConnected(false);
		// Toasts are reset first, so a count of zero proves no toast at all, not just no success
		// toast.
		ShadowToast.reset();
		util(profit).doAddFavourite();
		assertEquals(0, ShadowToast.shownToastCount());
		// The connection is restored so the drawing and send steps below can proceed.
		Connector.getInstance().setConnected(true);

		util(profit).doDraw();
		await(() -> profit.findViewById(R.id.handWriteView).getVisibility() == View.VISIBLE);
		// Sending hides the drawing view again and starts a chooser for a PNG image.
		util(profit).doSend();
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent send = (Intent) shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", send.getType());
		assertEquals(View.GONE, profit.findViewById(R.id.handWriteView).getVisibility());

		util(profit).doClosePage();
		// The page finishes asynchronously, so the test waits for isFinishing.
		await(() -> profit.isFinishing());
	}
}
