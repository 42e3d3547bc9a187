package cn.com.quararix;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import cn.com.quararix.core.Constants;
import cn.com.quararix.core.InteractionHandler;
import cn.com.quararix.views.ImageTabScrollView;
import cn.com.quararix.views.VerticalThumbsView;

public class ThirdLayerActivity extends BaseActivity {
	/**
	 * Offline state: browsing, selecting items for offline use, or the download has started.
	 */
	private int offline = Constants.OFFLINE_NO;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this activity with the handler before views load; onBackPressed unregisters it
		// via exitThirdLayer.
		InteractionHandler.getInstance().setThirdLayerActivity(this);
		this.setContentView(R.layout.thirdlayerview);
		String id = (String) getIntent().getExtras().get("id");
		loadThumbs(id);

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Defaults to true, matching the default used in the settings screen.
		boolean showSecLayerInThrLayer = sp.getBoolean("showSecLayerInThrLayer", true);
		if (showSecLayerInThrLayer) {
			ImageTabScrollView tabScroll = (ImageTabScrollView) this
					.findViewById(R.id.tabScrollView);
			tabScroll.loadTabs(id);
		} else {
			android.view.View tbview = this.findViewById(R.id.tabScrollViewLayout);
			tbview.setVisibility(android.view.View.GONE);
		}
	}

	public void loadThumbs(String id) {
		VerticalThumbsView thirdThumbsView = (VerticalThumbsView) this
				.findViewById(R.id.thirdThumbsView);
		thirdThumbsView.loadThumbs(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mainview, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilt on each prepare. While downloading no menu is inflated, so the menu is empty.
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
		// In selection mode, back cancels the selection instead of leaving the activity.
		if (offline == Constants.OFFLINE_SELECTING) {
			offline = Constants.OFFLINE_NO;
			VerticalThumbsView thumbsView = (VerticalThumbsView) findViewById(R.id.thirdThumbsView);
			thumbsView.clearOffline();
			invalidateOptionsMenu();
		} else {
			InteractionHandler.getInstance().exitThirdLayer();
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item))
			return true;
		switch (item.getItemId()) {
		case (R.id.menu_offline): {
			// A second tap while selecting starts the download. The first tap enters selection
			// mode; tapping again while downloading returns to selection.
			if (offline == Constants.OFFLINE_SELECTING) {
				offline = Constants.OFFLINE_DOWNLOADING;
				VerticalThumbsView thumbsView = (VerticalThumbsView) findViewById(R.id.thirdThumbsView);
				thumbsView.downloadOfflines();
			} else {
				offline = Constants.OFFLINE_SELECTING;
				VerticalThumbsView thumbsView = (VerticalThumbsView) findViewById(R.id.thirdThumbsView);
				thumbsView.setOffline();
			}
			invalidateOptionsMenu();
			return true;
		}
		default:
			break;
		}
		return false;
	}
}
