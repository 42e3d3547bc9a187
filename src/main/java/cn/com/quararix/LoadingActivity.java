/*
 * Startup screen that decides where the app goes first. onCreate sets up a portrait layout, a
 * spinning image and the Connector. The first eligible onResume asks for basic permissions and
 * then calls internalResume. internalResume, through Utility.queueExecute, refreshes the unpacked
 * offline assets from offline.zip when needed, logs in, and opens either the main view or
 * LoginViewActivity for a result. onActivityResult either reconnects and logs in again after a
 * restart code, or finishes this screen.
 */
package cn.com.quararix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;

import cn.com.quararix.core.Config;
import cn.com.quararix.core.Connector;
import cn.com.quararix.core.Constants;
import cn.com.quararix.core.InvokeResult;
import cn.com.quararix.core.LoginResult;
import cn.com.quararix.core.StringUtil;
import cn.com.quararix.core.Utility;
import cn.com.quararix.plugin.IQuararixPlugin;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadingActivity extends BaseActivity
{
	/**
	 * Set on the first onResume that reaches the permission step, so later resumes neither request
	 * permissions again nor rerun internalResume from there.
	 */
	private boolean isRequestedBasicPermissions;
	/**
	 * Created in onCreate; unzipOffline posts the loading-text runnables through it, so
	 * unzipOffline must not run before onCreate.
	 */
	private Handler handler = null;
	/**
	 * Set only by showMainView; once true, onResume skips the permission step and internalResume
	 * entirely.
	 */
	private boolean mainViewLoaded;

	/**
	 * Shows the loading text while offline.zip is being unpacked; hideTextHandle hides it again
	 * afterwards.
	 */
	Runnable showTextHandle = new Runnable()
	{
		@Override
		public void run()
		{
			findViewById(R.id.textViewLoading).setVisibility(View.VISIBLE);
		}
	};
	
	Runnable hideTextHandle = new Runnable()
	{
		@Override
		public void run()
		{
			findViewById(R.id.textViewLoading).setVisibility(View.GONE);
		}
	};
	
	/**
	 * Calls the base onResumeWithoutCheckLogin instead of super.onResume. When
	 * initBasicPermissions returns false, internalResume runs at once; when it returns true, only
	 * onRequestBasicPermissionsResult continues the startup.
	 */
	protected void onResume()
	{
		super.onResumeWithoutCheckLogin();
		
		MobclickAgent.onResume(this);
		
		if(!mainViewLoaded && !isRequestedBasicPermissions)
		{
			isRequestedBasicPermissions = true;
			if(!initBasicPermissions())
			{
				internalResume();
			}
		}
		
	}

	/**
	 * Rechecks each requested permission with checkSelfPermission rather than reading
	 * grantResults. If any is still denied, startup stops at a dialog whose only button ends the
	 * process. Example: permissions [A, B] with B denied gives lostPermissions = [B], so the
	 * dialog appears and internalResume is not called.
	 */
	@Override
	protected void onRequestBasicPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		ArrayList<String> lostPermissions = new ArrayList<>();
		
		for(String permission : permissions)
		{
			int hasPermission = ContextCompat.checkSelfPermission(this, permission);
			if(hasPermission != PackageManager.PERMISSION_GRANTED)
			{
				lostPermissions.add(permission);
			}
		}
		
		if(lostPermissions.isEmpty())
		{
			internalResume();
		}
		else
		{
			new AlertDialog.Builder(this).setMessage(R.string.permission_lost).setPositiveButton("yes", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Runtime.getRuntime().exit(0);
				}
			}).create().show();
		}
	}

	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	// 提示输入密码
	private void showInputPassword()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(Config.getInstance().getCurrentContext().getString(R.string.PLEASE_ENTER_PWD_TEXT) + "：");
		final EditText input = new EditText(this);
		// The typed characters are masked.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		builder.setView(input);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String password = input.getText().toString();
				if (password != null)
				{
					Connector.getInstance().setPassword(password);
					try
					{
						LoginResult result = Connector.getInstance().login();
						if (result == LoginResult.SUCCEED || result == LoginResult.ALREADY)
						{
							new File(getFilesDir(), "inputPassword").delete();
							internalResume();
							return;
						}
					}
					catch (IOException e)
					{
						showAlert(e);
					}
					catch (JSONException e)
					{
						showAlert(e);
					}
					try
					{
						int errors = 1;
						File file = new File(getFilesDir(), "inputPassword");
						if (file.exists())
						{
							BufferedReader reader = new BufferedReader(new FileReader(file));
							errors += Integer.parseInt(reader.readLine());
							reader.close();
							if (errors >= 3)
							{
								String msg1 = Config.getInstance().getCurrentContext().getString(R.string.PWD_ERROR_TEXT);
								String msg2 = Config.getInstance().getCurrentContext().getString(R.string.INPUT_PWD_MANAY_TIMES);
								showAlert(msg1, msg2);
								deleteOffline();
							}
						}
						FileWriter writer = new FileWriter(file);
						writer.write("" + errors);
						writer.close();
						if (errors < 3)
						{
							String msg1 = Config.getInstance().getCurrentContext().getString(R.string.PWD_ERROR_TEXT);
							String msg2 = Config.getInstance().getCurrentContext().getString(R.string.PLEASE_ENTER_RIGHT_PWD_TEXT);
							showAlert(msg1, msg2);
						}
						runAfterAlert(new Runnable()
						{
							public void run()
							{
								showInputPassword();
							}
						});
					}
					catch (NumberFormatException e)
					{
						showAlert(e);
					}
					catch (FileNotFoundException e)
					{
						showAlert(e);
					}
					catch (IOException e)
					{
						showAlert(e);
					}
				}
			}
		});
		builder.setNegativeButton(R.string.menu_settings, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				Intent intent = new Intent(LoadingActivity.this, SettingViewActivity.class);
				intent.putExtra("changed", false);
				startActivity(intent);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		});
		builder.show();
	}

	// 删除离线文件
	protected void deleteOffline()
	{
		File dir = new File(Utility.getFilesDir(), "offline");
		deleteFile(dir);
	}

	/**
	 * Deletes depth-first, because File.delete cannot remove a non-empty directory. listFiles
	 * returns null for a plain file, which ends the recursion; the results of delete are not
	 * checked.
	 */
	private void deleteFile(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
		{
			for(File child : children)
				deleteFile(child);
		}
		file.delete();
	}

	// 登录
	protected void internalResume()
	{
		// The queued Callable returns false on both of its exits; its work is the side effect of
		// starting the next activity.
		Utility.queueExecute(new Callable<Boolean>()
		{
			@Override
			public Boolean call() throws Exception
			{
				
				// With no plugin, both offline support and auto-login default to true.
				IQuararixPlugin plugin = Config.getInstance().getPlugin();
				boolean needOffineFunc = true;
				if(plugin != null)
					needOffineFunc = plugin.needOffineFunc();
				
				if (needOffineFunc)
				{
					try
					{
						// offline.done holds the R.string.version_d text written by unzipOffline.
						// Unpacking repeats when the marker is missing or holds any other string.
						File dirOffline = new File(Utility.getFilesDir(), "offline");
						if (!dirOffline.exists())
						{
							dirOffline.mkdir();
						}
						File fileOfflineDone = new File(Utility.getFilesDir(), "offline/offline.done");
						if(!fileOfflineDone.exists())
						{
							unzipOffline();
						}
						else
						{
							FileInputStream fis = new FileInputStream(fileOfflineDone);
							byte[] bytes = new byte[fis.available()];
							fis.read(bytes);
							String version = new String(bytes);
							fis.close();
							if (!getString(R.string.version_d).equals(version))
							{
								unzipOffline();
							}
						}
					}
					catch (FileNotFoundException e)
					{
						unzipOffline();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				Log.i("quararix", "loading activity : begin unzip");
				// These two unpack steps run on every start, whether or not offline support is
				// wanted.
				LoginViewActivity.unzipLogin();
				MainViewPortraitWebActivity.unzipOffline();
				// This branch runs when checkNetWorkStatus returns false; the plain login() result
				// decides between offline mode and the login window.
				if (!Connector.checkNetWorkStatus())
				{
					LoginResult result = Connector.getInstance().login();
					// The offline main view opens only for an OFFLINE result with offline support
					// on; every other result, SUCCEED included, opens LoginViewActivity.
					if (result == LoginResult.OFFLINE && needOffineFunc)
					{
						Intent intent = new Intent(LoadingActivity.this, getMainViewClass());
						startActivityForResult(intent, Constants.CODE_REQUEST);
					}
					else
					{
						Intent intent = new Intent(LoadingActivity.this, LoginViewActivity.class);
						startActivityForResult(intent, Constants.CODE_REQUEST);
					}
				}
				else
				{
					boolean needAutoLogin = true;  
					if(plugin != null)
						needAutoLogin = plugin.needAutoLogin();
					
					if (needAutoLogin)
					{
						// Credentials are kept per server slot: ServerIndex (default "1") selects
						// keys such as ServerAddr1, UserName1 and Password1. Each key falls back
						// to a string resource that Utility picks for that index.
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoadingActivity.this);
						String serverIndex = prefs.getString("ServerIndex", "1");
						String server = prefs.getString("ServerAddr" + serverIndex, Config.getInstance().getCurrentContext().getString(Utility.getDefaultServerRes(serverIndex)));
						String userName = prefs.getString("UserName" + serverIndex, Config.getInstance().getCurrentContext().getString(Utility.getDefaultUserNameRes(serverIndex)));
						String password = prefs.getString("Password" + serverIndex, Config.getInstance().getCurrentContext().getString(Utility.getDefaultPasswordRes(serverIndex)));
						// Login is tried only when server, user name and password are all
						// non-empty. Otherwise, or if login throws, result stays FAIL and the
						// login screen opens.
						LoginResult result = LoginResult.FAIL;
						if (!StringUtil.isNullOrEmpty(server) && !StringUtil.isNullOrEmpty(userName) && !StringUtil.isNullOrEmpty(password))
						{
							try
							{
								result = Connector.getInstance().login(userName, password);
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						if (result == LoginResult.SUCCEED || result == LoginResult.ALREADY)
						{
							if(Connector.getInstance().isConnected())
							{
								// A server demand for a password change closes the connection and
								// opens the login screen alone.
								InvokeResult invokeResult = Connector.getInstance().remoteInvoke("UserService", "isNeedEnforceChangePassword", new String[] { userName });
								// Counts as a demand only when the call succeeded and its result
								// text parses as "true" (ignoring case); a null result or any
								// other text lets startup continue to the main view.
								if (invokeResult != null && invokeResult.isSucceed() && Boolean.parseBoolean(invokeResult.getResult().toString()))
								{
									Connector.getInstance().close();
									Intent intent = new Intent(LoadingActivity.this, LoginViewActivity.class);
									startActivityForResult(intent, Constants.CODE_REQUEST);
									return false;
								}
							}
							// Also reached when isConnected is false after a successful login,
							// skipping the password-change check.
							Intent intent = new Intent(LoadingActivity.this, getMainViewClass());
							startActivityForResult(intent, Constants.CODE_REQUEST);
						}
						else
						{
							Intent intent = new Intent(LoadingActivity.this, LoginViewActivity.class);
							startActivityForResult(intent, Constants.CODE_REQUEST);
						}
					}
					else
					{
						Intent intent = new Intent(LoadingActivity.this, LoginViewActivity.class);
						startActivityForResult(intent, Constants.CODE_REQUEST);
					}
				}
				Log.i("quararix", "loading activity : end unzip");
				return false;
			}
		});
	}

	// 解压离线数据
	private void unzipOffline() throws IOException
	{
		// If the offline.zip asset cannot be opened, returns without touching any file or writing
		// the marker, so every later start tries again.
		InputStream is = null;
		try
		{
			is = getAssets().open("offline.zip");
		}
		catch (Exception e)
		{
			return;
		}
		// The view change goes through Utility.post and then handler, because this method runs
		// inside the queued Callable.
		Utility.post(new Runnable()
		{
			@Override
			public void run()
			{
				handler.post(showTextHandle);
			}
		});
		ZipInputStream zis = new ZipInputStream(is);
		File filesDir = Utility.getFilesDir();
		if (!filesDir.exists())
		{
			filesDir.mkdir();
		}
		unzip(zis, filesDir);
		zis.close();

		// The marker is written only after every entry was extracted; an exception during
		// extraction leaves it unwritten, so the next start unpacks again.
		File file = new File(Utility.getFilesDir(), "offline/offline.done");
		file.createNewFile();
		String version = getString(R.string.version_d);
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(version.getBytes());
		fos.close();
		
		Utility.post(new Runnable()
		{
			@Override
			public void run()
			{
				handler.post(hideTextHandle);
			}
		});
	}

	/**
	 * Walks the archive entry by entry. An entry whose name contains offlinepagelist.json is never
	 * written to disk: its bytes are collected in memory and parsed as a JSON array of offline
	 * records. Other entries not ending in "/" are written under dst, creating parent folders as
	 * needed; directory entries are skipped. The stream is closed at the end.
	 */
	private void unzip(ZipInputStream zis, File dst) throws IOException, FileNotFoundException
	{
		dst.mkdirs();
		String dstPath = dst.getCanonicalPath();

		ZipEntry entry = zis.getNextEntry();
		byte[] buffer = new byte[4096];
		while (entry != null)
		{
			if (entry.getName().indexOf("offlinepagelist.json") != -1)
			{
				OutputStream out = new ByteArrayOutputStream();
				int count = 0;
				while ((count = zis.read(buffer)) >= 0)
				{
					out.write(buffer, 0, count);
				}
				// Decoded with the platform default charset.
				String offlinelist = out.toString();
				try
				{
					JSONArray array = new JSONArray(offlinelist);
					// Each record first removes any registered offline entry with the same id and
					// alias, so re-unpacking replaces rather than duplicates. A record that fails
					// to parse stops the loop: in a three-record list with a bad second record,
					// only the first is added.
					for (int i = 0; i < array.length(); i++)
					{
						JSONObject offline = array.getJSONObject(i);
						Config.getInstance().deleteSameNameOffline(offline.getString("id"), offline.getString("alias"));
						Config.getInstance().addOffline(offline);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				out.close();
			}
			else if (!entry.getName().endsWith("/"))
			{
				// The entry name is appended to the canonical destination path exactly as stored
				// in the archive.
				String name = dstPath + "/" + entry.getName();
				File file = new File(name);
				file.getParentFile().mkdirs();
				OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
				int count = 0;
				while ((count = zis.read(buffer)) >= 0)
				{
					out.write(buffer, 0, count);
				}
				out.close();
			}
			entry = zis.getNextEntry();
		}
		zis.close();
	}

	/**
	 * Orientation is forced to sensor portrait when the device is not already portrait. Handler
	 * and Connector are set up here, before onResume can start internalResume; Connector.init uses
	 * the application context.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		IQuararixPlugin plugin = Config.getInstance().getPlugin();
		if(plugin != null)
			plugin.startLogToFile();
		
		if (!Utility.isPortrait(this))
		{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		setContentView(R.layout.loading);
		handler = new Handler();
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.loading);
		ImageView imageView = (ImageView) findViewById(R.id.imageViewLoading);
		imageView.startAnimation(anim);

		Connector.init(getApplicationContext());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.loading, menu);
		return true;
	}

	/**
	 * On any result other than the restart code, the base class's pending alerts and showing flag
	 * are cleared, and this screen finishes with RESULT_OK.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// CODE_EXIT_RESTART: the network connector settings were changed
		if (resultCode == Constants.CODE_EXIT_RESTART)
		{
			// The Connector is closed and re-initialised with this activity before logging in
			// again. FAIL shows an alert unless isPreventAlert is set; any other result opens the
			// main view. An IO or JSON error shows that error, and runAfterAlert then queues the
			// main view.
			Connector.getInstance().close();
			Connector.init(this);

			try
			{
				LoginResult result = Connector.getInstance().login();
				if (result == LoginResult.FAIL)
				{
					if (!Connector.getInstance().isPreventAlert())
					{
						this.showAlert(Config.getInstance().getCurrentContext().getString(R.string.ERROR_TEXT), Config.getInstance().getCurrentContext().getString(R.string.LOGIN_FAIL_TEXT));
					}
				}
				else
				{
					showMainView();
				}
			}
			catch (IOException e)
			{
				this.showAlert(e);
				this.runAfterAlert(new Runnable()
				{
					@Override
					public void run()
					{
						showMainView();
					}
				});
			}
			catch (JSONException e)
			{
				this.showAlert(e);
				this.runAfterAlert(new Runnable()
				{
					@Override
					public void run()
					{
						showMainView();
					}
				});
			}
		}
		else
		{
			this.setResult(RESULT_OK);
			this.showingAlert = false;
			if (this.alerts != null)
			{
				this.alerts.clear();
			}
			this.finish();
		}
	}

	/**
	 * Marks the main view as loaded so later onResume calls skip the startup sequence, then opens
	 * the class from getMainViewClass.
	 */
	private void showMainView()
	{
		mainViewLoaded = true;
		this.startActivityForResult(new Intent(this, getMainViewClass()), Constants.CODE_REQUEST);
	}
}
