/*
 * Relays UI events between the main activity, the third-layer activity and the tab, favorites and
 * thumbnail views through one eagerly built shared instance. Activities and views register through
 * the setters, and the event methods use those fields without null checks, so the registration
 * must happen first. openPortal chooses between opening a child list in ThirdLayerActivity and
 * opening a page in WebViewActivity. Before a page opens, it keeps a snapshot bitmap of the
 * current screen, which popMainViewBitmap hands out once. isShowingThirdLayer tracks whether a
 * third layer is open and is set by openPortal and cleared by exitThirdLayer.
 */
package cn.com.quararix.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.quararix.MainViewActivity;
import cn.com.quararix.R;
import cn.com.quararix.ThirdLayerActivity;
import cn.com.quararix.WebViewActivity;
import cn.com.quararix.views.FavoritesView;
import cn.com.quararix.views.TabsView;
import cn.com.quararix.views.ThumbsView;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class InteractionHandler {
	
	private static InteractionHandler instance = new InteractionHandler();
	
	private MainViewActivity mainViewActivity;
	private TabsView tabsView;
	private FavoritesView favoriteView;
	private ThirdLayerActivity thirdLayerActivity;
	private ThumbsView thumbsView;
	/**
	 * Snapshot of mainViewRoot taken just before a web page starts; held only until
	 * popMainViewBitmap is called.
	 */
	private Bitmap mainViewBitmap;
	
	/**
	 * True from the launch of ThirdLayerActivity until exitThirdLayer; while it is true, no second
	 * third layer opens and pages launch from thirdLayerActivity.
	 */
	private boolean isShowingThirdLayer = false;
	
	private InteractionHandler() {
	}
	
	public static InteractionHandler getInstance() {
		return instance;
	}
	
	/**
	 * The finally block clears the field after its value is read, so a second call returns null
	 * until openPortal stores a new snapshot.
	 */
	public Bitmap popMainViewBitmap() {
		try {
			return mainViewBitmap;
		} finally {
			mainViewBitmap = null;
		}
	}
	
	public void setMainViewActivity(MainViewActivity mainViewActivity) {
		this.mainViewActivity = mainViewActivity;
	}
	
	public MainViewActivity getMainViewActivity() {
		return mainViewActivity;
	}
	
	public void setThirdLayerActivity(ThirdLayerActivity thirdLayerActivity) {
		this.thirdLayerActivity = thirdLayerActivity;
	}

	public void setFavoritesView(FavoritesView favoriteView){
		this.favoriteView = favoriteView;
	}
	
	public void setTabsView(TabsView tabsView) {
		this.tabsView = tabsView;
	}
	
	public void setThumbsView(ThumbsView thumbsView) {
		this.thumbsView = thumbsView;
	}
	
	public void tabSelected(String id, String alias){
		// Only the id is passed on to load that tab's thumbnails.
		thumbsView.loadThumbs(id);
	}
	
	/**
	 * Decides, from the showThirdLayer preference and the element's hasChild flag, whether to open
	 * a child list or a page. For example, online with the preference on, a folder with children
	 * and no third layer showing opens ThirdLayerActivity; anything else goes to the page branch.
	 */
	public void openPortal(String id, String alias) {
		// While downloads run, portal opens are ignored entirely.
		if(mainViewActivity.getOffline() == Constants.OFFLINE_DOWNLOADING) {
			return;
		}
		boolean hasChildren = false;
		// The preference counts as true when it has never been set.
		boolean showThirdLayer =  PreferenceManager.getDefaultSharedPreferences(Config.getInstance().getCurrentContext()).getBoolean("showThirdLayer", true);
		if(showThirdLayer) {
			// Offline, hasChild comes from the tab data held by Config; online, it comes from a
			// CatalogService call. Any IOException or JSONException leaves hasChildren false, so
			// the page branch runs.
			boolean isConnect = Connector.getInstance().isConnected();
			try {
				if(!isConnect) {
					hasChildren = Config.getInstance().getTabById(id).getBoolean("hasChild");
				} else {
					try {
						InvokeResult invokeResult = Connector.getInstance().remoteInvoke("CatalogService", "getCatalogElementById", new Object[] {id});
						if (invokeResult != null && invokeResult.isSucceed()) {
							// Assumes the successful result is a JSON object.
							JSONObject jsonFolder = (JSONObject) invokeResult.getResult();
							if (jsonFolder != null) {
								hasChildren = jsonFolder.getBoolean("hasChild");
							}	
						}
					} catch (IOException e) {
						
					}
				}		
			} catch (JSONException e) {
				
			}
		} 
		if (hasChildren && showThirdLayer && !isShowingThirdLayer) {
			Intent intent = new Intent(mainViewActivity, ThirdLayerActivity.class);
			intent.putExtra("id", id);
			mainViewActivity.startActivity(intent);
			mainViewActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			// Set only after the activity starts, so a folder opened from inside the third layer
			// goes to the page branch instead.
			isShowingThirdLayer = true;
		} else {
			// Offline, a page opens only if a copy exists under offline/<id> in Utility.getFilesDir().
			if (!Connector.getInstance().isConnected() && !new File(Utility.getFilesDir(), "offline/" + id).exists()) {
				// Connection status is read again here and may differ from the value read above.
				Context context = Config.getInstance().getCurrentContext();
				String errorMsg = context.getString(R.string.MUST_CONNECT_SERVER_CAN_OPEN_THIS_PAGE);
				Toast.makeText(mainViewActivity, errorMsg, Toast.LENGTH_SHORT).show();
				return;
			}
			// The page is launched from whichever activity is in front, and that activity's root
			// view is captured before startActivity so WebViewActivity can pop the snapshot.
			if (isShowingThirdLayer) {
				Intent intent = new Intent(thirdLayerActivity, WebViewActivity.class);
				intent.putExtra("id", id);
				intent.putExtra("alias", alias);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				LinearLayout mainViewRoot = (LinearLayout)thirdLayerActivity.findViewById(R.id.mainViewRoot);
				mainViewBitmap = Config.getInstance().loadBitmapFromView(mainViewRoot);
				thirdLayerActivity.startActivity(intent);
			} else {
				Intent intent = new Intent(mainViewActivity, WebViewActivity.class);
				intent.putExtra("id", id);
				intent.putExtra("alias", alias);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				LinearLayout mainViewRoot = (LinearLayout)mainViewActivity.findViewById(R.id.mainViewRoot);
				mainViewBitmap = Config.getInstance().loadBitmapFromView(mainViewRoot);
				mainViewActivity.startActivity(intent);
			}
		}
	}
	
	/**
	 * Must be called when the third layer closes; otherwise later portals keep launching from the
	 * old thirdLayerActivity and never open a new third layer.
	 */
	public void exitThirdLayer() {
		isShowingThirdLayer = false;
	}
	
	public  void addFavorite(String id, String alias){
		// Saves through Config first, so the reload that follows shows the new favorite.
		Config.getInstance().addFavorite(id, alias);
		favoriteView.loadFavorites();
		Context context = Config.getInstance().getCurrentContext();
		String msg = context.getString(R.string.ADD_TO_FAVOURITE_SUCCESS);
		Toast.makeText(Config.getInstance().getCurrentContext(), msg,Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Unlike adding, removal shows no toast.
	 */
	public void removeFavorite(String id) {
		Config.getInstance().removeFavorite(id);
		favoriteView.loadFavorites();
	}
	
	/**
	 * Stores a favorite at the given index and then reloads the favorites view.
	 */
	public void setFavorite(int index, String id,String alias){
		Config.getInstance().setFavorite(index,id, alias);
		favoriteView.loadFavorites();
		Context context = Config.getInstance().getCurrentContext();
		String msg = context.getString(R.string.ADD_TO_FAVOURITE_SUCCESS);
		Toast.makeText(Config.getInstance().getCurrentContext(), msg, Toast.LENGTH_SHORT).show();
	}

	public void refreshThumb(String id) {
		// Both views are refreshed, since the same thumbnail can appear in each.
		favoriteView.refreshThumb(id);
		thumbsView.refreshThumb(id);
	}
	
	/**
	 * Drag handling goes only to the favorites view, which supplies the returned answer.
	 */
	public boolean thumbDragOver(int x, int y, View dragView) {
		return favoriteView.thumbDragOver(x, y, dragView);
	}
	
	public boolean thumbDrop(int x, int y, View dragView) {
		return favoriteView.thumbDrop(x, y, dragView);
	}
	
	public void showSearch(String params) {
		// The number of matches returned by the thumbnail view is what the tab view displays.
		int count = thumbsView.loadSearchThumbs(params);
		tabsView.showSearchResult(count);
	}
	
	public void clearSearch() {
		// Only the tabs are reloaded here; thumbnails change when a tab is next selected.
		tabsView.loadTabs();
	}
}
