/*
 * Shows folder or search-result thumbnails as a horizontally scrolling strip of two-row columns.
 * loadThumbs and loadSearchThumbs get a JSON array of nodes through ThumbsViewHelper and pass it
 * to loadThumbsStub, which rebuilds the columns and starts each thumb loading. The refresh and
 * offline methods pass the shared container to the helper, which walks it. Every constructor
 * passes the new view to InteractionHandler's shared instance.
 */
package cn.com.quararix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import cn.com.quararix.core.InteractionHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThumbsView extends HorizontalScrollView {
	/**
	 * Only loadThumbs sets this, and setOffline reads it. A search leaves it unchanged, so
	 * setOffline after a search uses the last loaded folder.
	 */
	private String parentId;

	/**
	 * Kept so the next load can cancel the loads still running in the old thumbs.
	 */
	private List<ThumbView> thumbs = new ArrayList<ThumbView>();
	private LinearLayout thumbsContainer;

	public ThumbsView(Context context) {
		super(context);
		InteractionHandler.getInstance().setThumbsView(this);
	}

	public ThumbsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		InteractionHandler.getInstance().setThumbsView(this);
	}

	public ThumbsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		InteractionHandler.getInstance().setThumbsView(this);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

	}

	/**
	 * 加载搜索界面中的缩略图
	 * 
	 * @param searchString
	 *            搜索内容
	 * @return 缩略图数量
	 */
	public int loadSearchThumbs(String searchString) {		
		// A null result, which the helper has already alerted, leaves the current thumbs in place
		// and returns 0. An empty array clears the strip and also returns 0.
		JSONArray nodes = ThumbsViewHelper.loadSearchThumbs(getContext(), searchString);
		if (nodes != null) {
			loadThumbsStub(nodes);
			return nodes.length();
		}
		return 0;
	}

	private void loadThumbsStub(JSONArray nodes) {
		// Created on the first non-null load, so the helper methods do nothing before then.
		if (thumbsContainer == null) {
			thumbsContainer = new LinearLayout(getContext());
			thumbsContainer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			thumbsContainer.setOrientation(LinearLayout.HORIZONTAL);
			addView(thumbsContainer);
		}

		thumbsContainer.removeAllViews();
		for (ThumbView v : thumbs) {
			v.cancelLoading();
		}

		thumbs.clear();
		try {
			LinearLayout l = null;
			for (int i = 0; i < nodes.length(); i++) {
				JSONObject node = nodes.getJSONObject(i);
				// Even indices start a new column, so 5 nodes give columns {0,1}, {2,3} and {4}.
				if ((i & 0x01) == 0) { // 偶数
					l = new LinearLayout(getContext());
					l.setOrientation(LinearLayout.VERTICAL);
					thumbsContainer.addView(l, new FrameLayout.LayoutParams(250, LayoutParams.FILL_PARENT));
					l.setPadding(20, 20, 20, 20);
				}
				ThumbView v = new ThumbView(getContext());
				// Weight 1 shares the column height equally between its two cells.
				l.addView(v, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
				thumbs.add(v);
				v.setTag(node);
			}
			// An odd count leaves the last column with one thumb. A blank weighted filler keeps
			// that thumb at half height, like the others. An empty array never reaches this
			// branch, so l being null does not matter here.
			if ((nodes.length() & 0x01) == 1) {
				l.addView(new LinearLayout(getContext()), new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
			}

			for (final ThumbView v : thumbs) {
				v.loadThumb();
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * 加载页面的缩略图
	 * 
	 * @param parent
	 *            所在目录ID
	 */
	public void loadThumbs(String parent) {
		parentId = parent;
		JSONArray nodes = ThumbsViewHelper.loadThumbs(getContext(), parent);
		if (nodes != null) {
			loadThumbsStub(nodes);
		}
	}

	/**
	 * Before any successful load thumbsContainer is null, and the helper does nothing.
	 */
	public void refreshThumb(final String id) {
		ThumbsViewHelper.refreshThumb(getContext(), thumbsContainer, id);
	}

	/**
	 * 根据服务器端的离线状态标记当前目录的缩略图
	 */
	public void setOffline() {
		ThumbsViewHelper.setOffline(thumbsContainer, parentId);
	}

	/**
	 * 清除当前页面的离线图标
	 */
	public void clearOffline() {
		ThumbsViewHelper.clearOffline(thumbsContainer);
	}

	/**
	 * 下载当前目录的数据，为离线做准备
	 */
	public void downloadOfflines() {

		ThumbsViewHelper.downloadOfflines(thumbsContainer);
	}
}
