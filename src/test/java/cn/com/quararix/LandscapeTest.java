/*
 * Covers the landscape main screen and the third-layer screen: tabs, the thumbnail grid, dropping
 * thumbnails on the favourites strip, search, choosing pages for offline and opening a folder in a
 * third layer. thumbs walks the thumbnail view's first child, whose children are lines of
 * ThumbViews, and collects them in line order. id reads the catalog node each thumbnail carries as
 * its tag. tab reads the text view at an index inside the tab strip's first child, so tests can
 * check tab labels and click them.
 */
package cn.com.quararix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.quararix.core.Config;
import cn.com.quararix.core.InteractionHandler;
import cn.com.quararix.core.Utility;
import cn.com.quararix.views.FavoritesView;
import cn.com.quararix.views.ThumbView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The landscape thumbnail view and the third layer. */
public class LandscapeTest extends AppTestBase {
	/** The thumbnails of a thumbnail view, in order. */
	private static List<ThumbView> thumbs(View view) {
		List<ThumbView> thumbs = new ArrayList<ThumbView>();
		// The thumbnail view holds one container whose children are the lines.
		ViewGroup container = (ViewGroup) ((ViewGroup) view).getChildAt(0);
		for (int i = 0; i < container.getChildCount(); i++) {
			ViewGroup line = (ViewGroup) container.getChildAt(i);
			for (int j = 0; j < line.getChildCount(); j++) {
				// Children of a line other than ThumbViews are skipped, so list indexes count
				// thumbnails only.
				if (line.getChildAt(j) instanceof ThumbView) {
					thumbs.add((ThumbView) line.getChildAt(j));
				}
			}
		}
		return thumbs;
	}

	private static String id(ThumbView thumb) throws Exception {
		// The tag is the catalog node, so its id matches the id extra that opened screens receive.
		return ((JSONObject) thumb.getTag()).getString("id");
	}

	private static TextView tab(MainViewActivity main, int index) {
		return (TextView) ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabsView)).getChildAt(0)).getChildAt(index);
	}

	@Test
	public void tabsThumbnailsFavoritesSearchAndOffline() throws Exception {
		loginDemo();
		MainViewActivity main = start(MainViewActivity.class, null);
		settle();
		// The third tab is KPI Board, and the first tab's first thumbnail is salesDaily.
		assertEquals("KPI Board", tab(main, 2).getText().toString());
		View thumbsView = main.findViewById(R.id.thumbsView);
		assertEquals("salesDaily", id(thumbs(thumbsView).get(0)));
		// the icons of the catalog were cached
		assertTrue(new File(app.getFilesDir(), "icons/finance.png").exists());

		thumbs(thumbsView).get(1).getImageView().performClick();
		assertEquals("salesRegion", nextStarted().getStringExtra("id"));

		FavoritesView favorites = (FavoritesView) main.findViewById(R.id.favoritesView);
		// An x just past a fifth of the strip's width puts the thumbnail in slot 1, and slot 0
		// stays JSONObject.NULL.
		assertTrue(favorites.thumbDrop(favorites.getWidth() / 5 + 10, 10, thumbs(thumbsView).get(2).getImageView()));
		// a drop right of the strip sets nothing
		int[] at = new int[2];
		favorites.getLocationInWindow(at);
		// The strip's window position is added so the x lands beyond its right edge, where a drop
		// is refused.
		assertFalse(favorites.thumbDrop(at[0] + favorites.getWidth() + 10, 10, thumbs(thumbsView).get(2).getImageView()));
		assertEquals("profit", Config.getInstance().getFavorites().getJSONObject(1).getString("id"));
		assertEquals(JSONObject.NULL, Config.getInstance().getFavorites().get(0));
		ImageView favorite = (ImageView) ((RelativeLayout) favorites.getChildAt(1)).getChildAt(0);
		// A long press shows the slot's second child, a delete control; clicking it sets slot 1
		// back to NULL.
		favorite.performLongClick();
		((RelativeLayout) favorites.getChildAt(1)).getChildAt(1).performClick();
		assertEquals(JSONObject.NULL, Config.getInstance().getFavorites().get(1));

		EditText search = (EditText) main.findViewById(R.id.searchText);
		search.setText("Budget");
		// Search replaces the grid with its matches and the first tab label with the count; an
		// empty search brings the first tab back.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(2, thumbs(thumbsView).size());
		assertEquals("budget2026", id(thumbs(thumbsView).get(0)));
		assertEquals("Found 2 items", tab(main, 0).getText().toString());
		search.setText("");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("Sales", tab(main, 0).getText().toString());

		// In choosing mode a click marks the thumbnail instead of opening its page; the second
		// selection starts the download.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_offline));
		thumbs(thumbsView).get(1).getImageView().performClick();
		// a slow network: the server answers once the thumbnail shows the download under way
		CountDownLatch shown = holdBackOfflineCopy("salesRegion");
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_offline));
		// getOffline reads 2 while the download is under way and 0 once it has finished.
		assertEquals(2, main.getOffline());
		// The thumbnail's layout gains a third child while the copy is held back; the test
		// releases the server only after seeing it.
		await(() -> ((RelativeLayout) thumbs(thumbsView).get(1).getChildAt(0)).getChildCount() == 3);
		shown.countDown();
		settle();
		assertTrue(new File(Utility.getFilesDir(), "offline/salesRegion/index.html").exists());
		assertEquals(0, main.getOffline());
		// the page taken offline shows its check mark, and the thumbnails open their pages again
		assertEquals(2, ((RelativeLayout) thumbs(thumbsView).get(1).getChildAt(0)).getChildCount());
		thumbs(thumbsView).get(2).getImageView().performClick();
		assertEquals("profit", nextStarted().getStringExtra("id"));

		tab(main, 1).performClick();
		// the chosen tab stays marked when tapped again
		tab(main, 1).performClick();
		// The chosen tab is marked by the bold typeface.
		assertEquals(main.getMSYHBoldFontTypeface(), tab(main, 1).getTypeface());
		// In the second tab the third thumbnail is the budget folder, which opens
		// ThirdLayerActivity instead of a report.
		thumbs(thumbsView).get(2).getImageView().performClick();
		Intent third = nextStarted();
		assertEquals(ThirdLayerActivity.class.getName(), className(third));
		assertEquals("budget", third.getStringExtra("id"));
		InteractionHandler.getInstance().exitThirdLayer();
	}

	@Test
	public void theThirdLayerShowsSiblingFoldersAsTabsAndTheirPages() throws Exception {
		loginDemo();
		start(MainViewActivity.class, null);
		settle();
		ThirdLayerActivity third = start(ThirdLayerActivity.class, new Intent(app, ThirdLayerActivity.class).putExtra("id", "budget"));
		ViewGroup tabs = (ViewGroup) ((ViewGroup) third.findViewById(R.id.tabScrollView)).getChildAt(0);
		// budget's tabs are its sibling folders, two here; the first tab's second page is
		// budgetPlan, and the second tab's first is auditReport.
		assertEquals(2, tabs.getChildCount());
		View thumbsView = third.findViewById(R.id.thirdThumbsView);
		assertEquals("budgetPlan", id(thumbs(thumbsView).get(1)));

		tabs.getChildAt(1).performClick();
		assertEquals("auditReport", id(thumbs(thumbsView).get(0)));
		// Same choosing cycle as the main view: enter, mark auditReport, then download.
		third.onOptionsItemSelected(new RoboMenuItem(R.id.menu_offline));
		thumbs(thumbsView).get(0).getImageView().performClick();
		third.onOptionsItemSelected(new RoboMenuItem(R.id.menu_offline));
		settle();
		assertTrue(new File(Utility.getFilesDir(), "offline/auditReport/index.html").exists());

		// back leaves choosing, and a tap opens the page again
		third.onOptionsItemSelected(new RoboMenuItem(R.id.menu_offline));
		// Back while choosing only leaves choosing mode; a second back finishes the screen.
		third.onBackPressed();
		thumbs(thumbsView).get(0).getImageView().performClick();
		assertEquals("auditReport", nextStarted().getStringExtra("id"));
		third.onBackPressed();
		assertTrue(third.isFinishing());

		// with the server gone no thumbnails load, and choosing pages for offline finds none
		server.stop();
		ThirdLayerActivity unloaded = start(ThirdLayerActivity.class, new Intent(app, ThirdLayerActivity.class).putExtra("id", "budget"));
		// With no thumbnails loaded both selections have nothing to choose, and back still closes
		// the screen.
		unloaded.onOptionsItemSelected(new RoboMenuItem(R.id.menu_offline));
		unloaded.onOptionsItemSelected(new RoboMenuItem(R.id.menu_offline));
		unloaded.onBackPressed();
	}
}
