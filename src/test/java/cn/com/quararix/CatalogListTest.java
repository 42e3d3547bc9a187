/*
 * Drives the portrait catalog list through folders, report launches, offline copies and the back
 * key, then checks rows that are scrolled into view and row views that are reused. row makes the
 * Robolectric ListView shadow build its child views before one is read. Offline choosing works
 * through the menu_offline item: one selection enters choosing and shows the checkboxes, and the
 * next downloads the checked rows. Downloads are checked on disk under offline/<id>/index.html.
 */
package cn.com.quararix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.quararix.core.Connector;
import cn.com.quararix.core.Utility;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** The portrait catalog list. */
public class CatalogListTest extends AppTestBase {
	private static View row(ListView list, int position) {
		// populateItems lays the list out so getChildAt returns a view; the index counts from the
		// first visible row, not from adapter position 0.
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	@Test
	public void foldersOpenPagesGoOfflineAndBackClimbsALevel() throws Exception {
		loginDemo();
		MainViewPortraitActivity main = start(MainViewPortraitActivity.class, null);
		ListView list = (ListView) main.findViewById(R.id.catalog);
		assertEquals(3, list.getAdapter().getCount());

		// Clicking a folder replaces the list with its children and sets the title; inside Sales,
		// index 1 is salesRegion and index 2 opens the profit report.
		shadowOf(list).performItemClick(0);
		assertEquals("Sales", ((TextView) main.findViewById(R.id.catalogtitle)).getText().toString());
		assertEquals("Sales by Region", ((TextView) row(list, 1).findViewById(R.id.nodetitle)).getText().toString());
		shadowOf(list).performItemClick(2);
		Intent report = nextStarted();
		assertEquals("profit", report.getStringExtra("id"));
		assertEquals("Profit", report.getStringExtra("alias"));

		// Before the copy exists the marker is INVISIBLE, which keeps its place in the row; it
		// turns VISIBLE once the download has finished.
		assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.nodeoffline).getVisibility());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_offline));
		((CheckBox) row(list, 1).findViewById(R.id.nodechecked)).setChecked(true);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_offline));
		// The download runs off the main thread, so the test settles before checking the files.
		settle();
		assertTrue(new File(Utility.getFilesDir(), "offline/salesRegion/index.html").exists());
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.nodeoffline).getVisibility());

		// it opens without the server
		Connector.getInstance().setConnected(false);
		// With the connector marked disconnected, the row still opens from its offline copy; the
		// connection is restored afterwards so later steps reach the server.
		shadowOf(list).performItemClick(1);
		assertEquals("salesRegion", nextStarted().getStringExtra("id"));
		Connector.getInstance().setConnected(true);

		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_offline));
		// In choosing mode the delete button removes the report's whole offline folder, not only
		// its index page.
		row(list, 1).findViewById(R.id.nodedel).performClick();
		assertFalse(new File(Utility.getFilesDir(), "offline/salesRegion").exists());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);

		// The first back leaves choosing and the second climbs from the folder to the top level of
		// three entries; a third back asks to exit, and confirming finishes the activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Sales", ((TextView) row(list, 0).findViewById(R.id.nodetitle)).getText().toString());

		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void aScrolledListShowsAndMarksTheRowsOnScreen() throws Exception {
		loginDemo();
		MainViewPortraitActivity main = start(MainViewPortraitActivity.class, null);
		ListView list = (ListView) main.findViewById(R.id.catalog);
		shadowOf(list).performItemClick(0);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_offline));
		// the list has room for one row and is scrolled to the second
		list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, row(list, 0).getHeight()));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		list.setSelection(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, list.getFirstVisiblePosition());
		View shown = list.getChildAt(0);
		((CheckBox) shown.findViewById(R.id.nodechecked)).setChecked(true);
		// the row on screen shows the download under way
		CountDownLatch release = holdBackOfflineCopy("salesRegion");
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_offline));
		// The shown row is child 0 but adapter position 1, and it must show the marker while the
		// download is held.
		await(() -> shown.findViewById(R.id.nodeoffline).getVisibility() == View.VISIBLE);
		release.countDown();
		settle();
		assertTrue(new File(Utility.getFilesDir(), "offline/salesRegion/index.html").exists());

		// a row view handed back for another row shows that row
		OfflineListAdapter adapter = (OfflineListAdapter) list.getAdapter();
		// Reusing the view built for position 0 as the convertView for position 1 must rebind the
		// title to the second row.
		View recycled = adapter.getView(0, null, list);
		assertEquals("Sales by Region", ((TextView) adapter.getView(1, recycled, list).findViewById(R.id.nodetitle)).getText().toString());
	}
}
