/*
 * Drives the portrait web main view under Robolectric, calling the object the activity registers
 * as "util" on its WebView the way the page's scripts would. The first test walks one session: the
 * catalogue read through the bridge, a report opened in WebViewActivity, and offline downloads
 * that succeed and that fail. It then checks the update prompt, the keep-alive requests reaching
 * the test server, the double back press that exits, and that the keep-alive thread is gone once
 * the activity is destroyed. The second test reads the catalogue online, cuts the network, and
 * checks that the bridge then answers from the cache.
 */
package cn.com.quararix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Process;
import android.webkit.WebView;

import cn.com.quararix.core.Connector;
import cn.com.quararix.core.Utility;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** The portrait web main view and keeping the session alive. */
public class PortraitWebTest extends AppTestBase {
	/**
	 * The bridge is looked up through the shadow of the portraitweb WebView on each call, so it
	 * always belongs to the activity passed in; the cast fails if something else is registered
	 * under "util".
	 */
	private MainViewPortraitWebActivity.JsUtil util(MainViewPortraitWebActivity main) {
		return (MainViewPortraitWebActivity.JsUtil) shadowOf((WebView) main.findViewById(R.id.portraitweb)).getJavascriptInterface("util");
	}

	@Test
	public void thePageBrowsesOpensAndDownloadsReportsAndTheSessionIsKeptAlive() throws Exception {
		loginDemo();
		// setup() takes the activity through create, start and resume; the controller is kept so
		// the activity can be destroyed at the end of the test.
		ActivityController<MainViewPortraitWebActivity> controller = Robolectric.buildActivity(MainViewPortraitWebActivity.class).setup();
		MainViewPortraitWebActivity main = controller.get();
		assertTrue(shadowOf((WebView) main.findViewById(R.id.portraitweb)).getLastLoadedUrl().endsWith("portraitweb/portraitweb.html"));
		// the local page's scripts reach neither other origins nor other files
		assertFalse(((WebView) main.findViewById(R.id.portraitweb)).getSettings().getAllowUniversalAccessFromFileURLs());
		assertFalse(((WebView) main.findViewById(R.id.portraitweb)).getSettings().getAllowFileAccessFromFileURLs());
		MainViewPortraitWebActivity.JsUtil util = util(main);

		// The reply is a JSON object whose "result" array holds the pages; with the empty
		// parameter its first entry is the Sales page.
		JSONArray top = new JSONObject(util.remoteInvokeWithCache("IPadPortalModule", "getSubPages", new String[] { "" })).getJSONArray("result");
		assertEquals("Sales", top.getJSONObject(0).getString("alias"));
		util.openResource("salesDaily", "Daily Sales");
		// openResource starts WebViewActivity with the page id in the "id" extra; the alias
		// argument is not checked here.
		Intent report = nextStarted();
		assertEquals(WebViewActivity.class.getName(), className(report));
		assertEquals("salesDaily", report.getStringExtra("id"));

		// Only the first array carries a page id; the other three are passed empty.
		util.doDownloadPage(new String[] { "budgetPlan" }, new String[0], new String[0], new String[0]);
		// The download finishes off the calling thread, so the test polls for the done toast
		// instead of asserting at once.
		await(() -> app.getString(R.string.OFFLINE_DONE).equals(ShadowToast.getTextOfLatestToast()));
		// The check is a plain substring match, so it depends on the entry being written with "id"
		// before "alias".
		assertTrue(util.getOfflineList().contains("{\"id\":\"budgetPlan\",\"alias\":\"Budget Plan\""));
		// getReportUrl gives the local index.html for a page that has an offline copy, and the
		// server's openresource.jsp address with resid appended for one that has none, as the next
		// line shows.
		assertTrue(util.getReportUrl("budgetPlan").endsWith("offline/budgetPlan/index.html"));
		assertTrue(util.getReportUrl("costs").endsWith("openresource.jsp?refresh=true&iPad=true&showtoolbar=false&showPath=false&resid=costs"));
		// a download that fails on the disk still ends the loading mark
		new File(Utility.getFilesDir(), "offline_budget2026.zip").mkdirs();
		// A directory already sits where the zip for budget2026 would be written, which is what
		// makes this download fail on the disk.
		util.doDownloadPage(new String[] { "budget2026" }, new String[0], new String[0], new String[0]);
		// startsWith is used because the fail text can carry more text after it; WebViewTest shows
		// the alias appended.
		await(() -> ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.DOWNLOAD_FAIL_TEXT)));
		// After the failure, the last URL handed to the WebView is the script call that hides the
		// loading mark.
		assertEquals("javascript:showOrHideLoading(false)", shadowOf((WebView) main.findViewById(R.id.portraitweb)).getLastLoadedUrl());

		// the server offers a newer version of the app
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& app.getString(R.string.VERSION_UPDATE_TEXT).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		// A count above zero shows at least one keep-alive request reached the test server while
		// the view was open.
		await(() -> server.noopCount.get() > 0);

		// The first back press only warns with a toast; the second one finishes the activity and
		// asks for the process to be killed, which ShadowProcess only records.
		main.onBackPressed();
		await(() -> app.getString(R.string.PRESS_AGAIN_EXIT_APP).equals(ShadowToast.getTextOfLatestToast()));
		main.onBackPressed();
		assertTrue(main.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// the keep-alive ends with the view
		controller.destroy();
		// The test holds no reference to the keep-alive thread, so it scans every live thread by
		// class name until none ends in NoopThread.
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith("NoopThread")));
	}

	@Test
	public void withoutConnectionThePageReadsTheCachedCatalog() throws Exception {
		loginDemo();
		MainViewPortraitWebActivity main = start(MainViewPortraitWebActivity.class, null);
		// The online answer is kept as a string so the offline answer can be compared with it
		// exactly.
		String online = util(main).remoteInvokeWithCache("IPadPortalModule", "getSubPages", new String[] { "" });
		// the catalog is cached after the update check
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		settle();

		// A null active network makes the platform report no connection; the next line also sets
		// Connector's own flag, so both say offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Connector.getInstance().setConnected(false);
		main = start(MainViewPortraitWebActivity.class, null);
		assertEquals(app.getString(R.string.CAN_NOT_CONNECT_SERVER_ENTER_OFFLINE_MODE), ShadowToast.getTextOfLatestToast());
		// The cached answer must equal the online one character for character.
		assertEquals(online, util(main).remoteInvokeWithCache("IPadPortalModule", "getSubPages", new String[] { "" }));
		// The plain remoteInvoke also answers while offline, here for the finance level, whose
		// third entry is Budget.
		JSONArray finance = new JSONObject(util(main).remoteInvoke("IPadPortalModule", "getSubPages", new String[] { "finance" })).getJSONArray("result");
		assertEquals("Budget", finance.getJSONObject(2).getString("alias"));
		// Offline, the image download returns an empty JSON array rather than failing.
		assertEquals("[]", util(main).downloadImagesFromServer("[\"1,a.png\"]"));
	}
}
