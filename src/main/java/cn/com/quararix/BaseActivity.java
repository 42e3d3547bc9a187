/*
 * Supplies the behaviour every screen subclass inherits. onCreate registers the activity in
 * Utility.activities and sets it as Config's current context. onResume points Config back at the
 * activity, shows or hides the AI panel, then asks Connector whether the session still holds.
 * Alerts go through showAlert onto the UI thread, where the showingAlert flag and the alerts list
 * keep one dialog visible at a time; each dismissal calls showNextAlert to move on. Both
 * setContentView overloads lay the speech panel over the content, so subclasses get it just by
 * setting their layout.
 */
package cn.com.quararix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import cn.com.quararix.core.AIUtility;
import cn.com.quararix.core.Config;
import cn.com.quararix.core.Connector;
import cn.com.quararix.core.Constants;
import cn.com.quararix.core.LoginResult;
import cn.com.quararix.core.StringUtil;
import cn.com.quararix.core.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every screen: a queue of alerts shown one at a time, the login check on resume, the
 * basic permissions, the UI typefaces, the settings menu item and the AI input panel.
 */
public class BaseActivity extends Activity {
	/**
	 * Request code that onRequestPermissionsResult matches to route the answer to
	 * onRequestBasicPermissionsResult; other codes are ignored here.
	 */
	private static final int CODE_BASIC_PERMISSIONS = 10;
	private static final String[] BASIC_PERMISSIONS = { Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION };
	/**
	 * Static, so all activities share them; each is loaded from assets on first use and kept for
	 * the life of the process.
	 */
	private static Typeface msyhTypeface;
	private static Typeface msyhBoldTypeface;

	/**
	 * True while an alert is on screen.
	 */
	protected boolean showingAlert = false;
	/**
	 * What waits behind the alert on screen: further alerts, and runnables from runAfterAlert.
	 */
	protected List<Object> alerts = new ArrayList<Object>();
	/**
	 * Applied in onCreate when a subclass changed it from SENSOR before calling super.onCreate.
	 */
	protected int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
	/**
	 * The AI input panel laid over the content.
	 */
	protected View speechControls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The server is called from the UI thread in several places.
		StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
		AIUtility.getInstance();
		// Config gets this activity as its context before super.onCreate, so code reached from
		// framework callbacks already sees it.
		Config.getInstance().setCurrentContext(this);
		super.onCreate(savedInstanceState);
		if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
			setRequestedOrientation(requestedOrientation);
		}
		// Paired with the removal in onDestroy, so each activity sits in Utility.activities from
		// creation until destruction.
		Utility.activities.add(this);
	}

	@Override
	protected void onDestroy() {
		Utility.activities.remove(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// super.onResume is reached through onResumeWithoutCheckLogin, and the login check runs
		// after it, with Config already pointing at this activity.
		onResumeWithoutCheckLogin();
		checkLoginStatus();
	}

	/**
	 * The resume steps without the session check; the login screen calls this directly so it does
	 * not open itself again.
	 */
	protected void onResumeWithoutCheckLogin() {
		super.onResume();
		Config.getInstance().setCurrentContext(this);
		showSpeechControls();
	}

	/**
	 * Opens the login screen when the server no longer knows the session.
	 */
	protected void checkLoginStatus() {
		try {
			// Only NEEDLOGINWINDOW opens the login screen; other results leave this screen in
			// place, and a failing server call becomes an error alert instead of breaking the
			// resume.
			if (Connector.getInstance().checkIsLogin() == LoginResult.NEEDLOGINWINDOW) {
				startActivityForResult(new Intent(this, LoginViewActivity.class), Constants.CODE_REQUEST);
			}
		} catch (Exception e) {
			showAlert(e);
		}
	}

	/**
	 * The main view the settings choose.
	 */
	protected Class<?> getMainViewClass() {
		// An unset preference counts as PORTRAIT_WEB, and so does any value other than PORTRAIT,
		// LANDSCAPE or SENSOR; SENSOR picks by the device's orientation at the time of the call.
		String screenSetting = PreferenceManager.getDefaultSharedPreferences(this).getString("screenOrientation", "PORTRAIT_WEB");
		if (screenSetting.equals("PORTRAIT")) {
			return MainViewPortraitActivity.class;
		} else if (screenSetting.equals("LANDSCAPE")) {
			return MainViewActivity.class;
		} else if (screenSetting.equals("SENSOR")) {
			return Utility.isPortrait(this) ? MainViewPortraitActivity.class : MainViewActivity.class;
		}
		return MainViewPortraitWebActivity.class;
	}

	public void openSettings() {
		Intent intent = new Intent(this, SettingViewActivity.class);
		intent.putExtra("changed", false);
		startActivityForResult(intent, Constants.CODE_REQUEST);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any other item returns false, so subclasses can call super first and then handle their
		// own items.
		if (item.getItemId() == R.id.menu_settings) {
			openSettings();
			return true;
		}
		return false;
	}

	/**
	 * Asks for the basic permissions still missing; true when it asked.
	 */
	protected boolean initBasicPermissions() {
		// Before Android 6 permissions are granted at install, so nothing is asked and false is
		// returned.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return false;
		}
		List<String> missing = new ArrayList<String>();
		for (String permission : BASIC_PERMISSIONS) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (missing.isEmpty()) {
			return false;
		}
		// Only the missing ones are requested; with phone state already granted, for example, the
		// prompt lists storage and location. The answer comes back under CODE_BASIC_PERMISSIONS.
		requestPermissions(missing.toArray(new String[missing.size()]), CODE_BASIC_PERMISSIONS);
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == CODE_BASIC_PERMISSIONS) {
			onRequestBasicPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Empty hook for subclasses that must react once the basic permission prompt is answered.
	 */
	protected void onRequestBasicPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	public void showAlert(Exception e) {
		// An exception without a message falls back to toString, which still shows its class name.
		String message = e.getMessage() == null ? e.toString() : e.getMessage();
		showAlert(getString(R.string.ERROR_TEXT), message);
	}

	public void showAlert(final String title, final String message) {
		// Built and shown on the UI thread, so showAlert may be called from worker threads while
		// the flag and queue are read and changed on one thread.
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog dialog = new AlertDialog.Builder(BaseActivity.this).setTitle(title).setMessage(message)
						.setPositiveButton(R.string.ok, null).create();
				// Every dialog, shown now or queued, hands on to the next queued item when
				// dismissed.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface d) {
						showNextAlert();
					}
				});
				// An alert arriving while another is up waits in arrival order instead of stacking
				// on top.
				if (showingAlert) {
					alerts.add(dialog);
				} else {
					showingAlert = true;
					dialog.show();
				}
			}
		});
	}

	/**
	 * Runs the task once the alerts queued now are dismissed, at once when none is showing.
	 */
	public void runAfterAlert(final Runnable task) {
		runOnUiThread(new Runnable() {
			public void run() {
				// A task lands behind the alerts already queued, so it runs only once all of them,
				// not just the visible one, are dismissed.
				if (showingAlert) {
					alerts.add(task);
				} else {
					task.run();
				}
			}
		});
	}

	/**
	 * Clears the flag, then takes items from the front: runnables run at once, and the loop stops
	 * at the first dialog, which sets the flag again. A queue of task A, dialog B, task C runs A,
	 * shows B, and leaves C until B is dismissed.
	 */
	private void showNextAlert() {
		showingAlert = false;
		while (!showingAlert && !alerts.isEmpty()) {
			Object next = alerts.remove(0);
			if (next instanceof AlertDialog) {
				showingAlert = true;
				((AlertDialog) next).show();
			} else {
				((Runnable) next).run();
			}
		}
	}

	public Typeface getMSYHFontTypeface() {
		if (msyhTypeface == null) {
			msyhTypeface = Typeface.createFromAsset(getAssets(), "fonts/msyh.ttf");
		}
		return msyhTypeface;
	}

	public Typeface getMSYHBoldFontTypeface() {
		if (msyhBoldTypeface == null) {
			msyhBoldTypeface = Typeface.createFromAsset(getAssets(), "fonts/msyhbd.ttf");
		}
		return msyhBoldTypeface;
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		addSpeechControls();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		addSpeechControls();
	}

	private void addSpeechControls() {
		// Inflated without a parent and added through addContentView, so it floats over the layout
		// at the bottom, full width and only as tall as its contents.
		speechControls = getLayoutInflater().inflate(R.layout.speechcontrols, null);
		addContentView(speechControls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		final EditText input = (EditText) speechControls.findViewById(R.id.speechInput);
		speechControls.findViewById(R.id.speechSend).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String text = input.getText().toString();
				// Empty input is ignored and the field is left as it is.
				if (StringUtil.isNullOrEmpty(text)) {
					return;
				}
				AIUtility ai = AIUtility.getInstance();
				// With no sessionKey_QR the text goes to single mode, otherwise to paired mode;
				// the field is cleared only after a non-empty send.
				if (StringUtil.isNullOrEmpty(ai.sessionKey_QR)) {
					ai.handleSingleModeInputText(text);
				} else {
					ai.handlePaireModeInputText(text);
				}
				input.setText("");
			}
		});
		showSpeechControls();
	}

	private void showSpeechControls() {
		AIUtility ai = AIUtility.getInstance();
		// The flag follows AIUtility.available even before a panel exists; onResume can run this
		// before any layout is set, which the null check covers.
		ai.isSpeechControlShow = ai.available;
		if (speechControls != null) {
			speechControls.setVisibility(ai.available ? View.VISIBLE : View.GONE);
		}
	}
}
