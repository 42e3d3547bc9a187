/*
 * Exercises Connector against the local server. With the network down, login falls back to the
 * credentials kept from the last online login. Wrong offline passwords count up to
 * maxLoginFailCount, after which the offline pages, cached RMI results and offline records are
 * wiped. After login the user's offline pack is taken only when its creation time is newer than
 * the stored version. The remaining tests cover encoded calls, a silent login again when the
 * server dropped the session, and the count in prevLogin.log growing on an online wrong password.
 */
package cn.com.quararix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import cn.com.quararix.core.Config;
import cn.com.quararix.core.Connector;
import cn.com.quararix.core.DatabaseHelper;
import cn.com.quararix.core.InvokeResult;
import cn.com.quararix.core.LoginResult;
import cn.com.quararix.core.Utility;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Offline login, the offline package after login and encoded calls, with the connector's rules:
 * the fail counter and the session retry.
 */
public class ConnectorTest extends AppTestBase {
	private void networkDown() {
		// Clearing the active network info makes the connector see no network, so login takes the
		// offline path.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void withoutNetworkTheCachedPasswordLogsInAndTooManyWrongOnesWipeTheOfflineData() throws Exception {
		LoginViewActivity screen = loginDemo();
		networkDown();
		Connector connector = Connector.getInstance();
		// The cached credentials come from loginDemo's online login; one wrong try between two
		// correct ones does not block the correct one.
		assertEquals(LoginResult.OFFLINE, connector.login("demo", "demo123"));
		assertEquals(LoginResult.FAIL, connector.login("demo", "wrong"));
		assertEquals(LoginResult.OFFLINE, connector.login("demo", "demo123"));

		File page = new File(Utility.getFilesDir(), "offline/profit/index.html");
		assertTrue(page.exists());
		// A cached RMI result is planted so the wipe can be seen removing it.
		DatabaseHelper.getInstance(screen).updateRMIResult("IPadPortalModule", "getSubPages", "[\"\"]", "{}");
		// Each of maxLoginFailCount wrong tries fails; the extra try after them shows the
		// too-many-tries toast and starts the wipe.
		for (int i = 0; i < Connector.maxLoginFailCount; i++) {
			assertEquals(LoginResult.FAIL, connector.login("demo", "wrong"));
		}
		assertEquals(LoginResult.FAIL, connector.login("demo", "wrong"));
		assertEquals(app.getString(R.string.INPUT_PWD_MANAY_TIMES), ShadowToast.getTextOfLatestToast());
		// The pages vanish asynchronously, so the test waits on the file.
		await(() -> !page.exists());
		assertEquals(null, DatabaseHelper.getInstance(screen).getRMIResult("IPadPortalModule", "getSubPages", "[\"\"]"));
		assertEquals(null, Config.getInstance().getOffline("profit"));
	}

	@Test
	public void afterLoginTheUsersOfflinePackIsTakenWhenNewer() throws Exception {
		loginDemo();
		assertTrue(new File(Utility.getFilesDir(), "offline/salesDaily/index.html").exists());
		// the shared spreadsheet resources reach every spreadsheet report of the pack
		assertTrue(new File(Utility.getFilesDir(), "offline/salesDaily/spreadsheet/global.css").exists());
		// profit gets the same shared spreadsheet files as salesDaily.
		assertTrue(new File(Utility.getFilesDir(), "offline/profit/spreadsheet/global.js").exists());
		assertEquals("Daily Sales", Config.getInstance().getOffline("salesDaily").getString("alias"));

		// The same pack time means no download, so the deleted page stays missing: a pack is taken
		// only when it is newer than the stored version.
		new File(Utility.getFilesDir(), "offline/profit/index.html").delete();
		Connector.getInstance().downloadOfflinePagesByUser(false);
		assertFalse(new File(Utility.getFilesDir(), "offline/profit/index.html").exists());

		// A later creation time makes the pack newer, so it is downloaded again and the page comes
		// back.
		server.data.getJSONObject("offlinePack").put("creattime", "2026-12-11 09:00:00");
		Connector.getInstance().downloadOfflinePagesByUser(false);
		assertTrue(new File(Utility.getFilesDir(), "offline/profit/index.html").exists());

		// a newer pack without reports, and so without their list, is taken too
		server.data.getJSONObject("nodes").getJSONObject("salesDaily").remove("inPack");
		server.data.getJSONObject("nodes").getJSONObject("profit").remove("inPack");
		server.data.getJSONObject("offlinePack").put("creattime", "2026-12-12 09:00:00");
		Connector.getInstance().downloadOfflinePagesByUser(false);
		// version.txt under offline holds the creation time of the last pack taken, even when the
		// pack held no reports.
		assertEquals("2026-12-12 09:00:00", Utility.getFileContent(new File(Utility.getFilesDir(), "offline"), "version.txt"));
	}

	@Test
	public void encodedCallsWorkAsPlainOnes() throws Exception {
		// With encoding on, the catalog must decode to the same tree as the plain form.
		server.data.put("encode", true);
		loginDemo();
		JSONArray top = Connector.getInstance().cacheTabs();
		assertEquals("Sales", top.getJSONObject(0).getString("alias"));
		assertEquals("Daily Sales", top.getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("alias"));
	}

	@Test
	public void aDroppedSessionIsLoggedInAgainAndTheCallRetried() throws Exception {
		loginDemo();
		// Clearing the sessions makes the call meet a dropped session; the connector logs in again
		// and repeats it, so the result still succeeds.
		server.sessions.clear();
		InvokeResult result = Connector.getInstance().remoteInvoke("CatalogService", "getCatalogElementById", new Object[] { "profit" });
		assertTrue(result.isSucceed());
		assertEquals("Profit", ((JSONObject) result.getResult()).getString("alias"));
		// params already in JSON are sent again as they are
		server.sessions.clear();
		result = Connector.getInstance().remoteInvoke("CatalogService", "getCatalogElementById", "[\"profit\"]");
		assertEquals("Profit", ((JSONObject) result.getResult()).getString("alias"));
	}

	@Test
	public void aWrongOnlinePasswordCountsTowardsTheLimit() throws Exception {
		loginDemo();
		File record = new File(Utility.getFilesDir(), "prevLogin.log");
		FileWriter writer = new FileWriter(record);
		// The fail count is the first line, ended by CRLF, followed by a hash.
		writer.write("3\r\nhash");
		writer.close();
		server.sessions.clear();
		// An online password rejection raises the stored count from 3 to 4.
		assertEquals(LoginResult.FAIL_USER_PASSWORD_ERROR, Connector.getInstance().login("demo", "wrong"));
		assertTrue(new String(java.nio.file.Files.readAllBytes(record.toPath())).startsWith("4\r\n"));
	}
}
