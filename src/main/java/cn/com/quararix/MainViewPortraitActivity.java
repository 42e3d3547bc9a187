/*
 * Browses a folder catalog fetched from Connector, or from Config's cached tabs when not
 * connected, and lets the user pick pages to download for offline reading. listCatalog fills
 * dataList with one map per child and binds it through OfflineListAdapter. Entering a subfolder
 * pushes the current level onto dataStackList, so the back key can restore it without a server
 * call. The options menu moves offline from OFFLINE_NO to OFFLINE_SELECTING, which shows the
 * checkbox adapter, and then to OFFLINE_DOWNLOADING, which queues one download task per checked
 * row plus a last task that reloads the folder and resets the mode. Key, menu and orientation
 * handling all read offline to decide what is allowed.
 */
package cn.com.quararix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.quararix.core.Config;
import cn.com.quararix.core.Connector;
import cn.com.quararix.core.Constants;
import cn.com.quararix.core.InvokeResult;
import cn.com.quararix.core.Utility;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Catalog browser with a back stack of folder levels. offline is OFFLINE_NO for normal browsing,
 * OFFLINE_SELECTING while choosing pages to keep offline, and OFFLINE_DOWNLOADING while those
 * downloads run.
 */
public class MainViewPortraitActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	ListView catalogList = null;
	/**
	 * Starts empty, and onResume reloads whatever folder this holds.
	 */
	private String lastFolderId = "";// 当前目录id
	/**
	 * The adapters hold this same list object, so flags written into its maps (checked, offline)
	 * are seen on both sides.
	 */
	ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Saved row lists of the enclosing levels, innermost last. The first row of each level carries
	 * parentid and parenttitle, which are used when that level is restored.
	 */
	ArrayList<ArrayList<HashMap<String, Object>>> dataStackList = new ArrayList<ArrayList<HashMap<String, Object>>>();
	private int offline = Constants.OFFLINE_NO;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Config.getInstance().setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		// When connected, the tab tree is cached on the shared queue, so creation does not wait
		// for it.
		if (Connector.getInstance().isConnected())
			Utility.queueExecute(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					Connector.getInstance().cacheTabs();
					return true;
				}
			});
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String screenSetting = prefs.getString("screenOrientation", Config.getInstance().getDefaultOrientation());
		// Any setting other than "SENSOR" locks this screen to sensor portrait.
		if (!screenSetting.equals("SENSOR"))
			this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		// requestedOrientation is assigned before super.onCreate so that it is already set when
		// the superclass runs.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainviewportrait);
		catalogList = (ListView) findViewById(R.id.catalog);
		catalogList.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		Config.getInstance().setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		super.onResume();
		MobclickAgent.onResume(this);

		// 发送clientType给服务器
		if (Connector.getInstance().isConnected())
			try {
				// The client type is sent on every resume. Errors are ignored so that the catalog
				// below still loads.
				Connector.getInstance().remoteInvoke("IPadPortalModule", "setClientType", new Object[] { "iphone" });
			} catch (IOException e) {
			} catch (JSONException e) {
			}
		else if (!Config.getInstance().isDemo()){
			Config.getInstance().setCurrentContext(MainViewPortraitActivity.this);
			Toast.makeText(MainViewPortraitActivity.this, Config.getInstance().getCurrentContext().getString(R.string.CAN_NOT_CONNECT_SERVER_TEXT), Toast.LENGTH_LONG).show();
		}
		// Reloads in place rather than as a subfolder, so the stack is left as it is and the
		// offline flags pick up pages stored or deleted since the last load.
		listCatalog(lastFolderId, false);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/** 绑定目录数据 */
	private void listCatalog(String rootFolderId, boolean isSubFolder) {
		JSONArray tabs;
		try {
			tabs = Connector.getInstance().isConnected() ? Connector
					.getInstance().getSubPages(rootFolderId, false) : null;
		} catch (IOException e) {
			Log.e("Quararix", "" + e.getMessage());
			showAlert(Config.getInstance().getCurrentContext().getString(R.string.CONNECT_SERVER_FAIL_TEXT), e.getMessage());
			return;
		}

		catch (JSONException e) {
			Log.e("Quararix", "" + e.getMessage());
			showAlert(Config.getInstance().getCurrentContext().getString(R.string.RETURN_VALUE_ERROR_TEXT), e.getMessage());
			return;
		}
		if (isSubFolder) {// 进入子目录，保存当前层数据
			// The old list object itself goes onto the stack, so a fresh list must take its place
			// here; clearing it would empty the saved level.
			dataStackList.add(dataList);
			dataList = new ArrayList<HashMap<String, Object>>();
		} else
			dataList.clear();
		lastFolderId = rootFolderId;
		if (tabs == null)
			tabs = Config.getInstance().getTabs(rootFolderId);
		try {
			for (int i = 0; i < tabs.length(); i++) {
				JSONObject childnode = (JSONObject) tabs.get(i);
				HashMap<String, Object> setting = new HashMap<String, Object>();
				setting.put("id", childnode.getString("id"));
				setting.put("alias", childnode.getString("alias"));
				// Row 0 records the folder being listed and the title on screen, which onItemClick
				// has already set to that folder's alias. For example, opening folder A stores
				// parentid A and parenttitle A on A's first row, and onKeyDown reads them back
				// when A's level is popped.
				if (i == 0) {
					setting.put("parentid", rootFolderId);
					setting.put("parenttitle", ((TextView) findViewById(R.id.catalogtitle)).getText());
				}
				// A page counts as offline when a folder named after its id exists under
				// offline in Utility.getFilesDir().
				setting.put("offline", new File(Utility.getFilesDir(), "offline/" + childnode.getString("id")).exists());
				// hasChild chooses folder or page. OfflineListAdapter later tells the two apart by
				// the icon id set here.
				if (childnode.getBoolean("hasChild")) {// 文件夹
					setting.put("icon", R.drawable.folder);
					setting.put("folder", "true");
				} else {
					setting.put("icon", R.drawable.page);
					setting.put("folder", "false");
				}
				dataList.add(setting);
			}
		} catch (JSONException e) {
			Log.e("Quararix", "" + e.getMessage());
		}

		// A plain adapter is bound every time, so a reload also leaves selection mode's checkbox
		// list.
		catalogList.setAdapter(createAdapter());
	}

	/**
	 * 离线模式ListAdapter
	 */
	private OfflineListAdapter createCheckboxAdapter() {
		InvokeResult result;
		JSONObject jo;
		try {
			result = Connector.getInstance().remoteInvoke("OfflineModule", "checkPagesOffline", new Object[] { lastFolderId });
			if (result == null || !result.isSucceed())
				result = Connector.getInstance().remoteInvoke("IPadModule", "checkPagesOffline", new Object[] { lastFolderId });
			jo = (JSONObject) result.getResult();
			for (HashMap<String, Object> data : dataList) {
				data.put("canOffline", jo == null ? true: jo.optBoolean((String)data.get("id")));
			}
		} catch (IOException e) {
			offline = Constants.OFFLINE_NO;
			showAlert(e);
			return createAdapter();
		} catch (JSONException e) {
			offline = Constants.OFFLINE_NO;
			showAlert(e);
			return createAdapter();
		}

		return new OfflineListAdapter(this, dataList, true);
	}

	private OfflineListAdapter createAdapter() {
		return new OfflineListAdapter(this, dataList, false);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (offline == Constants.OFFLINE_SELECTING)// 离线编辑模式，点击不响应
			return;
		// The row's id is used as the index, because getItemId returns the position.
		if (id < dataList.size()) {
			HashMap<String, Object> setting = dataList.get((int) id);
			// Folders open as a new stack level; pages open in WebViewActivity with their id and
			// alias.
			if ("true".equals(setting.get("folder"))) {// 目录
				((TextView) findViewById(R.id.catalogtitle)).setText((String) setting.get("alias"));
				listCatalog((String) setting.get("id"), true);

			} else {// 页面
				if (!Connector.getInstance().isConnected() && !(Boolean)setting.get("offline")) { // 离线状态无法打开未离线的页面
					Toast.makeText(this, Config.getInstance().getCurrentContext().getString(R.string.MUST_CONNECT_SERVER_CAN_OPEN_THIS_PAGE), Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(this, WebViewActivity.class);
					intent.putExtra("id", (String) setting.get("id"));
					intent.putExtra("alias", (String) setting.get("alias"));
					startActivity(intent);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While downloading, every key, including back, is consumed with a notice, so the screen
		// cannot be left during a download.
		if (offline == Constants.OFFLINE_DOWNLOADING) {
			Toast.makeText(this, Config.getInstance().getCurrentContext().getString(R.string.DOWNLOADING_TEXT), Toast.LENGTH_SHORT).show();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (offline == Constants.OFFLINE_SELECTING) {
				// Reloading in place rebuilds every row map, so any checked marks from the
				// selection are dropped along with the checkbox adapter.
				listCatalog(lastFolderId, false);
				offline = Constants.OFFLINE_NO;
				invalidateOptionsMenu();
			} else if (dataStackList.size() > 0) {
				// Restores the saved level without asking the server. lastFolderId and the title
				// come back from that level's first row.
				dataList = dataStackList.remove(dataStackList.size() - 1);
				lastFolderId = (String) dataList.get(0).get("parentid");
				String parenttitle = (String) dataList.get(0).get("parenttitle");
				((TextView) findViewById(R.id.catalogtitle)).setText(parenttitle);
				catalogList.setAdapter(createAdapter());
			} else {
				// At the top level, back asks for confirmation, then closes the connection and
				// finishes with RESULT_OK.
				String yes = Config.getInstance().getCurrentContext().getString(R.string.YES_TEXT);
				String no = Config.getInstance().getCurrentContext().getString(R.string.NO_TEXT);
				String title = Config.getInstance().getCurrentContext().getString(R.string.PLEASE_CONFIRM_TEXT);
				String msg = Config.getInstance().getCurrentContext().getString(R.string.SURE_EXIT_TEXT);
				
				new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(title).setMessage(msg)
						.setPositiveButton(yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										Connector.getInstance().close();
										setResult(RESULT_OK);
										finish();
									}
								})
						.setNegativeButton(no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								}).show();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mainview, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on each prepare so it matches the current mode. The
		// invalidateOptionsMenu calls elsewhere trigger this.
		menu.clear();
		// While downloading this returns false, so no menu is shown.
		switch (offline) {
		case Constants.OFFLINE_NO:
			getMenuInflater().inflate(R.menu.mainview, menu);
			break;
		case Constants.OFFLINE_SELECTING:
			getMenuInflater().inflate(R.menu.mainview_offline, menu);
			break;
		default:
			return false;
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (offline == Constants.OFFLINE_DOWNLOADING)
			return true;

		if (super.onOptionsItemSelected(item))
			return true;

		switch (item.getItemId()) {
		// The first choice of menu_offline starts selecting. Choosing it again while selecting
		// starts downloading the checked pages.
		case R.id.menu_offline:
			if (!Connector.getInstance().isConnected()) {
				Toast.makeText(this, Config.getInstance().getCurrentContext().getString(R.string.OFFLINE_STATE_CAN_NOT_DOWNLOAD), Toast.LENGTH_SHORT).show();
				return true;
			}
			if (offline == Constants.OFFLINE_NO) {
				offline = Constants.OFFLINE_SELECTING;
				catalogList.setAdapter(createCheckboxAdapter());
			} else {
				offline = Constants.OFFLINE_DOWNLOADING;
				final OfflineListAdapter adapter = (OfflineListAdapter) catalogList.getAdapter();
				// Locks the checkboxes and delete buttons on the rows on screen so the selection
				// cannot change during the download.
				adapter.setDownloading(catalogList);

				for (int i = 0; i < dataList.size(); i++) {
					final HashMap<String, Object> row = dataList.get(i);
					// Rows that were never checked have no entry, so null compares unequal and the
					// row is skipped.
					if ((((Boolean) row.get("checked")) == Boolean.TRUE)) {
						final String id = (String) row.get("id");
						// The position is captured so that the posted runnables can find this
						// row's view later.
						final int index = i;
						Utility.queueExecute(new Callable<Boolean>() {
							@Override
							public Boolean call() throws Exception {
								Utility.post(new Runnable(){
									@Override
									public void run() {
										// The UI changes are posted to the main thread because
										// call() runs on the queue's worker. The row view is taken
										// by index, counted from the first row on screen.
										adapter.setItemDownloading(catalogList.getChildAt(index - catalogList.getFirstVisiblePosition()));
										catalogList.invalidate();
									}
								});
								// The download runs on the worker thread, between the two posts to
								// the main thread.
								Utility.downloadPage(MainViewPortraitActivity.this, id);
								Utility.post(new Runnable(){

									@Override
									public void run() {
										OfflineListAdapter adapter = (OfflineListAdapter) catalogList.getAdapter();
										// Success is judged by whether the offline folder exists,
										// the same test that listCatalog uses.
										boolean offline = new File(Utility.getFilesDir(), "offline/" + id).exists();
										row.put("offline", offline);
										adapter.removeItemDownloading(catalogList.getChildAt(index - catalogList.getFirstVisiblePosition()), offline);
										catalogList.invalidate();
									}
								});

								return true;
							}
						});
						// The flag is removed as soon as the task is queued, so a later selection
						// starts clear.
						row.remove("checked");
					}
				}

				// The list stays disabled until the last queued task enables it again.
				catalogList.setEnabled(false);
				// Queued after the download tasks. On the main thread it reloads the folder,
				// returns to OFFLINE_NO and re-enables the list.
				Utility.queueExecute(new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						Utility.post(new Runnable(){
							@Override
							public void run() {
								listCatalog(lastFolderId, false);
								offline = Constants.OFFLINE_NO;
								invalidateOptionsMenu();
								catalogList.setEnabled(true);
							}
						});
						return true;
					}});
			}
			invalidateOptionsMenu();
			return true;
		default:
			return false;
		}
	}

	protected void setMenuBackground() {
		// Only icon menu item views are created here and given a black background, set in a posted
		// runnable after inflation. Any other name returns null so that normal inflation handles
		// it.
		getLayoutInflater().setFactory(new LayoutInflater.Factory() {
			public View onCreateView(String name, Context context,
					AttributeSet attrs) {
				if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {
					try {
						final LayoutInflater f = getLayoutInflater();
						final View view = f.createView(name, null, attrs);
						new Handler().post(new Runnable() {
							public void run() {
								view.setBackgroundResource(R.color.black);
							}
						});
						return view;
					} catch (InflateException e) {
					} catch (ClassNotFoundException e) {
					}
				}
				return null;
			}
		});
	}

	// 删除离线页面
	private boolean deleteDir(File dir) {// 删除文件夹及其下的所有文件
		boolean success = true;
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				success &= deleteDir(file);
			} else
				success &= file.delete();
		}
		success &= dir.delete();
		return success;
	}

	/**
	 * A page with no offline folder is skipped quietly. Only a failed delete is reported.
	 */
	public void deleteOfflinePage(String id) {
		File dir = new File(Utility.getFilesDir(), "offline/" + id);
		if (dir.exists()) {
			if (!deleteDir(dir))
				Toast.makeText(this, Config.getInstance().getCurrentContext().getString(R.string.DELETE_FAIL_TEXT), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (offline != Constants.OFFLINE_DOWNLOADING) {
			// Under a sensor orientation, this screen closes with CODE_EXIT_RESTART so the caller
			// can switch layouts. This is skipped while a download is running.
			if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
				setResult(Constants.CODE_EXIT_RESTART);
				finish();
			}
		}
	}
}
