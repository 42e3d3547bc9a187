/*
 * Lays out a folder's thumbnails as a vertically scrolling grid of four-cell rows, built the same
 * way as ThumbsView's strip. loadThumbs fetches nodes through ThumbsViewHelper and rebuilds the
 * grid. The refresh and offline methods pass the container to the same helper methods. Unlike
 * ThumbsView, it has no search loading and does not register with InteractionHandler.
 */
package cn.com.quararix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerticalThumbsView extends ScrollView {
	/**
	 * Set by loadThumbs and passed to the helper by setOffline.
	 */
	private String parentId;

	private List<ThumbView> thumbs = new ArrayList<ThumbView>();
	private LinearLayout thumbsContainer;

	public VerticalThumbsView(Context context) {
		super(context);
	}

	public VerticalThumbsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalThumbsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	private void loadThumbsStub(JSONArray nodes) {
		if (thumbsContainer == null) {
			thumbsContainer = new LinearLayout(getContext());
			thumbsContainer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			thumbsContainer.setOrientation(LinearLayout.VERTICAL);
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
				// Every fourth index starts a row, so 6 nodes give rows {0..3} and {4,5}.
				if ((i % 4) == 0) { // 每行4个
					l = new LinearLayout(getContext());
					l.setOrientation(LinearLayout.HORIZONTAL);
					thumbsContainer.addView(l, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, 200));
					l.setPadding(20, 20, 20, 20);
				}
				ThumbView v = new ThumbView(getContext());
				// Weight 1 makes the four cells of a row share its width equally.
				l.addView(v, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
				thumbs.add(v);
				v.setTag(node);
			}
			// A short last row gets 4 - n % 4 blank fillers. With 6 nodes this adds two, so the
			// last two thumbs stay a quarter wide instead of stretching.
			if (nodes.length() % 4 != 0) {
				for (int i = 0; i < 4 - nodes.length() % 4; i++) {
					l.addView(new LinearLayout(getContext()), new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
				}
			}

			for (final ThumbView v : thumbs) {
				v.loadThumb();
			}
		} catch (JSONException e) {
		}
	}

	public void loadThumbs(String parent) {
		parentId = parent;
		JSONArray nodes = ThumbsViewHelper.loadThumbs(getContext(), parent);
		if (nodes != null) {
			loadThumbsStub(nodes);
		}
	}

	public void refreshThumb(final String id) {
		ThumbsViewHelper.refreshThumb(getContext(), thumbsContainer, id);
	}

	public void setOffline() {
		ThumbsViewHelper.setOffline(thumbsContainer, parentId);
	}

	public void clearOffline() {
		ThumbsViewHelper.clearOffline(thumbsContainer);
	}

	public void downloadOfflines() {

		ThumbsViewHelper.downloadOfflines(thumbsContainer);
	}
}
