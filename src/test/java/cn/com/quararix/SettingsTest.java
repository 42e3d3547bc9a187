/*
 * Exercises SettingViewActivity through its preference objects. A value is first offered to a
 * preference's change listener and stored only if accepted, as the list or text dialog would do,
 * and then the screen is left with back. Leaving ends with result code -2, which the tests pass to
 * LoadingActivity.onActivityResult to see which main view it starts next. Further tests cover the
 * SENSOR choice under the landscape qualifier, per-slot server addresses read back through
 * Connector, and the log export that mails a zip.
 */
package cn.com.quararix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.com.quararix.core.Connector;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/** The settings, among them the main view the app opens. */
public class SettingsTest extends AppTestBase {
	/**
	 * Each call starts a new settings screen with the "changed" extra set to false.
	 */
	private SettingViewActivity settings() {
		return start(SettingViewActivity.class, new Intent(app, SettingViewActivity.class).putExtra("changed", false));
	}

	/** Chooses the value as the list's dialog does, then leaves the settings. */
	private void choose(String key, String value) {
		SettingViewActivity settings = settings();
		Preference preference = settings.findPreference(key);
		// A value the listener refuses is never stored, as with the dialog; any preference that is
		// not a list is assumed to be an EditTextPreference, and the cast fails otherwise.
		if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
			if (preference instanceof ListPreference) {
				((ListPreference) preference).setValue(value);
			} else {
				((EditTextPreference) preference).setText(value);
			}
		}
		settings.onBackPressed();
		// -2 is the result code the restart path below replays into LoadingActivity.
		assertEquals(-2, shadowOf(settings).getResultCode());
	}

	private String mainViewAfterRestart(LoadingActivity loading) throws Exception {
		// Request code 1 with result -2 replays the return from settings, so the loading activity
		// chooses a main view again and the started intent names it.
		loading.onActivityResult(1, -2, null);
		return className(nextStarted());
	}

	@Test
	public void theChosenMainViewOpensAfterTheSettingsChange() throws Exception {
		saveDemoUser();
		knownDevice();
		LoadingActivity loading = start(LoadingActivity.class, null);
		settle();
		// With a saved user and a known device, the first start opens the portrait web view, which
		// the list also shows as its value.
		assertEquals(MainViewPortraitWebActivity.class.getName(), className(nextStarted()));
		ListPreference list = (ListPreference) settings().findPreference("screenOrientation");
		assertEquals("PORTRAIT_WEB", list.getValue());
		assertEquals(app.getString(R.string.VERTICAL_WEB_PAGE_TEXT), list.getSummary());

		choose("screenOrientation", "LANDSCAPE");
		// The same loading activity is reused for every choice: LANDSCAPE gives MainViewActivity,
		// PORTRAIT and SENSOR give MainViewPortraitActivity in this default portrait
		// configuration, and PORTRAIT_WEB gives the web view.
		assertEquals(MainViewActivity.class.getName(), mainViewAfterRestart(loading));
		choose("screenOrientation", "PORTRAIT");
		assertEquals(MainViewPortraitActivity.class.getName(), mainViewAfterRestart(loading));
		choose("screenOrientation", "SENSOR");
		assertEquals(MainViewPortraitActivity.class.getName(), mainViewAfterRestart(loading));
		choose("screenOrientation", "PORTRAIT_WEB");
		assertEquals(MainViewPortraitWebActivity.class.getName(), mainViewAfterRestart(loading));
	}

	@Test
	@Config(qualifiers = "land")
	public void theDeviceOrientationPicksTheLandscapeViewWhenWide() throws Exception {
		// Under the "land" qualifier the same SENSOR value leads to the landscape
		// MainViewActivity, unlike the portrait result in the test above.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("screenOrientation", "SENSOR").commit();
		LoginViewActivity login = login("demo", "demo123");
		bridge(login).openMainView();
		assertEquals(MainViewActivity.class.getName(), className(nextStarted()));
	}

	@Test
	public void eachServerSlotKeepsItsOwnAddressAndUser() throws Exception {
		// An address entered for the first slot becomes Connector's URL once the settings are
		// left.
		choose("ServerAddr1", "http://127.0.0.1:1/other");
		assertEquals("http://127.0.0.1:1/other", Connector.getInstance().getUrl());
		SettingViewActivity settings = settings();
		ListPreference slot = (ListPreference) settings.findPreference("ServerIndex");
		// Switching to slot 2 through the listener and then setting the value shows slot 2's
		// default address as its summary.
		slot.getOnPreferenceChangeListener().onPreferenceChange(slot, "2");
		slot.setValue("2");
		assertEquals(app.getString(R.string.DEFAULT_SERVER_ADDR2), settings.findPreference("ServerAddr2").getSummary());
		settings.onBackPressed();
		// After leaving, Connector uses slot 2's address, so the edit made to slot 1 does not
		// carry over.
		assertEquals("http://localhost:8081/quararix", Connector.getInstance().getUrl());
	}

	@Test
	public void exportLogMailsTheZippedLogs() throws Exception {
		// StartTest shows the log file exists after a start, and the zip below must contain it, so
		// the app is started first.
		start(LoadingActivity.class, null);
		settle();
		assertEquals(LoginViewActivity.class.getName(), className(nextStarted()));
		SettingViewActivity settings = settings();
		PreferenceCategory category = (PreferenceCategory) settings.getPreferenceScreen().getPreference(0);
		// The export control is taken as the first child of the view built for the last preference
		// in the first category, so reordering those preferences breaks this lookup.
		Preference log = category.getPreference(category.getPreferenceCount() - 1);
		LinearLayout view = (LinearLayout) log.getView(null, new ListView(settings));
		((Button) view.getChildAt(0)).performClick();

		// The started activity is a chooser whose EXTRA_INTENT holds the ACTION_SEND intent
		// carrying the zip.
		Intent mail = (Intent) shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The stream Uri's path is read as a file path, which assumes a file Uri.
		File zip = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		List<String> names = new ArrayList<String>();
		ZipFile file = new ZipFile(zip);
		for (ZipEntry entry : java.util.Collections.list(file.entries())) {
			names.add(entry.getName());
		}
		file.close();
		// The entry names are the failure message, so a missing file shows what the zip held.
		assertTrue(names.toString(), names.contains("SystemInfo.txt") && names.contains("quararix.log"));
	}
}
