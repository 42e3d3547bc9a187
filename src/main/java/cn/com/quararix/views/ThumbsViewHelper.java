/*
 * Static helpers behind both thumbnail views. They fetch node arrays from the server when
 * Connector reports a connection and from Config otherwise, and they walk a view's container to
 * refresh one thumb or change the offline state of all thumbs. Errors are shown through the passed
 * context, which must therefore be a BaseActivity. The walking methods rely on the container
 * holding only the LinearLayout columns or rows that loadThumbsStub adds, and they skip the blank
 * fillers through the ThumbView type check.
 */
package cn.com.quararix.views;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import cn.com.quararix.BaseActivity;
import cn.com.quararix.R;
import cn.com.quararix.core.Config;
import cn.com.quararix.core.Connector;
import cn.com.quararix.core.Constants;
import cn.com.quararix.core.InvokeResult;
import cn.com.quararix.core.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThumbsViewHelper {
	public static JSONArray loadSearchThumbs(Context context, String searchString) {
		try {
			if (Connector.getInstance().isConnected()) {
				InvokeResult result = Connector.getInstance().remoteInvoke("IPadPortalModule", "getNodesAndParent", new Object[] { searchString }); //$NON-NLS-1$
				if (result != null && result.isSucceed()) {
					JSONArray ret = (JSONArray) result.getResult();
					JSONArray lastNodes = new JSONArray();
					// Each element of ret is an array, and only its last node is kept. For
					// [[a,b,c],[],[d]] the result is [c,d]; empty arrays add nothing.
					for (int i = 0; i < ret.length(); i++) {
						JSONArray children = ret.getJSONArray(i);
						if (children.length() > 0) {
							lastNodes.put(children.get(children.length() - 1));
						}
					}
					return lastNodes;
				} else {
					// The alert strings come from Config's current context, while the alert itself
					// is shown on the passed context.
					String title = Config.getInstance().getCurrentContext().getString(R.string.ERROR_TEXT);
					String message = Config.getInstance().getCurrentContext().getString(R.string.EXECUTE_SEARCH_FAIL);
					((BaseActivity) context).showAlert(title, message);
					return null;
				}
			} else {
				// When not connected, the search runs through Config.searchTab and its result is
				// returned as is.
				return Config.getInstance().searchTab(searchString);
			}
		} catch (IOException e) {
			((BaseActivity) context).showAlert(e);
		} catch (JSONException e) {
			((BaseActivity) context).showAlert(e);
		}

		return null;
	}

	/**
	 * 加载页面的缩略图
	 * 
	 * @param context
	 * @param parent
	 *            所在目录ID
	 */
	public static JSONArray loadThumbs(Context context, String parent) {
		try {
			if (Connector.getInstance().isConnected()) {
				InvokeResult result = Connector.getInstance().remoteInvoke("IPadPortalModule", "getSubPages", new Object[] { parent }); //$NON-NLS-1$ //$NON-NLS-2$
				// A null or failed result alerts and returns null. A successful result is cast
				// straight to JSONArray.
				if (result == null || !result.isSucceed()) {
					String title = Config.getInstance().getCurrentContext().getString(R.string.ERROR_TEXT);
					String message = Config.getInstance().getCurrentContext().getString(R.string.GET_SUB_PAGE_FAIL);
					((BaseActivity) context).showAlert(title, message);
					return null;
				}

				return (JSONArray) result.getResult();
			} else {
				return Config.getInstance().getTabs(parent);
			}

		} catch (IOException e) {
			((BaseActivity) context).showAlert(e);
		} catch (JSONException e) {
			((BaseActivity) context).showAlert(e);
		}

		return null;
	}

	public static void refreshThumb(final Context context, LinearLayout thumbsContainer, final String id) {
		// Before a successful load there are no thumbnails.
		if (thumbsContainer == null)
			return;
		try {
			for (int i = 0; i < thumbsContainer.getChildCount(); i++) {
				LinearLayout l = (LinearLayout) thumbsContainer.getChildAt(i);
				for (int j = 0; j < l.getChildCount(); j++) {
					View child = l.getChildAt(j);
					if (child instanceof ThumbView) {
						final ThumbView v = (ThumbView) child;
						JSONObject node = (JSONObject) v.getTag();
						// Tags are the node objects set by loadThumbsStub. A node without an id
						// throws JSONException, which shows an alert and ends the search.
						if (node.getString("id").equals(id)) { //$NON-NLS-1$
							Utility.post(new Runnable() {
								@Override
								public void run() {
									try {
										v.refreshThumb();
									} catch (JSONException e) {
										((BaseActivity) context).showAlert(e);
									}
								}
							});
							// Only the first thumb whose id matches is refreshed, and a null id
							// matches none.
							return;
						}
					}
				}
			}
		} catch (JSONException e) {
			((BaseActivity) context).showAlert(e);
		}
	}

	/**
	 * 根据服务器端的离线状态标记当前目录的缩略图
	 */
	public static void setOffline(LinearLayout thumbsContainer, String parentId) {
		if (thumbsContainer == null)
			return;
		InvokeResult result = null;
		try {
			// OfflineModule is tried first, and IPadModule only when that returns null or fails.
			// Exceptions are ignored, so one thrown by the first call leaves result null.
			result = Connector.getInstance().remoteInvoke("OfflineModule", "checkPagesOffline", new Object[] { parentId }); //$NON-NLS-1$ //$NON-NLS-2$
			if (result == null || !result.isSucceed()) {
				result = Connector.getInstance().remoteInvoke("IPadModule", "checkPagesOffline", new Object[] { parentId }); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (IOException e) {
		} catch (JSONException e) {
		}

		JSONObject r = null;
		if (result != null) {
			r = (JSONObject) result.getResult();
		}

		for (int i = 0; i < thumbsContainer.getChildCount(); i++) {
			LinearLayout l = (LinearLayout) thumbsContainer.getChildAt(i);
			for (int j = 0; j < l.getChildCount(); j++) {
				View child = l.getChildAt(j);
				if (child instanceof ThumbView) {
					ThumbView v = (ThumbView) child;
					JSONObject node = (JSONObject) v.getTag();
					try {
						// If no result is available, every thumb can be selected; otherwise only ids
						// mapped to true can.
						if (r == null || r.optBoolean(node.getString("id"))) { //$NON-NLS-1$
							v.setOffline(Constants.OFFLINE_SELECTING);
						}
					} catch (JSONException e) {
					}
				}
			}
		}
	}

	/**
	 * 清除当前页面的离线图标
	 */
	public static void clearOffline(LinearLayout thumbsContainer) {
		// An unloaded view has no thumbs to clear.
		if (thumbsContainer == null)
			return;
		for (int i = 0; i < thumbsContainer.getChildCount(); i++) {
			LinearLayout l = (LinearLayout) thumbsContainer.getChildAt(i);
			for (int j = 0; j < l.getChildCount(); j++) {
				View child = l.getChildAt(j);
				if (child instanceof ThumbView) {
					ThumbView v = (ThumbView) child;
					v.clearOffline();
				}
			}
		}
	}

	/**
	 * 下载当前目录的数据，为离线做准备
	 */
	public static void downloadOfflines(LinearLayout thumbsContainer) {
		if (thumbsContainer == null)
			return;
		// Collects every thumb, including unselected ones, so the final task can reset them all.
		final List<ThumbView> thumbViews = new ArrayList<ThumbView>();
		for (int i = 0; i < thumbsContainer.getChildCount(); i++) {
			LinearLayout l = (LinearLayout) thumbsContainer.getChildAt(i);
			for (int j = 0; j < l.getChildCount(); j++) {
				View child = l.getChildAt(j);
				if (child instanceof ThumbView) {
					final ThumbView v = (ThumbView) child;
					thumbViews.add(v);
					// Every thumb is set to downloading, but only selected ones queue a download.
					v.setOffline(Constants.OFFLINE_DOWNLOADING);
					if (v.isSelected()) {
						// Each selected thumb queues its own download. v is the final per-thumb
						// copy that the task captures.
						Utility.queueExecute(new Callable<Boolean>() {
							@Override
							public Boolean call() throws Exception {
								v.downloadOffline();
								return true;
							}
						});
					}
				}
			}
		}

		// This reset to browsing is queued after all the downloads and posted to the UI thread,
		// so it runs after the UI steps the downloads posted there.
		Utility.queueExecute(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// The queued task does no UI work itself; it only posts the reset.
				Utility.post(new Runnable() {
					public void run() {
						for (ThumbView v : thumbViews) {
							v.setOffline(Constants.OFFLINE_NO);
						}
					}
				});
				return true;
			}
		});
	}

}
