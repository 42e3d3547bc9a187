/*
 * Landscape main view, the one getMainViewClass picks for LANDSCAPE, or for SENSOR when the device
 * is not in portrait. onCreate registers it with InteractionHandler, sets the mainview layout and,
 * when connected, queues the caching of tabs and their icons on Utility's queue; each resume
 * reloads tabs and favorites. The search field passes its text to InteractionHandler, and empty
 * text clears the search. The offline field drives the menu: the offline item moves browsing to
 * selecting and selecting to downloading, back leaves selecting, and a task queued behind the
 * downloads returns to browsing.
 */
package cn.com.quararix;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.quararix.core.Config;
import cn.com.quararix.core.Connector;
import cn.com.quararix.core.Constants;
import cn.com.quararix.core.InteractionHandler;
import cn.com.quararix.core.StringUtil;
import cn.com.quararix.core.Utility;
import cn.com.quararix.views.FavoritesView;
import cn.com.quararix.views.TabsView;
import cn.com.quararix.views.ThumbsView;

import com.umeng.analytics.MobclickAgent;

import java.util.concurrent.Callable;

import org.json.JSONArray;

/**
 * Landscape main view: favorites, a search field, the first-level tabs and the thumbnails of the
 * selected tab. offline is OFFLINE_NO for browsing, OFFLINE_SELECTING while choosing pages to keep
 * offline, and OFFLINE_DOWNLOADING while those downloads run.
 */
public class MainViewActivity extends BaseActivity {
	private int offline = Constants.OFFLINE_NO;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Config always gets landscape, but the activity itself is locked to landscape only when
		// the setting is not SENSOR; with SENSOR it follows the device.
		Config.getInstance().setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		if (!"SENSOR".equals(PreferenceManager.getDefaultSharedPreferences(this).getString("screenOrientation", "")))
			this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		super.onCreate(savedInstanceState);
		InteractionHandler.getInstance().setMainViewActivity(this);
		setContentView(R.layout.mainview);
		// Runs on Utility's queue instead of the UI thread; the fetched tabs feed cacheIcons in
		// the same task, so icons are cached after their tabs.
		if (Connector.getInstance().isConnected())
			Utility.queueExecute(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					JSONArray tabs = Connector.getInstance().cacheTabs();
					Config.getInstance().cacheIcons(tabs);
					return true;
				}
			});
		EditText search = (EditText) findViewById(R.id.searchText);
		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				String text = v.getText().toString();
				// Empty text clears the search instead of searching for nothing; returning true
				// consumes every editor action.
				if (StringUtil.isNullOrEmpty(text))
					InteractionHandler.getInstance().clearSearch();
				else
					InteractionHandler.getInstance().showSearch(text);
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		// Set again on every resume, before the login check in super.onResume runs.
		Config.getInstance().setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		super.onResume();
		MobclickAgent.onResume(this);
		((TabsView) findViewById(R.id.tabsView)).loadTabs();
		((FavoritesView) findViewById(R.id.favoritesView)).loadFavorites();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public int getOffline() {
		return offline;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mainview, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Cleared and rebuilt whenever the menu is prepared; while downloading neither menu is
		// inflated, so the menu is left empty.
		menu.clear();
		if (offline == Constants.OFFLINE_NO) {
			getMenuInflater().inflate(R.menu.mainview, menu);
		} else if (offline == Constants.OFFLINE_SELECTING) {
			getMenuInflater().inflate(R.menu.mainview_offline, menu);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		// Back first leaves selecting mode and drops the picks; in the other modes it closes the
		// screen.
		if (offline == Constants.OFFLINE_SELECTING) {
			offline = Constants.OFFLINE_NO;
			((ThumbsView) findViewById(R.id.thumbsView)).clearOffline();
			invalidateOptionsMenu();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The settings item is handled by the base class first.
		if (super.onOptionsItemSelected(item))
			return true;
		if (item.getItemId() == R.id.menu_offline) {
			ThumbsView thumbsView = (ThumbsView) findViewById(R.id.thumbsView);
			// Pressed while selecting, the item starts downloading the picked pages; pressed while
			// browsing, it starts selecting.
			if (offline == Constants.OFFLINE_SELECTING) {
				offline = Constants.OFFLINE_DOWNLOADING;
				thumbsView.downloadOfflines();
				// Queued after the downloads, so browsing returns once they are done.
				Utility.queueExecute(new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						// The callable runs on the queue's thread, so the reset is posted to the
						// UI thread, where the field is read and the menu invalidated.
						Utility.post(new Runnable() {
							@Override
							public void run() {
								offline = Constants.OFFLINE_NO;
								invalidateOptionsMenu();
							}
						});
						return true;
					}
				});
			} else {
				offline = Constants.OFFLINE_SELECTING;
				thumbsView.setOffline();
			}
			// Refreshes the menu at once for the new mode.
			invalidateOptionsMenu();
			return true;
		}
		return false;
	}
}
