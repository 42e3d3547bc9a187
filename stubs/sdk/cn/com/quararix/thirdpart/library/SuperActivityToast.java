// Stand-in for the vendored SuperToasts library (its source is not in this repository): a text
// view shown over the activity's content for the given duration.
package cn.com.quararix.thirdpart.library;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SuperActivityToast {
	public Style mStyle;
	public TextView mTextView;
	private Activity activity;
	private LinearLayout frame;
	private int duration;

	/**
	 * type is ignored in this stub; SuperToasts picks the toast's layout from it.
	 */
	public SuperActivityToast(Activity activity, Style style, int type) {
		this.activity = activity;
		this.mStyle = style;
		frame = new LinearLayout(activity);
		frame.setOrientation(LinearLayout.VERTICAL);
		frame.setPadding(24, 16, 24, 16);
		mTextView = new TextView(activity);
		mTextView.setTextColor(Color.WHITE);
		frame.addView(mTextView);
	}

	/**
	 * frameType is ignored here, unlike SuperToasts, which styles the frame by it.
	 */
	public void setFrame(int frameType) {
		frame.setBackgroundColor(Color.argb(220, 50, 50, 50));
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setText(CharSequence text) {
		mTextView.setText(text);
	}

	public void setTouchToDismiss(boolean touchToDismiss) {
		frame.setOnClickListener(touchToDismiss ? new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		} : null);
	}

	public void show() {
		int width = mStyle.width > 0 ? mStyle.width : ViewGroup.LayoutParams.WRAP_CONTENT;
		activity.addContentView(frame, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		frame.postDelayed(new Runnable() {
			public void run() {
				dismiss();
			}
		}, duration);
	}

	public void dismiss() {
		if (frame.getParent() != null) {
			((ViewGroup) frame.getParent()).removeView(frame);
		}
	}
}
