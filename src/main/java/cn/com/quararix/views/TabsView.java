/*
 * Builds a horizontally scrolling strip of text tabs inside a LinearLayout that is created on
 * first use. loadTabs gets the page list from the server's getSubPages call when connected, or
 * from Config's cached tabs when offline. It then makes one 200-pixel tab per JSON entry and
 * selects the first. onClick highlights the tapped tab and passes its id and alias to
 * InteractionHandler. showSearchResult swaps the tabs for a single result-count label and a remove
 * icon. Both rebuild methods reset the shared tabs, selectedTextView and removeButton, and every
 * constructor registers the view with InteractionHandler.
 */
package cn.com.quararix.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.quararix.BaseActivity;
import cn.com.quararix.R;
import cn.com.quararix.core.Config;
import cn.com.quararix.core.Connector;
import cn.com.quararix.core.InteractionHandler;
import cn.com.quararix.core.InvokeResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabsView extends HorizontalScrollView implements View.OnClickListener {
	/**
	 * Exists only while a search result is shown; both rebuild methods take it out of the
	 * container and null it.
	 */
	private ImageView removeButton;
	/**
	 * Tracks exactly the tab views that were added, so a rebuild removes them and leaves any other
	 * child of the container alone.
	 */
	private List<TextView> tabs = new ArrayList<TextView>();
	/**
	 * Reset to null on every rebuild, so onClick never restyles a view that has already been
	 * removed.
	 */
	private TextView selectedTextView;
	private LinearLayout tabContainer;

	public void loadTabs() {
		// A HorizontalScrollView holds a single child, so the container is added once and reused
		// by both rebuild methods.
		if (tabContainer == null) {
			tabContainer = new LinearLayout(getContext());
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			tabContainer.setLayoutParams(params);			
			tabContainer.setOrientation(LinearLayout.HORIZONTAL);
			addView(tabContainer);			
		}
		
		for (TextView view : tabs) {
			tabContainer.removeView(view);
		}		
		tabs.clear();	
		TextView defaultTab = null;
		selectedTextView=null;
		if(removeButton!=null)
		{
			tabContainer.removeView(removeButton);
		    removeButton=null;
		}		
		
		try {
			JSONArray pages = null;
			InvokeResult result = null;
			// Only one source is filled. When connected, pages stays null and result is used. When
			// offline, result stays null and pages comes from the cache.
			if (Connector.getInstance().isConnected()) {
				result = Connector.getInstance().remoteInvoke("IPadPortalModule", "getSubPages", new Object[] { "" });
				
			} else {
			   pages = Config.getInstance().getTabs(null);
			}

			// If the cache returns null or the remote call fails, the strip stays empty, because
			// the old tabs were already removed above.
			if (pages != null || (result != null && result.isSucceed())) {
				if (pages== null )
					pages = (JSONArray) result.getResult();
				for (int i = 0; i < pages.length(); i++) {
					JSONObject jsonObj = pages.getJSONObject(i);
					TextView view = new TextView(getContext());
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(200,LayoutParams.MATCH_PARENT);
					tabContainer.addView(view, params);
					view.setTextSize(20);
					view.setSingleLine();
					view.setEllipsize(TextUtils.TruncateAt.END);
					view.setGravity(Gravity.CENTER);					
					tabs.add(view);					
					view.setClickable(true);
					view.setTag(jsonObj);
					view.setOnClickListener(this);
					view.setText(jsonObj.getString("alias"));
					// Remembers the first entry so that it can be auto-selected after the loop.
					if (defaultTab == null) {
						defaultTab = view;
					}
				}			
				// For an empty list defaultTab is still null, and onClick returns at its null
				// check, so nothing is selected.
				onClick(defaultTab);
				
			}
		} catch (IOException e) {
			((BaseActivity) getContext()).showAlert(e);
		} catch (JSONException e) {
			((BaseActivity) getContext()).showAlert(e);
		}
	}
	public void showSearchResult(int resultCount)
	{
		if (tabContainer == null) {
			tabContainer = new LinearLayout(getContext());
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			tabContainer.setLayoutParams(params);			
			tabContainer.setOrientation(LinearLayout.HORIZONTAL);
			addView(tabContainer);			
		}
		
		for (TextView view : tabs) {
			tabContainer.removeView(view);
		}		
		tabs.clear();	
		selectedTextView=null;
		if(removeButton!=null)
		{
			tabContainer.removeView(removeButton);
		    removeButton=null;
		}
		
			
				TextView view = new TextView(getContext());
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(200,LayoutParams.MATCH_PARENT);
				tabContainer.addView(view, params);
				view.setTextSize(20);
				view.setSingleLine();
				view.setEllipsize(TextUtils.TruncateAt.END);
				view.setGravity(Gravity.CENTER);					
				tabs.add(view);					
				// The label is not clickable, which keeps it out of onClick; onClick casts tags to
				// JSONObject, and this tag is a String.
				view.setClickable(false);
				view.setTag("");				
				// Builds the text as the localized prefix, then the count, then the localized
				// suffix; for 12 results it reads prefix + "12" + suffix.
				view.setText(Config.getInstance().getCurrentContext().getString(R.string.SEARCH_RESULT_TOTAL)+resultCount+Config.getInstance().getCurrentContext().getString(R.string.ITEM));
				view.setTypeface(((BaseActivity) getContext()).getMSYHBoldFontTypeface());
				view.setBackgroundResource(R.drawable.tab_background_shape);
				removeButton=new ImageView(getContext());
				tabContainer.addView(removeButton,new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
				removeButton.setImageResource(R.drawable.removeicon);
				removeButton.setClickable(true);
				removeButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						InteractionHandler.getInstance().clearSearch();						
						
					}
			    	});
		
	}

	@Override
	public void onClick(View v) {
		// Guards against the null default tab that loadTabs passes when there are no pages.
		if (v == null) {
			return;
		}
		TextView textView = (TextView) v;
		textView.setTypeface(((BaseActivity) getContext()).getMSYHBoldFontTypeface());
		textView.setBackgroundResource(R.drawable.tab_background_shape);
		// The previous tab is restyled only when another one is clicked, so re-clicking the
		// selected tab leaves it highlighted.
		if (selectedTextView != null && selectedTextView != textView) {
			selectedTextView.setTypeface(((BaseActivity) getContext()).getMSYHFontTypeface());
			selectedTextView.setBackgroundResource(0);

		}
		selectedTextView = textView;
		// Tabs from loadTabs carry their page JSON as the tag; without a tag, only the highlight
		// changes.
		JSONObject jsonObj = (JSONObject) v.getTag();
		if (jsonObj == null)
			return;
		try {
			String id = jsonObj.getString("id");
			String alias = jsonObj.getString("alias");
			InteractionHandler.getInstance().tabSelected(id, alias);
		} catch (JSONException e) {
			((BaseActivity) getContext()).showAlert(e);
		}
	}
	
	/**
	 * Each constructor hands the view to InteractionHandler, so later calls to loadTabs and
	 * showSearchResult can reach it.
	 */
	public TabsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);	
		InteractionHandler.getInstance().setTabsView(this);
	}

	public TabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		InteractionHandler.getInstance().setTabsView(this);
	}

	public TabsView(Context context) {
		super(context);
		InteractionHandler.getInstance().setTabsView(this);
	}

}
