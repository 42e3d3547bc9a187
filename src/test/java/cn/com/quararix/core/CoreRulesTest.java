/*
 * Unit checks, under Robolectric and without any screen, of the core classes: InvokeResult's
 * success rule, Config's tab tree, favourites and offline list, and Utility's unzip guard, offline
 * listing and JSON output. Further checks cover the DatabaseHelper result cache, the StringUtil,
 * AIUtility and RMICoder text helpers, and Lanczos scaling. Before each test, external storage is
 * marked as mounted and the Config singleton is pointed at the application.
 */
package cn.com.quararix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The rules of the core classes that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
	private Application app;

	@Before
	public void setUp() {
		// The storage state is set before Config gets the context, so anything read during setup
		// sees mounted storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		Config.getInstance().setCurrentContext(app);
	}

	private static JSONObject node(String id, String alias, JSONObject... children) throws Exception {
		// The name repeats the id, and hasChild is true only when children are given; the
		// "children" key is added only then.
		JSONObject node = new JSONObject().put("id", id).put("name", id).put("alias", alias).put("hasChild", children.length > 0);
		return children.length > 0 ? node.put("children", new JSONArray(Arrays.asList(children))) : node;
	}

	@Test
	public void onlyRetCodeZeroOrNoRetCodeSucceeds() throws Exception {
		assertTrue(new InvokeResult(new JSONObject("{\"retCode\":0,\"result\":\"x\"}")).isSucceed());
		assertEquals("x", new InvokeResult(new JSONObject("{\"retCode\":0,\"result\":\"x\"}")).getResult());
		assertTrue(new InvokeResult(new JSONObject("{}")).isSucceed());
		assertNull(new InvokeResult(new JSONObject("{}")).getResult());
		// The retCode must be the number 0: the string "0" fails, while a missing retCode succeeds
		// with a null result.
		assertFalse(new InvokeResult(new JSONObject("{\"retCode\":\"0\"}")).isSucceed());
		assertFalse(new InvokeResult(new JSONObject("{\"retCode\":1,\"result\":\"x\"}")).isSucceed());
		// A failed result gives null even when the JSON holds a "result" value.
		assertNull(new InvokeResult(new JSONObject("{\"retCode\":1,\"result\":\"x\"}")).getResult());
		assertFalse(new InvokeResult(null).isSucceed());
	}

	@Test
	public void theTabTreeIsLookedUpAndSearchedByPrefix() throws Exception {
		Config config = Config.getInstance();
		// The tree is sales(daily) and finance(budget(b26, plan), audit(ar)), three levels deep
		// under finance.
		config.setTabs(new JSONArray(Arrays.asList(node("sales", "Sales", node("daily", "Daily Sales")),
				node("finance", "Finance", node("budget", "Budget", node("b26", "Budget 2026"), node("plan", "Plan B")), node("audit", "Audit", node("ar", "Audit Report"))))));
		// An empty id gives the two top nodes, a parent id gives its children, and an unknown id
		// gives an empty array, not null.
		assertEquals(2, config.getTabs("").length());
		assertEquals("budget", config.getTabs("finance").getJSONObject(0).getString("id"));
		assertEquals(0, config.getTabs("nowhere").length());
		assertEquals("Audit Report", config.getTabById("ar").getString("alias"));
		assertNull(config.getTabById(null));
		// The siblings of audit are its parent's children, budget and audit, so the node itself is
		// counted.
		assertEquals(2, config.getSiblings("audit").length());
		assertEquals(0, config.getSiblings("nowhere").length());

		// "Bud" matches the aliases Budget and Budget 2026, yet only the leaf b26 is returned, so
		// nodes with children are left out.
		JSONArray found = config.searchTab("Bud");
		assertEquals(1, found.length());
		assertEquals("b26", found.getJSONObject(0).getString("id"));
		assertEquals("plan", config.searchTab("pl").getJSONObject(0).getString("id"));
		// "Audit Report" contains Report but does not start with it, so the match is by prefix.
		assertEquals(0, config.searchTab("Report").length());
	}

	@Test
	public void favoritesReuseRemovedSlotsAndPadToTheDropPosition() throws Exception {
		// Slot 2 with a portrait orientation selects the file config.json.2.portrait checked
		// below.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ServerIndex", "2").commit();
		Config config = Config.getInstance();
		config.setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		config.addFavorite("a", "A");
		config.addFavorite("b", "B");
		// Removing a leaves JSONObject.NULL at index 0 instead of shifting b, and the next add
		// fills that gap: c goes to index 0.
		config.removeFavorite("a");
		assertEquals(JSONObject.NULL, config.getFavorites().get(0));
		config.addFavorite("c", "C");
		assertEquals("c", config.getFavorites().getJSONObject(0).getString("id"));
		// The list holds c and b, so setting index 4 pads indices 2 and 3 with NULL, giving length
		// 5.
		config.setFavorite(4, "d", "D");
		assertEquals(5, config.getFavorites().length());
		assertEquals(JSONObject.NULL, config.getFavorites().get(3));
		// each server slot and the portrait views keep their own file
		assertTrue(new File(app.getFilesDir(), "config.json.2.portrait").exists());
		config.setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		// Landscape uses a separate file, which has no favourites yet.
		assertEquals(0, config.getFavorites().length());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ServerIndex", "1").commit();
		// Switching back to slot 1 and reapplying the orientation leaves the Config singleton on
		// slot 1's landscape file.
		config.setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	}

	@Test
	public void theOfflineListAddsReplacesAndRemoves() throws Exception {
		Config config = Config.getInstance();
		// Clearing first means entries from earlier runs cannot affect the result.
		config.removeAllOffline();
		config.addOffline(new JSONObject().put("id", "p1").put("alias", "One"));
		// An entry with the same id replaces the earlier one instead of adding a duplicate.
		config.addOffline(new JSONObject().put("id", "p1").put("alias", "One again"));
		config.addOffline(new JSONObject().put("id", "p2").put("alias", "Two"));
		assertEquals("One again", config.getOffline("p1").getString("alias"));
		config.removeOffline("p1");
		assertNull(config.getOffline("p1"));
		String saved = Utility.getFileContent(Utility.getFilesDir(), "offline/offlinepagelist.json");
		// The list file is rewritten on each change, so after the removal it holds only p2.
		assertEquals("[{\"id\":\"p2\",\"alias\":\"Two\"}]", saved);
	}

	@Test
	public void zipEntriesOutsideTheTargetAreRefusedAndOfflinePagesListed() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("../escaped.txt"));
		zip.write(1);
		zip.close();
		File target = new File(Utility.getFilesDir(), "unpacked");
		try {
			// The entry ../escaped.txt would resolve outside the target folder; unzip must throw
			// IOException and write nothing in the parent. The AssertionError is not an
			// IOException, so it escapes the catch and fails the test.
			Utility.unzip(new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray())), target);
			throw new AssertionError("entry outside the folder was written");
		} catch (IOException expected) {
			assertFalse(new File(Utility.getFilesDir(), "escaped.txt").exists());
		}

		new File(Utility.getFilesDir(), "offline/page1").mkdirs();
		new File(Utility.getFilesDir(), "offline/spreadsheetGlobal").mkdirs();
		// The spreadsheetGlobal folder is left out of the offline list; page1 is listed.
		assertEquals("[page1]", Arrays.toString(Utility.getOfflineList()));
		assertEquals("[\"a\",\"b\"]", Utility.obj2JsonStr(new String[] { "a", "b" }));
		assertEquals("[\"a\"]", Utility.obj2JsonStr(Arrays.asList("a")));
		// Arrays and lists become JSON arrays, and a single number is wrapped in one.
		assertEquals("[7]", Utility.obj2JsonStr(7));
	}

	@Test
	public void theCacheKeepsOneResultPerServiceMethodAndParams() {
		DatabaseHelper db = DatabaseHelper.getInstance(app);
		db.updateRMIResult("S", "m", "[1]", "first");
		// The cache key is service, method and parameters: the second write for [1] replaces the
		// first, while [2] keeps its own row.
		db.updateRMIResult("S", "m", "[1]", "second");
		db.updateRMIResult("S", "m", "[2]", "other");
		assertEquals("second", db.getRMIResult("S", "m", "[1]"));
		assertEquals("other", db.getRMIResult("S", "m", "[2]"));
		assertNull(db.getRMIResult("S", "x", "[1]"));
		db.cleanAll();
		assertNull(db.getRMIResult("S", "m", "[1]"));
	}

	@Test
	public void textRules() throws Exception {
		// Whitespace alone counts as empty.
		assertTrue(StringUtil.isNullOrEmpty(" \t"));
		assertTrue(StringUtil.isNullOrEmpty(null));
		assertFalse(StringUtil.isNullOrEmpty("a"));
		assertEquals("a,b", StringUtil.join(new String[] { "a", "b" }, ","));
		assertEquals("", StringUtil.join(new String[0], ","));

		AIUtility ai = AIUtility.getInstance();
		// The text is split at full-width question marks: the first piece stays the question and
		// each later piece gets its number and a full-width comma. In Q？？B the empty piece is
		// skipped but still counted, so B is numbered 2. Text with no mark comes back unchanged.
		assertEquals("Which？\n1，A\n2，B\n", ai.seperateOptions("Which？A？B"));
		assertEquals("Q？\n2，B\n", ai.seperateOptions("Q？？B"));
		assertEquals("plain", ai.seperateOptions("plain"));

		String encoded = RMICoder.encodeRequest("UserService", "login", "[\"a\"]");
		// The encoded request does not contain the service name as plain text; a plain JSON
		// response decodes to itself.
		assertFalse(encoded.contains("UserService"));
		assertEquals("{\"retCode\":0}", RMICoder.decodeResponse("{\"retCode\":0}"));
	}

	@Test
	public void lanczosScalesAndKeepsASolidColour() {
		Bitmap red = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		// A factor of 0.5 turns 100 by 50 into 50 by 25, and a pixel near the centre of a solid
		// red image must stay exactly red.
		Bitmap small = Lanczos.resizeImage(red, 0.5);
		assertEquals(50, small.getWidth());
		assertEquals(25, small.getHeight());
		assertEquals(Color.RED, small.getPixel(25, 12));
	}
}
