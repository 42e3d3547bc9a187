/*
 * Shows a horizontally scrolling row of icon-and-label tabs, one for each sibling entry from
 * Config that has children, and highlights the selected tab. Each tab is a vertical LinearLayout
 * tagged with its JSON object; a click on the tab, its icon or its label resolves to that tab,
 * which gets the highlight colour and makes the hosting ThirdLayerActivity load thumbnails for its
 * id. Every loadTabs call rebuilds the row inside one container that is reused.
 */
package cn.com.quararix.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.quararix.BaseActivity;
import cn.com.quararix.R;
import cn.com.quararix.ThirdLayerActivity;
import cn.com.quararix.core.Config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageTabScrollView extends HorizontalScrollView implements
		View.OnClickListener {

	/**
	 * Created on the first loadTabs and reused, since a HorizontalScrollView holds one direct
	 * child.
	 */
	private LinearLayout tabContainer;
	/**
	 * The highlighted tab; onClick resets its colour before marking the new one.
	 */
	private View selectedTab;

	public ImageTabScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ImageTabScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageTabScrollView(Context context) {
		super(context);
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		if (selectedTab != null) {
			selectedTab.setBackgroundColor(getResources().getColor(
					R.color.transparent));
		}
		// Icon and label are direct children of a tab, so their parent is the tab that holds the
		// JSON tag.
		if (v instanceof ImageView || v instanceof TextView) {
			v = (View) v.getParent();
		}
		v.setBackgroundColor(getResources().getColor(
				R.color.thirdLayerTabSelectColor));
		selectedTab = v;

		JSONObject obj = (JSONObject) v.getTag();
		// The context must be a ThirdLayerActivity; a missing id key is shown as an alert instead.
		try {
			((ThirdLayerActivity) getContext()).loadThumbs(obj.getString("id"));
		} catch (JSONException e) {
			((BaseActivity) getContext()).showAlert(e);
		}
	}

	public void loadTabs(String id) {
		loadTabs(id, Config.getInstance().getSiblings(id));
	}

	/**
	 * Each entry must be a JSON object with hasChild, customImage, alias and id; a missing key
	 * ends the loop through the alert, leaving the tabs built so far.
	 */
	private void loadTabs(String id, JSONArray array) {
		if (tabContainer == null) {
			tabContainer = new LinearLayout(this.getContext());
			tabContainer.setLayoutParams(new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			tabContainer.setOrientation(LinearLayout.HORIZONTAL);
			tabContainer.setGravity(Gravity.CENTER);

			this.addView(tabContainer);
		}
		tabContainer.removeAllViews();

		try {
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				// Entries without children get no tab.
				if (!obj.getBoolean("hasChild")) {
					continue;
				}

				LinearLayout ll = new LinearLayout(this.getContext());
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.setGravity(Gravity.CENTER);
				// Tabs have a fixed width of 120 px.
				tabContainer.addView(ll, new FrameLayout.LayoutParams(120,
						LayoutParams.MATCH_PARENT));
				ll.setTag(obj);
				ll.setOnClickListener(this);

				LinearLayout space = new LinearLayout(this.getContext());
				// A 5 px spacer above the icon.
				ll.addView(space, new FrameLayout.LayoutParams(120, 5));

				ImageView iv = new ImageView(this.getContext());
				Config.getInstance().loadIconView(iv,
						obj.getString("customImage"));
				// Icon and label share this listener; onClick maps both to the enclosing tab.
				iv.setOnClickListener(this);
				ll.addView(iv, new FrameLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

				TextView tv = new TextView(this.getContext());
				ll.addView(tv, new FrameLayout.LayoutParams(120,
						LayoutParams.MATCH_PARENT));
				tv.setTextSize(16);
				tv.setSingleLine();
				tv.setEllipsize(TextUtils.TruncateAt.END);
				tv.setGravity(Gravity.CENTER);
				tv.setClickable(true);
				tv.setText(obj.getString("alias"));
				tv.setOnClickListener(this);

				// The tab whose id matches is highlighted after the loop. If none matches,
				// selectedTab still holds a tab from an earlier call, which is no longer
				// shown.
				if (id.equals(obj.getString("id"))) {
					selectedTab = ll;
				}
			}

			if (selectedTab != null) {
				selectedTab
						.setBackgroundColor(getResources().getColor(
								R.color.thirdLayerTabSelectColor));
			}
		} catch (JSONException e) {
			((BaseActivity) this.getContext()).showAlert(e);
		}
	}
}
