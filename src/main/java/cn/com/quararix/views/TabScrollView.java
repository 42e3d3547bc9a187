/*
 * Builds one tab per page of a JSON array, each a 200-pixel-wide TextView titled by the page's
 * alias and tagged with its page object. loadTabs clears and refills one horizontal LinearLayout,
 * created on the first call, and selects the first tab; select moves the bold font and the tab
 * background from the old tab to the new one. A click selects the tab and passes its page to the
 * hosting WebViewActivity, so the view must live in that activity, and loadTabs needs a
 * BaseActivity for the fonts.
 */
package cn.com.quararix.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.quararix.BaseActivity;
import cn.com.quararix.R;
import cn.com.quararix.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Horizontal strip of the sub pages of a report, one tab each; the first one starts selected and a
 * click opens that page in the WebViewActivity.
 */
public class TabScrollView extends HorizontalScrollView implements View.OnClickListener {
	private LinearLayout tabContainer;
	private TextView selectedTextView;

	public TabScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TabScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabScrollView(Context context) {
		super(context);
	}

	public void loadTabs(JSONArray pages) throws JSONException {
		// Created once and reused, since a HorizontalScrollView holds a single child.
		if (tabContainer == null) {
			tabContainer = new LinearLayout(getContext());
			tabContainer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			tabContainer.setOrientation(LinearLayout.HORIZONTAL);
			addView(tabContainer);
		}
		tabContainer.removeAllViews();
		// Reset so select does not restyle a tab that was just removed.
		selectedTextView = null;
		for (int i = 0; i < pages.length(); i++) {
			JSONObject page = pages.getJSONObject(i);
			TextView view = new TextView(getContext());
			tabContainer.addView(view, new FrameLayout.LayoutParams(200, LayoutParams.MATCH_PARENT));
			view.setTextSize(16);
			view.setSingleLine();
			view.setEllipsize(TextUtils.TruncateAt.END);
			view.setGravity(Gravity.CENTER);
			view.setTypeface(((BaseActivity) getContext()).getMSYHFontTypeface());
			view.setText(page.getString("alias"));
			view.setTag(page);
			view.setOnClickListener(this);
			// The first tab is only restyled; unlike a click, no page is opened here.
			if (i == 0) {
				select(view);
			}
		}
	}

	private void select(TextView textView) {
		if (selectedTextView != null) {
			selectedTextView.setTypeface(((BaseActivity) getContext()).getMSYHFontTypeface());
			selectedTextView.setBackgroundResource(0);
		}
		textView.setTypeface(((BaseActivity) getContext()).getMSYHBoldFontTypeface());
		textView.setBackgroundResource(R.drawable.tab_background_shape);
		selectedTextView = textView;
	}

	@Override
	public void onClick(View v) {
		// Restyles first, then hands the page object stored as the tag in loadTabs to the
		// activity.
		select((TextView) v);
		((WebViewActivity) getContext()).openPortalPage((JSONObject) v.getTag());
	}
}
