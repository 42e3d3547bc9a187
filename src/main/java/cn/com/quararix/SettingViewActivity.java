/*
 * Builds a settings screen in code for picking one of three server slots and editing that slot's
 * address, user name and password, along with auto-download, landscape, orientation and log
 * options. The three credential fields are stored under per-slot keys such as "ServerAddr2", so
 * choosing another slot re-keys and reloads those fields through the three init methods. Every
 * accepted change sets a "changed" flag on the launching intent and refreshes the Connector. On
 * back, that flag decides whether CODE_EXIT_RESTART is returned. The activity keeps itself in
 * Utility.activities from creation until it is destroyed.
 */
package cn.com.quararix;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;

import cn.com.quararix.core.Config;
import cn.com.quararix.core.Connector;
import cn.com.quararix.core.Constants;
import cn.com.quararix.core.Utility;

public class SettingViewActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
	/**
	 * Kept as fields because onPreferenceChange re-keys and reloads them when the slot changes.
	 */
	private ListPreference serverIndexPref;
	private EditTextPreference serverAddrPref;
	private EditTextPreference userNamePref;
	private EditTextPreference passwordPref;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setPreferenceScreen(createPreferenceHierarchy());
		// Paired with the removal in onDestroy, so the shared list only holds live activities.
		Utility.activities.add(this);
	}

	@Override
	protected void onDestroy()
	{
		Utility.activities.remove(this);
		super.onDestroy();
	}
	private PreferenceScreen createPreferenceHierarchy()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Requests sensor portrait whenever the device is not currently in portrait, before the
		// screen is built.
		if (!Utility.isPortrait(this))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		
		// The slot whose credentials the edit fields load first; it is "1" if nothing has been
		// stored yet.
		String index = sp.getString("ServerIndex", "1");
		
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		PreferenceCategory category = new PreferenceCategory(this);
		category.setTitle(Config.getInstance().getCurrentContext().getString(R.string.SYSTEM_CONFIG_TEXT));
		root.addPreference(category);
		
		serverIndexPref = new ListPreference(this);
		serverIndexPref.setKey("ServerIndex");
		String serverTitle = Config.getInstance().getCurrentContext().getString(R.string.SERVER_TEXT);
		serverIndexPref.setTitle(serverTitle);
		serverIndexPref.setOnPreferenceChangeListener(this);
		
		String strUseServerIndex = sp.getString("ServerIndex", "1");
		// A stored "Demo" value shows the demo label, while any other value shows the server title
		// plus the number, so "2" becomes the title followed by "2".
		if(strUseServerIndex.equals("Demo")){
			strUseServerIndex = Config.getInstance().getCurrentContext().getString(R.string.DEMO_TEXT);
			serverIndexPref.setSummary(strUseServerIndex);
		}
		else{
			serverIndexPref.setSummary(serverTitle + strUseServerIndex);
		}
		// Labels show the title plus a digit, but only the digit is stored, and that digit becomes
		// the suffix of the credential keys.
		serverIndexPref.setEntries(new String[] { serverTitle + "1", serverTitle +"2", serverTitle + "3"});
		serverIndexPref.setEntryValues(new String[] { "1", "2", "3" });
		serverIndexPref.setDefaultValue("1");
		category.addPreference(serverIndexPref);
		
		serverAddrPref = new EditTextPreference(this);
		String serverAddrTitle = Config.getInstance().getCurrentContext().getString(R.string.serveraddr);
		serverAddrPref.setDialogTitle(serverAddrTitle + "：");
		serverAddrPref.setTitle(serverAddrTitle + "：");
		// Runs after the field is constructed because initServerAddrPref sets its key, text and
		// summary through the field.
		initServerAddrPref(index);
		
		// The URI input variation gives a keyboard suited to typing addresses.
		serverAddrPref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		serverAddrPref.setOnPreferenceChangeListener(this);
		category.addPreference(serverAddrPref);
		
		userNamePref = new EditTextPreference(this);
		String userNameTitle = Config.getInstance().getCurrentContext().getString(R.string.username);
		userNamePref.setDialogTitle(userNameTitle);
		userNamePref.setTitle(userNameTitle);
		initUserNamePref(index);
		
		userNamePref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
		userNamePref.setOnPreferenceChangeListener(this);
		category.addPreference(userNamePref);

		
		passwordPref = new EditTextPreference(this);
		String passwordTitle = Config.getInstance().getCurrentContext().getString(R.string.password);
		passwordPref.setTitle(passwordTitle);
		passwordPref.setDialogTitle(passwordTitle);
		initPasswordPref(index);
		// The password variation masks characters in the edit dialog. The summary shows only
		// asterisks.
		passwordPref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordPref.setOnPreferenceChangeListener(this);
		category.addPreference(passwordPref);
		
		// Auto-download defaults to on when it has never been stored.
		boolean autodownload = sp.getBoolean("AUTODOWNLOAD", true);
		CheckBoxPreference checkPref = new CheckBoxPreference(this);
		checkPref.setKey("AUTODOWNLOAD");
		String downLoadTitle = Config.getInstance().getCurrentContext().getString(R.string.AUTO_OFFLINE_PACKAGE_TEXT);
		checkPref.setTitle(downLoadTitle);
		checkPref.setChecked(autodownload);
		category.addPreference(checkPref);

		// Landscape is off by default.
		boolean allowLandscape = sp.getBoolean("ALLOWLANDSCAPE", false);
		CheckBoxPreference allowLandscapePref = new CheckBoxPreference(this);
		allowLandscapePref.setKey("ALLOWLANDSCAPE");
		String allowLandscapeTitle = Config.getInstance().getCurrentContext().getString(R.string.BROWSE_REPORT_ALLOW_LANDSCAPE);
		allowLandscapePref.setTitle(allowLandscapeTitle);
		allowLandscapePref.setChecked(allowLandscape);
		category.addPreference(allowLandscapePref);

		ListPreference screenOrientationPref = new ListPreference(this);
		screenOrientationPref.setKey("screenOrientation");
		String screenOrientationTitle = Config.getInstance().getCurrentContext().getString(R.string.SCREEN_ORIENTATION_TEXT);
		screenOrientationPref.setTitle(screenOrientationTitle);
		screenOrientationPref.setDialogTitle(screenOrientationTitle);
		screenOrientationPref.setEntries(new String[] { Config.getInstance().getCurrentContext().getString(R.string.DEVICE_ORIENTATION_TEXT),
				Config.getInstance().getCurrentContext().getString(R.string.HORIZONTAL_TEXT),
				Config.getInstance().getCurrentContext().getString(R.string.VERTICAL_TEXT),
				Config.getInstance().getCurrentContext().getString(R.string.VERTICAL_WEB_PAGE_TEXT) });
		screenOrientationPref.setEntryValues(new String[] { "SENSOR", "LANDSCAPE", "PORTRAIT", "PORTRAIT_WEB" });
		screenOrientationPref.setDefaultValue("PORTRAIT_WEB");
		screenOrientationPref.setOnPreferenceChangeListener(this);
		category.addPreference(screenOrientationPref);
		// Read after the preference is attached, so the label matches the stored value or the
		// "PORTRAIT_WEB" default.
		screenOrientationPref.setSummary(screenOrientationPref.getEntry());

		category.addPreference(new LogPreference(this));
		
		return root;
	}
	
	/**
	 * Loads the slot's saved password, or the resource default for that slot when none is saved.
	 * The key is set before setText so the text goes to "Password" plus the index and not to the
	 * previous slot's key. For "Demo" the field is disabled and blanked.
	 */
	private void initPasswordPref(String index)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String defaultPortalPassword = sp.getString("Password" + index,Config.getInstance().getCurrentContext().getString(Utility.getDefaultPasswordRes(index)));
		boolean enabled = !index.equals("Demo");
		passwordPref.setEnabled(enabled);
		passwordPref.setKey("Password" + index);
		passwordPref.setText(enabled ? defaultPortalPassword : "");
		// An empty password clears the summary, so a previous slot's mask does not remain.
		if(defaultPortalPassword != null && !defaultPortalPassword.equals("")){
			passwordPref.setSummary(enabled ? "********" : "");
		} else {
			passwordPref.setSummary("");
		}
	}
	
	/**
	 * Same pattern as the password, using "UserName" plus the index. The summary shows the name
	 * itself, or nothing for "Demo".
	 */
	private void initUserNamePref(String index)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String defaultPortalUserName = sp.getString("UserName" + index,Config.getInstance().getCurrentContext().getString(Utility.getDefaultUserNameRes(index)));
		boolean enabled = !index.equals("Demo");
		userNamePref.setEnabled(enabled);
		userNamePref.setKey("UserName" + index);
		userNamePref.setText(enabled ? defaultPortalUserName : "");
		userNamePref.setSummary(!enabled ? "" : defaultPortalUserName);
	}
	
	/**
	 * Same pattern, using "ServerAddr" plus the index. The stored address is shown as the summary,
	 * or nothing for "Demo".
	 */
	private void initServerAddrPref(String index)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String defaultPortalAddress = sp.getString("ServerAddr" + index,Config.getInstance().getCurrentContext().getString(Utility.getDefaultServerRes(index)));
		boolean enabled = !index.equals("Demo");
		serverAddrPref.setEnabled(enabled);
		serverAddrPref.setKey("ServerAddr" + index);
		serverAddrPref.setText(enabled ? defaultPortalAddress : "");
		serverAddrPref.setSummary(!enabled ? "" : defaultPortalAddress);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The flag lives in the activity's intent, so it survives until onBackPressed reads it. It
		// is set for every preference that reports a change here.
		getIntent().putExtra("changed", true);
		// The listener runs before the new value is saved, so the Connector refresh happens while
		// the previous value is still stored.
		Connector.getInstance().refresh();
		// Prefix matching is needed because these keys carry the slot suffix, for example
		// "UserName3".
		if (preference.getKey().startsWith("ServerAddr"))
			preference.setSummary((String)newValue);
		else if (preference.getKey().startsWith("UserName"))
			preference.setSummary((String)newValue);
		else if (preference.getKey().startsWith("Password"))
		{
			// Mirrors initPasswordPref: a non-empty value is masked, and an empty one clears the
			// summary.
			if(newValue != null && !((String)newValue).equals("")){
				preference.setSummary("********");
			}
			else{
				preference.setSummary("");
			}
		}
		else if (preference.getKey().equals("screenOrientation"))
		{
			// The value is compared against the entry values set in createPreferenceHierarchy. The
			// choice is applied to this screen at once through setRequestedOrientation.
			Object screenOrientation = newValue;
			if(screenOrientation.equals("SENSOR"))
			{
				preference.setSummary(Config.getInstance().getCurrentContext().getString(R.string.DEVICE_ORIENTATION_TEXT));
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
			else if(screenOrientation.equals("LANDSCAPE"))
			{
				preference.setSummary(Config.getInstance().getCurrentContext().getString(R.string.HORIZONTAL_TEXT));
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
			else if(screenOrientation.equals("PORTRAIT"))
			{
				preference.setSummary(Config.getInstance().getCurrentContext().getString(R.string.VERTICAL_TEXT));
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
			else if(screenOrientation.equals("PORTRAIT_WEB"))
			{
				preference.setSummary(Config.getInstance().getCurrentContext().getString(R.string.VERTICAL_WEB_PAGE_TEXT));
				// PORTRAIT_WEB requests the same sensor portrait as PORTRAIT, and only the summary
				// differs here.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		}
		else if (preference.getKey().equals("ServerIndex"))
		{
			// The new index has not been saved yet, so it is passed to the init methods directly
			// rather than read back from SharedPreferences.
			String index = (String)newValue;
			
			initServerAddrPref(index);
			initUserNamePref(index);
			initPasswordPref(index);
			
			String strUseServerIndex = "";
			if(index.equals("Demo"))
			{
				strUseServerIndex = Config.getInstance().getCurrentContext().getString(R.string.DEMO_TEXT);
				serverIndexPref.setSummary(strUseServerIndex);
			}
			else
			{
				strUseServerIndex = Config.getInstance().getCurrentContext().getString(R.string.SERVER_TEXT) + index;
				serverIndexPref.setSummary(strUseServerIndex);
			}
		}
		// Returning true accepts every change, so the new value is then saved.
		return true;
	}
	@Override
	public void onBackPressed(){
		// Defaults to false when no change has set the flag.
		boolean changed = getIntent().getExtras().getBoolean("changed",false);
		if(changed){
			// CODE_EXIT_RESTART tells the caller that settings changed. Otherwise the result is left
			// at its default.
			setResult(Constants.CODE_EXIT_RESTART);
		}
		// Calls finish directly, so the result set above is what the caller receives.
		finish();
	}
}
