/*
 * Binds catalog rows from MainViewPortraitActivity's dataList to catalognode views in one of two
 * modes. With download false, a row shows a folder arrow, an offline mark for stored pages, or
 * nothing. With download true, page rows get a checkbox that writes checked into the row map, and
 * stored pages also get a delete button that calls the activity's deleteOfflinePage. During
 * downloads the activity calls setDownloading, setItemDownloading and removeItemDownloading on row
 * views to lock the rows and show progress.
 */
package cn.com.quararix;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

//离线ListAdapter
public class OfflineListAdapter extends BaseAdapter {
	/**
	 * The activity's own list, so flags written here are read by it when it queues downloads.
	 */
	private ArrayList<HashMap<String, Object>> dataList;
	private MainViewPortraitActivity context;
	/**
	 * true selects the checkbox layout used while selecting pages.
	 */
	private boolean download = true;

	public OfflineListAdapter(MainViewPortraitActivity context, ArrayList<HashMap<String, Object>> dataList, boolean download) {
		this.context = context;
		this.dataList = dataList;
		this.download = download;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int index) {
		return dataList.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The position is the id, and onItemClick uses it as an index into dataList.
		return index;
	}

	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Each row is inflated and bound afresh: a recycled convertView would keep the data and
		// listeners of the row it showed before.
		View rowView = null;
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.catalognode, null);
			ImageView img = (ImageView) rowView.findViewById(R.id.nodeimg);
			final HashMap<String, Object> setting = dataList.get(index);
			int imageResourceId = (Integer) setting.get("icon");
			img.setImageResource(imageResourceId);
			TextView nodetext = (TextView) rowView.findViewById(R.id.nodetitle);
			nodetext.setText((String) setting.get("alias"));
			if (download) {
				rowView.findViewById(R.id.nodeoffline).setVisibility(View.GONE);
				if (imageResourceId == R.drawable.page) {// 只有页面显示离线复选框
					CheckBox checkbox = (CheckBox) rowView.findViewById(R.id.nodechecked);
					checkbox.setVisibility(View.VISIBLE);
					// Only createCheckboxAdapter sets canOffline and builds this adapter with
					// download true, so the flag is present in this mode.
					boolean canOffline = (Boolean) setting.get("canOffline");
					if (!canOffline) {
						checkbox.setEnabled(false);
						checkbox.setBackgroundColor(context.getResources().getColor(R.color.gray));
					}
					checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton button, boolean isChecked) {
							// The choice is kept in the row map, not in the view, so it outlives
							// the row's view.
							setting.put("checked", isChecked);
						}
					});
					if ((Boolean) setting.get("offline")) {
						Button b = (Button) rowView.findViewById(R.id.nodedel);
						b.setVisibility(View.VISIBLE);
						b.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The button is hidden and the flag is cleared before the files
								// are deleted.
								v.setVisibility(View.GONE);
								setting.put("offline", false);
								context.deleteOfflinePage((String)setting.get("id"));
							}
						});
					}
				} else {// 目录不可选择离线
					CheckBox cb = (CheckBox) rowView.findViewById(R.id.nodechecked);
					cb.setEnabled(false);
				}
			} else {// 不是离线编辑模式
				rowView.findViewById(R.id.nodechecked).setVisibility(View.INVISIBLE);
				ImageView nodeoffline = (ImageView) rowView.findViewById(R.id.nodeoffline);
				// Folders show a disclosure arrow. Stored pages keep the icon as inflated, and
				// other pages hide it.
				if (imageResourceId == R.drawable.folder){
					nodeoffline.setImageResource(R.drawable.disclosure_indicator);
				}
				else if (!(Boolean) setting.get("offline")) {// 在线
					nodeoffline.setVisibility(View.INVISIBLE);
				}
			}
		}
		return rowView;
	}

	/**
	 * Works on the child views present now, which are the rows on screen.
	 */
	public void setDownloading(ListView lv) {
		for (int i = 0; i < lv.getChildCount(); i++) {
			View rowView = lv.getChildAt(i);
			rowView.findViewById(R.id.nodechecked).setEnabled(false);
			rowView.findViewById(R.id.nodedel).setVisibility(View.GONE);
		}
	}

	public void setItemDownloading(View rowView) {
		// A row scrolled off screen has no view.
		if (rowView == null)
			return;
		CheckBox checkbox = (CheckBox) rowView.findViewById(R.id.nodechecked);
		checkbox.setVisibility(View.INVISIBLE);
		ImageView nodeoffline = (ImageView) rowView.findViewById(R.id.nodeoffline);
		nodeoffline.setVisibility(View.VISIBLE);
		// Replaces the offline icon with a rotating download image.
		nodeoffline.setImageResource(R.drawable.downloading_fg);
		nodeoffline.startAnimation(AnimationUtils.loadAnimation(rowView.getContext(), R.anim.loading));
	}

	/**
	 * Stops the animation, then shows a check mark if the page was stored or hides the icon if it
	 * was not.
	 */
	public void removeItemDownloading(View rowView, boolean offline) {
		if (rowView == null)
			return;
		ImageView nodeoffline = (ImageView) rowView.findViewById(R.id.nodeoffline);
		nodeoffline.clearAnimation();
		if (!offline)
			nodeoffline.setVisibility(View.INVISIBLE);
		else
			nodeoffline.setImageResource(R.drawable.check_icon);
	}
}
