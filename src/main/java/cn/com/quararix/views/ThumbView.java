/*
 * Shows one page thumbnail with a caption, using a JSONObject tag that holds "id" and "alias".
 * loadThumb builds the views and shows the cached screenshot through Config. When connected, it
 * also refreshes the screenshot in the background with a conditional HTTP request. A click opens
 * the page, or toggles selection in selecting mode; a long click starts a drag whose translucent
 * copy follows onTouch and is dropped through InteractionHandler. setOffline, clearOffline and
 * downloadOffline manage the overlay icons for choosing, downloading and deleting offline copies,
 * and they all use the layout that loadThumb creates.
 */
package cn.com.quararix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.quararix.BaseActivity;
import cn.com.quararix.R;
import cn.com.quararix.core.Config;
import cn.com.quararix.core.Connector;
import cn.com.quararix.core.Constants;
import cn.com.quararix.core.InteractionHandler;
import cn.com.quararix.core.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page thumbnail with a caption; offline is OFFLINE_NO for normal use, OFFLINE_SELECTING for picking
 * pages to download and OFFLINE_DOWNLOADING to ignore clicks.
 */
public class ThumbView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
	private ImageView imageView;
	/**
	 * Full-screen drag overlay; it is non-null only between a long click and the next ACTION_UP,
	 * and onTouch checks this.
	 */
	private RelativeLayout movingLayout;
	private ImageView movingView;	
	/**
	 * Raw screen coordinates of the last ACTION_DOWN, which onLongClick uses to place the drag
	 * image under the finger.
	 */
	private float x;
	private float y;
	/**
	 * Check mark shown when an offline copy exists; in selecting mode it becomes a delete button.
	 */
	private ImageView offlineImageView;
	/**
	 * Handle for the background screenshot refresh, so that cancelLoading can interrupt it.
	 */
	private Future<Boolean> future;
	private ImageView selectedImageView;
	/**
	 * Toggled by clicks in selecting mode; it decides whether the thumb keeps its marker and gets
	 * a download spinner.
	 */
	private boolean selected;
	private ImageView downloadingImageView;
	private ImageView downloadingBgImageView;	
	
	
	private RelativeLayout layout;

	public ImageView getImageView() {
		return imageView;
	}

	private int offline;

	/**
	 * The tag must already be a JSONObject with "id" and "alias", or getString throws
	 * JSONException to the caller.
	 */
	public void loadThumb() throws JSONException {
		JSONObject jsonObj = (JSONObject) getTag();
		final String id = jsonObj.getString("id");
		String alias = jsonObj.getString("alias");
		setOrientation(VERTICAL);
		if (imageView != null) {
			removeView(imageView);
		}
		layout = new RelativeLayout(getContext());

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
		addView(layout, params);

		imageView = new ImageView(getContext());
		imageView.setTag(jsonObj);
		RelativeLayout.LayoutParams rParam = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		layout.addView(imageView, rParam);
		
		// An offline copy counts as present only when offline/<id>/index.html exists; it is marked
		// with a 30x30 check in the top-right corner.
		File file = new File(Utility.getFilesDir(), "offline/" + id + "/index.html");
		if (file.exists()) {					
			offlineImageView = new ImageView(getContext());
			offlineImageView.setImageResource(R.drawable.check_icon);
			RelativeLayout.LayoutParams rParam2 = new RelativeLayout.LayoutParams(30, 30);
			rParam2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layout.addView(offlineImageView, rParam2);				
		}
		imageView.setClickable(true);
		imageView.setLongClickable(true);
		// The touch listener records ACTION_DOWN coordinates before a long click fires, which is
		// what positions the drag image.
		imageView.setOnTouchListener(this);
		imageView.setOnClickListener(this);		
		imageView.setOnLongClickListener(this);		
		
		
		
		
		TextView textView = new TextView(getContext());
		addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 2));
		textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		textView.setTypeface(((BaseActivity) getContext()).getMSYHFontTypeface());
		textView.setTextSize(16);
		textView.setText(alias);


		// The cached image is shown right away; the network refresh below may later replace it
		// through refreshThumb.
		Config.getInstance().loadImageView(imageView, id);
		if (Connector.getInstance().isConnected())
			future=Utility.parallelExecute(new Callable<Boolean>() {				
				@Override
				public Boolean call() throws Exception {
					retrieveImageWhenNeed(id);
					return true;
				}
			});
	}

	// Downloads the screenshot only when the server copy is newer than the cached file
	private void retrieveImageWhenNeed(String id) {
		// The server decides whether to resend the image based on the If-Modified-Since header
		// built below.
		String url = Connector.getInstance().getUrl() + "/vision/ScreenShotServlet?type=download&pageId=" + id;
		File file = new File(getContext().getFilesDir(), "screenshot/" + id);
		// File.lastModified returns 0 for a missing file, so the header then carries the epoch and
		// any server copy counts as newer.
		long modified = file.lastModified();
		HttpPost param = new HttpPost(url);
		// RFC 1123 HTTP date, written and read in GMT.
		DateFormat df=new SimpleDateFormat("EEE',' dd MMM yyyy HH':'mm':'ss 'GMT'", Locale.ENGLISH);
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		param.setHeader("If-Modified-Since", df.format(new Date(modified)));
		HttpResponse result;
		try {
			result = Connector.getInstance().execute(param);						
			// On 200 the body overwrites the cache. The file is then stamped with the server's
			// Last-Modified time, so the next request compares server times instead of the local
			// write time. Any other status except 404, such as 304, leaves the cache as it is.
			if (result.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = result.getEntity();
				file.getParentFile().mkdirs();
			    FileOutputStream fos=new FileOutputStream(file);
				entity.writeTo(fos);
				fos.close();
				Header[] headers=result.getHeaders("Last-Modified");
				if (headers!=null && headers.length>0)
				{
					try {
						Date date = df.parse(headers[0].getValue());
						file.setLastModified(date.getTime());						
					} catch (ParseException e) {
						Log.e("Quararix",e.getMessage()+"",e);
					}
				}
				InteractionHandler.getInstance().refreshThumb(id);
				
			} else if (result.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
				if (file.exists())
				{
					file.delete();								
					InteractionHandler.getInstance().refreshThumb(id);
				}
					
			}
		} catch (IOException e) {
			Log.e("Quararix",e.getClass()+":"+e.getMessage(),e);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		
		// Clicks are ignored during downloading. In selecting mode they only toggle the marker,
		// which setOffline created.
		if (offline==Constants.OFFLINE_DOWNLOADING)
			return;
		
		if (offline==Constants.OFFLINE_SELECTING)
			{
			   selected=!selected;
			   selectedImageView.setImageResource(selected?R.drawable.button_add_icon:R.drawable.button_add_icon_gray);
			   return;
			}

		JSONObject jSONObj = (JSONObject) v.getTag();
		if (jSONObj == null)
			return;
		try {
			String id = jSONObj.getString("id");

			String alias = jSONObj.getString("alias");
			InteractionHandler.getInstance().openPortal(id, alias);
		} catch (JSONException e) {
			((BaseActivity) getContext()).showAlert(e);
		}
	}

	public void cancelLoading() {
		if (future!=null)
			future.cancel(true);
		
	}

	@Override
	public boolean onLongClick(View v) {
		// Dragging is allowed only in normal mode; otherwise returning false lets the long press
		// pass through unhandled.
		if (offline!=Constants.OFFLINE_NO)
			return false;
		ImageView imageView = (ImageView) v;
		// The overlay is attached to the root view, so the drag image can move across the whole
		// screen and not only inside this thumb.
		ViewGroup parent = (ViewGroup) v.getRootView();
		movingLayout = new RelativeLayout(getContext());
		movingLayout.setOnTouchListener(this);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
		parent.addView(movingLayout, params);
		parent.bringChildToFront(movingLayout);
		movingView = new ImageView(getContext());
		movingView.setImageDrawable(imageView.getDrawable());
		movingView.setAlpha(128);
		// The drag image is 250x210 and offset by half its size to centre it on the finger; a
		// press at (400,300) gives margins (275,195).
		RelativeLayout.LayoutParams rParam = new RelativeLayout.LayoutParams(250, 210);
		rParam.setMargins((int) x - 125, (int) y - 105, 0, 0);
		movingLayout.addView(movingView, rParam);
		Log.e("Quararix","Disal");
		// Stops the scrolling parent from taking over the gesture, so ACTION_MOVE and ACTION_UP
		// keep reaching onTouch.
		getParent().requestDisallowInterceptTouchEvent(true);
		return false;
	}
	public void refreshThumb() throws JSONException {
		JSONObject jsonObj = (JSONObject)getTag();
		final String id = jsonObj.getString("id");
		Config.getInstance().loadImageView(imageView, id);
				
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			x = event.getRawX();
			y = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (movingLayout == null)
				break;
			RelativeLayout.LayoutParams rParam = (RelativeLayout.LayoutParams) movingView.getLayoutParams();
			int rawX = (int) event.getRawX();
			int rawY = (int) event.getRawY();
			rParam.setMargins(rawX - 125, rawY - 105, 0, 0);
			movingView.setLayoutParams(rParam);
			movingLayout.invalidate();
			// Reports each move with raw screen coordinates and the source view, so
			// InteractionHandler can track what lies under the drag.
			InteractionHandler.getInstance().thumbDragOver(rawX, rawY, v);
			break;
		case MotionEvent.ACTION_UP:
			if (movingLayout == null)
				break;
			// Gives touch interception back to the parent once the drag ends.
			getParent().requestDisallowInterceptTouchEvent(false);
			ViewGroup parent = (ViewGroup) movingLayout.getParent();
			parent.removeView(movingLayout);
			int rawX_up = (int) event.getRawX();
			int rawY_up = (int) event.getRawY();
			InteractionHandler.getInstance().thumbDrop(rawX_up,rawY_up, v);
			movingLayout=null;
			// Returning true consumes the ACTION_UP that ends a drag, so View's own handling,
			// which would fire the click, is skipped.
			return true;

		default:
			break;
		}
		return false;
	}

	/**
	 * Selecting adds a grey add marker and turns the check icon into a delete button; any other mode
	 * restores the check and keeps the marker only for selected thumbs, as an hourglass.
	 */
	public void setOffline(int offline) {
		this.offline=offline;
		if (offline==Constants.OFFLINE_SELECTING)
		{
			// Each call in selecting mode adds a new grey marker centred on the thumb.
			selectedImageView=new ImageView(getContext());
    		selectedImageView.setImageResource(R.drawable.button_add_icon_gray);
    		RelativeLayout.LayoutParams rParam_add=new RelativeLayout.LayoutParams(54,49);
    		rParam_add.addRule(RelativeLayout.CENTER_IN_PARENT);					
    		layout.addView(selectedImageView, rParam_add);
    		if (offlineImageView!=null)
    		{
    			offlineImageView.setImageResource(R.drawable.removeicon);
    			offlineImageView.setClickable(true);
    			offlineImageView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							String id=((JSONObject)getTag()).getString("id");
							// Deletes the contents of offline/<id>, shows a toast if any deletion
							// fails, and then removes the icon whether or not it succeeded.
							File file = new File(Utility.getFilesDir(), "offline/" + id);
							if (file.exists())
							{
								if (!deleteDir(file))
								{									
									String msg=Config.getInstance().getCurrentContext().getString(R.string.DELETE_FAIL_TEXT);
									Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
								}
								
							}
							layout.removeView(offlineImageView);
							offlineImageView=null;
						} catch (JSONException e) {
							((BaseActivity) getContext()).showAlert(e);
						}
						
 					}
					
					// Empties the directory depth-first but leaves the directory itself. A failure
					// inside a subdirectory still shows up as false, because that subdirectory's
					// own delete then fails.
					private boolean deleteDir(File dir) {
						File[] files = dir.listFiles();
						boolean ret = true;
						for (File file : files) {
							if (file.isDirectory()) {
								deleteDir(file);
							}
							if (!file.delete())
								ret = false;
						}
						return ret;

					}
				});
    		}
			
		}
		else
		{
    		if (offlineImageView!=null)
    		{			
    			offlineImageView.setImageResource(R.drawable.check_icon);
    			offlineImageView.setClickable(false);
    		}
			// Selected thumbs keep their marker as an hourglass; unselected ones lose the marker
			// completely.
			if (selected)
			{
				selectedImageView.setImageResource(R.drawable.hourglass_icon);
			}
			else
			{
				layout.removeView(selectedImageView);
				selectedImageView=null;
			}
		}
		
	}

	/**
	 * Resets to normal mode; unlike setOffline, it removes the marker whether or not the thumb was
	 * selected.
	 */
	public void clearOffline() {
		selected=false;
		offline=Constants.OFFLINE_NO;
		if (offlineImageView!=null)
		{									
			offlineImageView.setImageResource(R.drawable.check_icon);
			offlineImageView.setClickable(false);
		}
		if (selectedImageView != null) {
			layout.removeView(selectedImageView);
		}
		
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	/**
	 * Utility.downloadPage runs on the calling thread, and every view change goes through
	 * Utility.post, so the caller decides which thread does the download.
	 */
	public void downloadOffline() throws JSONException {
		final String id=((JSONObject)getTag()).getString("id");
		Utility.post(new Runnable() {			
			@Override
			public void run() {
				// Only thumbs that still have a marker, meaning selected ones after setOffline
				// left selecting mode, get the spinner overlay.
				if (selectedImageView!=null)
				{
					layout.removeView(selectedImageView);
					selectedImageView = null;
				    downloadingBgImageView = new ImageView(getContext());
		    		downloadingBgImageView.setImageResource(R.drawable.select_bg);
		    		RelativeLayout.LayoutParams rParam_add=new RelativeLayout.LayoutParams(54,49);
		    		rParam_add.addRule(RelativeLayout.CENTER_IN_PARENT);					
		    		layout.addView(downloadingBgImageView, rParam_add);
		    		
		    		downloadingImageView = new ImageView(getContext());		    		
		    		downloadingImageView.setImageResource(R.drawable.downloading_fg);
		    		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.loading);
		    		downloadingImageView.startAnimation(animation);
		    		RelativeLayout.LayoutParams rParam_down=new RelativeLayout.LayoutParams(36,36);
		    		rParam_down.addRule(RelativeLayout.CENTER_IN_PARENT);		    		
		    		layout.addView(downloadingImageView, rParam_down);
				}
			}
		});
		try {
		  Utility.downloadPage(getContext(), id);
		  // Runs only when downloadPage returns without throwing; it adds a check mark if the
		  // thumb does not already have one.
		  Utility.post(new Runnable() {
				
				@Override
				public void run() {
					if (offlineImageView==null)
					{
					    offlineImageView = new ImageView(getContext());
						offlineImageView.setImageResource(R.drawable.check_icon);
						RelativeLayout.LayoutParams rParam_check = new RelativeLayout.LayoutParams(30, 30);
						rParam_check.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						layout.addView(offlineImageView, rParam_check);
						
					}
					
				}
			});	  
		} catch (Exception e) {
			Log.e("Quararix",e.getClass()+":"+e.getMessage());
		}
		finally
		{
			// Runs after success or failure: it removes every marker and spinner and clears
			// selected, so the thumb returns to its plain look.
			Utility.post(new Runnable() {
				@Override
				public void run() {
					if (selectedImageView!=null)
					{
						layout.removeView(selectedImageView);
						selectedImageView = null;
					}
					
					if (downloadingBgImageView!=null)
					{
						layout.removeView(downloadingBgImageView);
						downloadingBgImageView=null;
					}
					if (downloadingImageView!=null)
					{
						downloadingImageView.clearAnimation();
						layout.removeView(downloadingImageView);
						downloadingImageView=null;
					}
					selected=false;
					
				}
			});
			
		}
		
	}

	public ThumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ThumbView(Context context) {
		super(context);
	}

	

}
