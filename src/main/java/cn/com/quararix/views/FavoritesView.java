/*
 * Shows up to five favorite thumbnails in a horizontal strip of equal-width slots, and lets the
 * user open, remove or drop favorites onto them. Each slot is a RelativeLayout whose first child,
 * when present, is the favorite's ImageView tagged with its JSON object; a remove button or a
 * translucent drag preview can join or replace it. The public loadFavorites builds the slots from
 * Config, waiting until the view has a width, and records itemWidth, which thumbDragOver and
 * thumbDrop later use to map an x coordinate to a slot index. Opening, removing and setting
 * favorites is handed to InteractionHandler, with which each instance registers itself when
 * constructed.
 */
package cn.com.quararix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.com.quararix.BaseActivity;
import cn.com.quararix.R;
import cn.com.quararix.core.Config;
import cn.com.quararix.core.Connector;
import cn.com.quararix.core.InteractionHandler;
import cn.com.quararix.core.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesView extends LinearLayout implements View.OnClickListener,
		View.OnLongClickListener {

	/**
	 * Width of one slot, a fifth of the strip's width at load time; it stays 0 until a load has
	 * run, and the drag methods divide by it.
	 */
	private int itemWidth;
	/**
	 * Set by a long click once remove buttons are added; while true, the next click removes a
	 * favorite instead of opening it.
	 */
	private boolean removeButtonShowing;
	/**
	 * Keeps the deferred pre-draw listener from loading a second time; once true, onPreDraw
	 * returns at once.
	 */
	private boolean favoritesViewsLoaded;

	public FavoritesView(Context context) {
		super(context);

		InteractionHandler.getInstance().setFavoritesView(this);
	}

	public FavoritesView(Context context, AttributeSet attrs) {
		super(context, attrs);

		InteractionHandler.getInstance().setFavoritesView(this);
	}

	public boolean isRemoveButtonShowing() {
		return removeButtonShowing;
	}

	public void loadFavorites() {
		// While disconnected nothing is rebuilt, so the current slots stay as they are.
		if (!Connector.getInstance().isConnected()) {
			return;
		}
		this.setOrientation(HORIZONTAL);
		// Old slots are dropped first so that repeated loads don't append to them.
		this.removeAllViews();
		try {
			favoritesViewsLoaded = false;
			int width = this.getWidth();
			if (width == 0) {
				// not laid out yet, wait for the measured width
				final ViewTreeObserver vto = this.getViewTreeObserver();
				vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						// A load has already finished, so this pre-draw only lets the frame draw.
						if (favoritesViewsLoaded) {
							return true;
						}
						int width = FavoritesView.this.getMeasuredWidth();
						// removeOnPreDrawListener throws on an observer that is no longer alive,
						// so liveness is checked first.
						if (vto.isAlive()) {
							vto.removeOnPreDrawListener(this);
						}
						try {
							// Each slot gets a fifth of the width; a measured width of 540 px
							// gives 108 px slots.
							FavoritesView.this.loadFavorites(width / 5);
						} catch (JSONException e) {
							((BaseActivity) FavoritesView.this.getContext())
									.showAlert(e);
						}
						favoritesViewsLoaded = true;
						return true;
					}
				});
			} else {
				this.loadFavorites(width / 5);
				favoritesViewsLoaded = true;
			}
		} catch (JSONException e) {
			((BaseActivity) this.getContext()).showAlert(e);
		}
	}

	/**
	 * Builds one slot per favorite for the first five entries and stores itemWidth for later drag
	 * handling.
	 */
	private void loadFavorites(int itemWidth) throws JSONException {
		this.itemWidth = itemWidth;

		JSONArray favorites = Config.getInstance().getFavorites();
		// With seven favorites only entries 0 to 4 get slots; with three, only three slots are
		// made, and thumbDragOver appends more when needed.
		for (int i = 0; i < Math.min(favorites.length(), 5); i++) {
			Object favorite = favorites.get(i);

			RelativeLayout layout = new RelativeLayout(this.getContext());
			layout.setPadding(20, 20, 20, 20);
			this.addView(layout, new LinearLayout.LayoutParams(itemWidth,
					LayoutParams.MATCH_PARENT));

			// A JSON null entry still gets its slot, left without children, so later favorites
			// keep their position index.
			if (favorite != JSONObject.NULL) {
				JSONObject obj = (JSONObject) favorite;

				ImageView iv = new ImageView(this.getContext());
				Config.getInstance().loadImageView(iv, obj.getString("id"));
				iv.setClickable(true);
				// The tag carries the favorite's JSON for onClick, onRemoveClick and refreshThumb;
				// clearTmpImageView also tells a real thumbnail from a preview because this tag is
				// neither null nor an ImageView.
				iv.setTag(obj);
				iv.setOnClickListener(this);
				iv.setLongClickable(true);
				iv.setOnLongClickListener(this);

				RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				ivParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				ivParams.addRule(RelativeLayout.CENTER_VERTICAL);
				layout.addView(iv, ivParams);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// While remove buttons show, a click on any thumbnail or remove button deletes that slot's
		// favorite and ends remove mode; the buttons themselves stay until clearRemoveButton runs.
		if (isRemoveButtonShowing()) {
			this.onRemoveClick(v);
			removeButtonShowing = false;

			return;
		}
		if (v == null) {
			return;
		}
		// A remove button still on screen after remove mode ends has no tag, so its click stops
		// here.
		JSONObject obj = (JSONObject) v.getTag();
		if (obj == null) {
			return;
		}
		try {
			// A missing id or alias key raises JSONException, which is shown as an alert.
			InteractionHandler.getInstance().openPortal(obj.getString("id"),
					obj.getString("alias"));
		} catch (JSONException e) {
			((BaseActivity) this.getContext()).showAlert(e);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// A long click while the buttons already show is consumed without adding a second set.
		if (isRemoveButtonShowing()) {
			return true;
		}
		if (v == null) {
			return true;
		}
		// One remove button goes into each non-empty slot, becoming its second child, which is the
		// child clearRemoveButton takes out.
		for (int i = 0; i < this.getChildCount(); i++) {
			RelativeLayout layout = (RelativeLayout) this.getChildAt(i);

			if (layout.getChildCount() == 0) {
				continue;
			}

			ImageView removeButton = new ImageView(this.getContext());
			removeButton.setClickable(true);
			removeButton.setOnClickListener(this);
			removeButton.setImageResource(R.drawable.remove_icon);

			RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(
					50, 50);
			ivParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			layout.addView(removeButton, ivParams);
		}

		removeButtonShowing = true;

		// Returning true consumes the long click so no ordinary click follows it.
		return true;
	}

	private boolean onRemoveClick(View v) {
		// The clicked view, thumbnail or remove button, sits directly in a slot, so the slot's
		// first child is the thumbnail whose tag names the favorite.
		RelativeLayout layout = (RelativeLayout) v.getParent();
		ImageView iv = (ImageView) layout.getChildAt(0);
		JSONObject obj = (JSONObject) iv.getTag();

		try {
			InteractionHandler.getInstance()
					.removeFavorite(obj.getString("id"));
		} catch (JSONException e) {
			((BaseActivity) this.getContext()).showAlert(e);
		}

		return true;
	}

	public void clearRemoveButton() {
		for (int i = 0; i < this.getChildCount(); i++) {
			RelativeLayout layout = (RelativeLayout) this.getChildAt(i);

			// Slots with fewer than two children hold no remove button.
			if (layout.getChildCount() < 2) {
				continue;
			}

			// Index 1 is where onLongClick placed the button, after the thumbnail.
			layout.removeViewAt(1);
		}

		removeButtonShowing = false;
	}

	/**
	 * Reloads the image in every slot whose favorite id equals id; empty slots and untagged first
	 * children are skipped, and each reload is wrapped in a Runnable handed to Utility.post.
	 */
	public void refreshThumb(final String id) {
		try {
			for (int i = 0; i < this.getChildCount(); i++) {
				RelativeLayout layout = (RelativeLayout) this.getChildAt(i);

				if (layout.getChildCount() == 0) {
					continue;
				}

				final ImageView iv = (ImageView) layout.getChildAt(0);

				JSONObject obj = (JSONObject) iv.getTag();
				if (obj == null) {
					continue;
				}

				if (obj.getString("id").equals(id)) {
					Utility.post(new Runnable() {
						@Override
						public void run() {
							Config.getInstance().loadImageView(iv, id);
						}
					});
				}
			}
		} catch (JSONException e) {
			((BaseActivity) this.getContext()).showAlert(e);
		}
	}

	/**
	 * Shows where a dragged thumbnail v would land: maps (x, y), which must be in the root view's
	 * coordinates, to a slot and puts a half-transparent copy of v's image there, keeping the
	 * slot's current thumbnail in the copy's tag. Returns false when the point misses the strip.
	 */
	public boolean thumbDragOver(int x, int y, View v) {
		View root = this.getRootView();
		int left = 0;
		int right = this.getWidth();
		int bottom = this.getHeight();
		View parent = this;
		// Summing the offsets up to the root turns the strip's bounds into root coordinates to
		// compare with x and y.
		for (;;) {
			if (parent == root) {
				break;
			}
			left += parent.getLeft();
			right += parent.getLeft();
			bottom += parent.getTop();
			parent = (View) parent.getParent();
		}

		// Any earlier preview is undone first, so at most one exists at a time.
		clearTmpImageView();

		// The point misses when it is left of the strip, at or past its right edge, or at or below
		// its bottom edge.
		if (x < left || x >= right || y >= bottom) {
			return false;
		}

		// With left 0 and itemWidth 100, x = 250 gives slot 2.
		int idx = (x - left) / itemWidth;
		// Empty slots are appended until index idx exists; with three slots and idx 4, slots 3 and
		// 4 are added.
		for (int i = this.getChildCount(); i <= idx; i++) {
			RelativeLayout layout = new RelativeLayout(this.getContext());
			layout.setPadding(20, 20, 20, 20);
			this.addView(layout, new LinearLayout.LayoutParams(itemWidth,
					LayoutParams.MATCH_PARENT));
		}

		RelativeLayout layout = (RelativeLayout) this.getChildAt(idx);
		View child = null;
		if (layout.getChildCount() != 0) {
			child = layout.getChildAt(0);
		}
		// The thumbnail is taken out but kept as the preview's tag, so clearTmpImageView can put
		// it back.
		if (child != null) {
			layout.removeView(child);
		}

		ImageView iv = new ImageView(this.getContext());
		// ImageView.setAlpha(int) takes 0 to 255, so 128 is about half opacity.
		iv.setAlpha(128);
		iv.setTag(child);
		// v must be an ImageView; the preview reuses its drawable.
		iv.setImageDrawable(((ImageView) v).getDrawable());

		RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ivParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		ivParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layout.addView(iv, ivParams);

		return true;
	}

	/**
	 * Commits a drop: when the point is inside the strip, asks InteractionHandler to store the
	 * favorite from v's JSON tag at the slot under x, using the same slot mapping as
	 * thumbDragOver. Returns false when the point misses or when the tag lacks id or alias.
	 */
	public boolean thumbDrop(int x, int y, View v) {
		clearTmpImageView();

		View root = this.getRootView();
		int left = 0;
		int right = this.getWidth();
		int bottom = this.getHeight();
		View parent = this;
		for (;;) {
			if (parent == root) {
				break;
			}
			left += parent.getLeft();
			right += parent.getLeft();
			bottom += parent.getTop();
			parent = (View) parent.getParent();
		}

		// After the first call no slot holds a preview, so this pass finds nothing to undo.
		clearTmpImageView();

		if (x < left || x >= right || y >= bottom) {
			return false;
		}

		int idx = (x - left) / itemWidth;
		JSONObject obj = (JSONObject) v.getTag();

		try {
			InteractionHandler.getInstance().setFavorite(idx,
					obj.getString("id"), obj.getString("alias"));
		} catch (JSONException e) {
			((BaseActivity) this.getContext()).showAlert(e);

			return false;
		}

		return true;
	}

	/**
	 * Undoes drag previews. A slot's first child counts as a preview when its tag is null or an
	 * ImageView, since real thumbnails carry their JSON object; it is removed, and any thumbnail
	 * it displaced is added back.
	 */
	private void clearTmpImageView() {
		for (int i = 0; i < this.getChildCount(); i++) {
			RelativeLayout layout = (RelativeLayout) this.getChildAt(i);
			if (layout.getChildCount() == 0) {
				continue;
			}

			ImageView iv = (ImageView) layout.getChildAt(0);
			Object tag = iv.getTag();
			if (tag == null || tag instanceof ImageView) {
				layout.removeView(iv);
			}

			if (tag instanceof ImageView) {
				layout.addView((View) tag);
			}
		}
	}
}
