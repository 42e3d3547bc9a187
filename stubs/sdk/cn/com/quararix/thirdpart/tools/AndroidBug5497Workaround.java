// Stand-in for the vendored keyboard workaround (its source is not in this repository): when the
// soft keyboard shows, the content is resized to the visible part of the window.
package cn.com.quararix.thirdpart.tools;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class AndroidBug5497Workaround {
	private final View content;
	private int usedHeight;

	public static void assistActivity(Activity activity) {
		new AndroidBug5497Workaround(activity);
	}

	private AndroidBug5497Workaround(Activity activity) {
		FrameLayout frame = (FrameLayout) activity.findViewById(android.R.id.content);
		content = frame.getChildAt(0);
		content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				resize();
			}
		});
	}

	private void resize() {
		Rect visible = new Rect();
		content.getWindowVisibleDisplayFrame(visible);
		int[] location = new int[2];
		content.getLocationInWindow(location);
		int rootHeight = content.getRootView().getHeight();
		// A keyboard covers more than a quarter of the window; without one the content fills it.
		int height = rootHeight - visible.bottom > rootHeight / 4 ? visible.bottom - location[1] : ViewGroup.LayoutParams.MATCH_PARENT;
		if (height != usedHeight) {
			content.getLayoutParams().height = height;
			content.requestLayout();
			usedHeight = height;
		}
	}
}
