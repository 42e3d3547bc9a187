/*
 * Keeps one shared, in-memory set of app settings (the tab tree, favorites, first page id and user
 * alias in a single JSON object) and rewrites the whole object to a private file on each change,
 * so the settings survive restarts. The file name depends on the saved server index and on the
 * current orientation, so a context must be set before anything is read or saved.
 * setCurrentContext loads the file only when nothing is loaded yet, while setOrientation reloads
 * it every time. Tree lookups walk the "tabs" array depth first through "hasChild" and "children".
 * A separate offline page list is loaded on first use and saved to its own file, and a system
 * config array is held only in memory.
 */
package cn.com.quararix.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import cn.com.quararix.BaseActivity;
import cn.com.quararix.R;
import cn.com.quararix.plugin.IQuararixPlugin;
import cn.com.quararix.plugin.QuararixPlugin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取和保存server的树形数据、首页信息、用户别名等的单实例类。具体内容存储在内存中方便随时获取，同时在硬盘上存储一份使之在应用重启后依旧有效。
 *
 */
public class Config {
	
	/**
	 * 唯一实例
	 */
	private static Config instance = new Config();
	/**
	 * 存储的配置内容
	 */
	private JSONObject config;
	/**
	 * 收藏夹内容
	 */
	private JSONArray favorites;
	/**
	 * 当前上下文
	 */
	private Context context;
	/**
	 * 当前页面方向
	 */
	private int orientation;

	/**
	 * Array of objects with "key" and "value" strings, read by getSystemConfigItem; it stays null
	 * until setSystemConfig is called and is never written to disk here.
	 */
	private JSONArray systemConfig = null;
	
	/**
	 * Smartbi移动端插件
	 */
	private IQuararixPlugin plugin;
	
	/**
	 * 获取唯一实例
	 */
	public static Config getInstance() {
		// The instance is built when the class loads, so every caller shares the same config,
		// favorites and context.
		return instance;
	}
	
	private Config() {
		try {
			// Any Throwable from building the plugin, errors included, is swallowed and leaves
			// plugin null, so callers of getPlugin must allow for null.
			plugin = new QuararixPlugin();            //初始化插件
		} catch (Throwable t) {
			
		}
	}
	
	public IQuararixPlugin getPlugin() {
		return plugin;
	}
	
	/**
	 * 获取当前上下文
	 */
	public Context getCurrentContext() {
		return context;
	}
	
	/**
	 * 设置当前上下文
	 * @param context
	 */
	public void setCurrentContext(Context context) {
		// The context is stored before any load, because getConfigName needs it to pick the file;
		// if a config is already loaded, a new context does not trigger a reload.
		this.context = context;
		if (config == null)
			reloadConfig();
	}
	
	/**
	 * 获取收藏夹数组
	 */
	public JSONArray getFavorites() {
		return favorites;
	}

	/**
	 * 追加到收藏夹
	 * @param id 收藏夹id
	 * @param alias 收藏夹别名
	 */
	public void addFavorite(String id, String alias) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", id);
			obj.put("alias", alias);
			// flag stays true unless a null hole left by removeFavorite is reused; e.g. with
			// favorites [A, null, C] the new entry takes index 1, and with [A, C] it is appended
			// at index 2.
			boolean flag = true;
			for (int i = 0; i < favorites.length(); i++) {
				if (favorites.get(i) == JSONObject.NULL) {
					favorites.put(i, obj);
					flag = false;
					break;
				}
			}
			if (flag)
				favorites.put(obj);
			// saveConfig puts the same array back under "favorites" and rewrites the whole file.
			this.saveConfig("favorites", favorites);
		} catch (JSONException e) {
			((BaseActivity)context).showAlert(e);
		}
	}

	/**
	 * 删除收藏夹action
	 * @param id 收藏夹id
	 */
	public void removeFavorite(String id) {
		try {
			for (int i = 0; i < favorites.length(); i++) {
				Object obj = favorites.get(i);
				if (obj != JSONObject.NULL && ((JSONObject)obj).getString("id").equals(id)) {
					// The slot is set to JSON null rather than removed, so the other favorites
					// keep their positions; addFavorite later refills the first such hole. Only
					// the first entry with this id is cleared.
					favorites.put(i, JSONObject.NULL);
					// The whole config, with the updated favorites, is written straight to the
					// current config file, and the method returns right after the first match.
					FileOutputStream os = context.openFileOutput(getConfigName(), Context.MODE_PRIVATE);
					config.put("favorites", favorites);
					os.write(config.toString().getBytes("UTF-8"));
					os.close();
					return;
				}
			}
		} catch (JSONException e) {
			((BaseActivity)context).showAlert(e);
		} catch (IOException e) {
			((BaseActivity)context).showAlert(e);
		}
	}
	
	/**
	 * 设置收藏夹已安排位置的收藏记录，要收藏的地方位置已存在则覆盖
	 * @param index 要插入的收藏夹位置
	 * @param id 收藏夹id
	 * @param alias 收藏夹别名
	 */
	public void setFavorite(int index, String id, String alias) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", id);
			obj.put("alias", alias);
			// Pads with nulls until the index exists; e.g. with length 2 and index 4, nulls go to
			// 2, 3 and 4, then slot 4 is overwritten, giving length 5. A lower index simply
			// overwrites that slot.
			int i = favorites.length();
			while (i <= index) {
				favorites.put(JSONObject.NULL);
				i++;
			}
			favorites.put(index, obj);
			this.saveConfig("favorites", favorites);
		} catch (JSONException e) {
			((BaseActivity)context).showAlert(e);
		}
	}
	
	/**
	 * 加载存放在本地的截图
	 * @param imageView 要加载到的目标imageview
	 * @param fileName 截图路径
	 */
	public void loadImageView(ImageView imageView, String fileName) {
		try {
			// Screenshots are read from the app's files dir under "screenshot/", and a missing or
			// unreadable file falls back to the bundled sample image.
			File file = new File(context.getFilesDir(), "screenshot/" + fileName);
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
			imageView.setImageDrawable(Drawable.createFromStream(bis, fileName));
			bis.close();
		} catch (FileNotFoundException e) {
			imageView.setImageResource(R.drawable.sample_screen_shot);
		} catch (IOException e) {
			imageView.setImageResource(R.drawable.sample_screen_shot);
		}
	}
	
	/**
	 * 将组件绘制成位图
	 * @param view 要保存的组件
	 */
	public Bitmap loadBitmapFromView(View view){
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		
		// getDrawingCache can return null, for example when the view is too large for the cache,
		// which is why there is a second path below.
		Bitmap orgBitmap = view.getDrawingCache();
		if(orgBitmap != null){
			// The copy is taken before the cache is disabled, because disabling it releases the
			// cached bitmap that orgBitmap points to.
			Bitmap bmp = orgBitmap.copy(Bitmap.Config.ARGB_8888, false);
			view.setDrawingCacheEnabled(false);
			return bmp;
		}else{
			// Draws the view into a new bitmap at its measured size; if the view has not been
			// measured, a width or height of 0 makes createBitmap throw.
			int measuredw = view.getMeasuredWidth();
			int measuredh = view.getMeasuredHeight();
			Bitmap bmp = Bitmap.createBitmap(measuredw, measuredh, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			view.draw(canvas);
			return bmp;
		}
	}

	/**
	 * 设置首页id
	 * @param pageId 首页id
	 */
	public void setFirstPageId(String pageId) {
		saveConfig("firstPageId", pageId);
	}
	
	/**
	 * 获取首页id
	 * @return 获取缓存中的首页id
	 */
	public String getFirstPageId() {
		try {
			// Returns null when no first page id has been saved yet.
			return config.getString("firstPageId");
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * 查找tab树中name或alias以关键词开头的叶子节点
	 * @param keyword 搜索关键词
	 */
	public JSONArray searchTab(String keyword) {
		// Any node without "hasChild", "name" or "alias" raises JSONException, and the whole
		// search then returns an empty array.
		try {
			JSONArray tabs = config.getJSONArray("tabs");
			JSONArray list = new JSONArray();
			searchSubTab(keyword, tabs, list);
			return list;
		} catch (JSONException e) {
			return new JSONArray();
		}
	}
	
	/**
	 * 递归查找每个子树中name或alias以关键词开头的叶子节点
	 * @param keyword 搜索关键词
	 * @param tabs tab节点内容
	 * @param out 输出结果
	 * @throws JSONException 在遍历时加载json对象会抛出json异常
	 */
	private void searchSubTab(String keyword, JSONArray tabs, JSONArray out) throws JSONException {
		// Nodes with children are only descended into and never matched themselves; an empty
		// keyword matches every leaf, since indexOf("") is 0.
		for (int i = 0; i < tabs.length(); i++) {
			JSONObject obj = tabs.getJSONObject(i);
			if (obj.getBoolean("hasChild"))
				searchSubTab(keyword, obj.getJSONArray("children"), out);
			else {
				String name = obj.getString("name");
				String alias = obj.getString("alias");
				// A leaf is added when its name or its alias starts with the keyword.
				if (name.indexOf(keyword) == 0 || alias.indexOf(keyword) == 0)
					out.put(obj);
			}
		}
	}
	
	/**
	 * 同父节点（即同层节点）的json集合
	 * @param tabId 要查找的节点id
	 */
	public JSONArray getSiblings(String tabId) {
		// The result is the whole array that holds the node, including the node itself; an unknown
		// id gives an empty array.
		try {
			JSONArray t = config.getJSONArray("tabs");
			JSONArray ret = getSubSiblings(tabId, t);
			if (ret == null)
				ret = new JSONArray();
			return ret;
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	/**
	 * 同父节点（即同层节点）的json集合
	 * @param tabId 要查找的节点id
	 * @param t json集合
	 */
	private JSONArray getSubSiblings(String tabId, JSONArray t) throws JSONException {
		// The id is checked before descending, so the first match in document order wins and
		// deeper duplicates are never reached.
		for (int i = 0; i < t.length(); i++) {
			JSONObject obj = t.getJSONObject(i);
			if (obj.getString("id").equals(tabId))
				return t;
			if (obj.getBoolean("hasChild")) {
				JSONArray ret = getSubSiblings(tabId, obj.getJSONArray("children"));
				if (ret != null)
					return ret;
			}
		}
		return null;
	}
	
	/**
	 * 加载指定id树
	 * @param id 树节点id
	 */
	public JSONArray getTabs(String id) {
		// A null or empty id returns the top-level array; any other id returns the children of the
		// first node with that id.
		try {
			JSONArray t = config.getJSONArray("tabs");
			if (id == null || id.equals(""))
				return t;
			else {
				JSONArray ret = getSubTabs(id, t);
				if (ret == null)
					ret = new JSONArray();
				return ret;
			}
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	/**
	 * 加载指定id树
	 * @param id 树节点id
	 * @param t json集合
	 */
	private JSONArray getSubTabs(String id, JSONArray t) throws JSONException {
		for (int i = 0; i < t.length(); i++) {
			JSONObject obj = t.getJSONObject(i);
			// The children are returned whatever "hasChild" says; if the node has no "children"
			// key, the exception reaches getTabs and an empty array comes back.
			if (obj.getString("id").equals(id))
				return obj.getJSONArray("children");
			if (obj.getBoolean("hasChild")) {
				JSONArray ret = getSubTabs(id, obj.getJSONArray("children"));
				if (ret != null)
					return ret;
			}
		}
		return null;
	}
	
	/**
	 * 根据id获取tab节点对象
	 * @param id tab id
	 */
	public JSONObject getTabById(String id) {
		// A null id returns null without searching, but "tabs" is still read first, so a config
		// without a tree also gives null.
		try {
			JSONObject ret = null;
			JSONArray t = config.getJSONArray("tabs");
			if(id != null){
				ret = getSubTabById(id, t);
			}
			return ret;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * 获取tab节点对象
	 * @param id tab id
	 * @param t json集合
	 */
	private JSONObject getSubTabById(String id, JSONArray t) throws JSONException {
		for (int i = 0; i < t.length(); i++) {
			JSONObject obj = t.getJSONObject(i);
			if (obj.getString("id").equals(id))
				return obj;
			if (obj.getBoolean("hasChild")) {
				JSONObject ret = getSubTabById(id, obj.getJSONArray("children"));
				if (ret != null)
					return ret;
			}
		}
		return null;
	}
	
	/**
	 * 设置tab节点
	 * @param tabs 要设置的节点，完全覆盖
	 */
	public void setTabs(JSONArray tabs) {
		// Replaces the whole tree in memory and on disk; icons are fetched separately by
		// cacheIcons.
		saveConfig("tabs", tabs);
	}
	
	/**
	 * 获取树节点图标
	 * @param tabs json集合
	 */
	public void cacheIcons(JSONArray tabs) {
		// Pre-order walk that requests each node's icon on the calling thread; a JSONException at
		// any node stops the remaining nodes, and icons already fetched are kept.
		try {
			for (int i = 0; i < tabs.length(); i++) {
				JSONObject obj = tabs.getJSONObject(i);
				downloadIcons(obj.getString("customImage"));
				if (obj.getBoolean("hasChild"))
					cacheIcons(obj.getJSONArray("children"));
			}
		} catch (JSONException e) {
			Log.e("Quararix", e.getClass() + ":" + e.getMessage());
		}
	}
	
	/**
	 * 获取树节点图标
	 * @param iconName 图标名
	 */
	private void downloadIcons(String iconName) {
		// A null name and the two default names, compared case-insensitively, are not requested.
		if (iconName == null || "PAGE.gif".equalsIgnoreCase(iconName) || "FOLDER.gif".equalsIgnoreCase(iconName))
			return;
		String urlString = Connector.getInstance().getUrl() + "/vision/img/catalogtree/" + iconName;
		File iconRoot = getCurrentContext().getFileStreamPath("icons");
		if (!iconRoot.exists())
			iconRoot.mkdir();
		try {
			String rootPath = iconRoot.getCanonicalPath();
			String fileName = rootPath + "/" + iconName;
			File file = new File(fileName);
			// The canonical path must stay under the icons folder, so a name such as "../x" that
			// resolves elsewhere is logged and skipped.
			if (!file.getCanonicalPath().startsWith(rootPath + File.separator)) {
				Log.e("Quararix", "Invalid icon name: " + iconName);
				return;
			}
			file.getParentFile().mkdirs();
			// lastModified is 0 for a file that does not exist yet, so the request then asks for
			// anything changed since 1 Jan 1970 GMT, which any stored icon satisfies.
			long lastModified = file.lastModified();
			
			HttpPost post = new HttpPost(urlString);
			// HTTP date format with English names and GMT; the same formatter also parses the
			// server's Last-Modified header below.
			SimpleDateFormat dateFormat = new SimpleDateFormat("EEE',' dd MMM yyyy HH':'mm':'ss 'GMT'", Locale.ENGLISH);
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			post.setHeader("If-Modified-Since", dateFormat.format(new Date(lastModified)));
			
			HttpResponse httpResponse = Connector.getInstance().execute(post);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// Only a 200 rewrites the icon, and a 404 deletes the local copy; 304 and every other
			// status leave the cached file as it is.
			if (statusCode == HttpStatus.SC_OK) {
				FileOutputStream fos = new FileOutputStream(file);
				httpResponse.getEntity().writeTo(fos);
				fos.close();
				Header[] headers = httpResponse.getHeaders("Last-Modified");
				if (headers != null && headers.length > 0) {
					try {
						Date date = dateFormat.parse(headers[0].getValue());
						// Setting the file time to the server's Last-Modified makes the next
						// If-Modified-Since send back the server's own timestamp.
						file.setLastModified(date.getTime());
					} catch (ParseException e) {
						Log.e("Quararix", e.getMessage() + "", e);
					}
				}
			} else if (statusCode == HttpStatus.SC_NOT_FOUND) {
				if (file.exists())
					file.delete();   // Resource not found
			}
		} catch (IOException e) {
			Log.e("Quararix", e.getClass() + ":" + e.getMessage());
		}
	}
	
	/**
	 * 加载存在缓存中的图标到imageView
	 * @param imageView 要设置的imageView组件
	 * @param fileName 图标文件路径
	 */
	public void loadIconView(ImageView imageView, String fileName) {
		try {
			// Icons are read from the same "icons" folder that downloadIcons fills, falling back
			// to the default icon.
			File file = new File(context.getFilesDir(), "icons/" + fileName);
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
			imageView.setImageDrawable(Drawable.createFromStream(bis, fileName));
			bis.close();
		} catch (FileNotFoundException e) {
			imageView.setImageResource(R.drawable.default_icon);
		} catch (IOException e) {
			imageView.setImageResource(R.drawable.default_icon);
		}
	}
	
	/**
	 * 获取当前用户别名
	 */
	public String getUserAlias() {
		try {
			// An unloaded config gives "", while a loaded config without the key gives null.
			return config == null ? "" : config.getString("userAlias");
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * 设置当前用户别名
	 * @param value 要设置的用户别名
	 */
	public void setUserAlias(String value) {
		saveConfig("userAlias", value);
	}

	/**
	 * 重新加载config/favorites
	 */
	public void reloadConfig() {
		try {
			// The name depends on the current server index and orientation, so a reload after
			// changing either reads that combination's file.
			FileInputStream is = context.openFileInput(getConfigName());
			// available() only sizes the buffer at the start; the loop reads 1 KB chunks until
			// read returns -1.
			ByteArrayOutputStream buf = new ByteArrayOutputStream(is.available());
			byte[] data = new byte[1024];
			int size;
			while ((size = is.read(data)) >= 0)
				buf.write(data, 0, size);
			is.close();
			config = new JSONObject(buf.toString("UTF-8"));
			if (config.has("favorites"))
				favorites = config.getJSONArray("favorites");
			else
				favorites = new JSONArray();
		} catch (FileNotFoundException e) {
			// A missing file is the first-run case: empty settings and no favorites, with nothing
			// written yet.
			config = new JSONObject();
			favorites = new JSONArray();
		} catch (UnsupportedEncodingException e) {
			((BaseActivity)context).showAlert(e);
		} catch (JSONException e) {
			((BaseActivity)context).showAlert(e);
		} catch (IOException e) {
			((BaseActivity)context).showAlert(e);
		}
		// After the other errors, any previously loaded values are kept, or empty ones are
		// created, so the getters never see null fields.
		if (config == null)
			config = new JSONObject();
		if (favorites == null)
			favorites = new JSONArray();
	}
	
	/**
	 * 重新保存新的config节点
	 * @param configName configName
	 * @param value config节点内容
	 */
	private void saveConfig(String configName, Object value) {
		FileOutputStream os = null;
		try {
			// The in-memory value is updated first, then the whole object is serialized;
			// MODE_PRIVATE replaces the file, so if writing fails, memory holds the change but the
			// file does not.
			config.put(configName, value);
			os = context.openFileOutput(getConfigName(), Context.MODE_PRIVATE);
			os.write(config.toString().getBytes("UTF-8"));
			os.close();
		} catch (JSONException e) {
			((BaseActivity)context).showAlert(e);
		} catch (FileNotFoundException e) {
			((BaseActivity)context).showAlert(e);
		} catch (UnsupportedEncodingException e) {
			((BaseActivity)context).showAlert(e);
		} catch (IOException e) {
			((BaseActivity)context).showAlert(e);
		} finally {
			try {
				if (os != null)
					os.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * 获取config文件路径
	 */
	private String getConfigName() {
		// Without a context the preferences cannot be read, so the default name is used.
		if(context == null){
			return "config.json";
		}
		SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(context);
		// e.g. ServerIndex "1" in landscape gives "config.json", and "2" with SENSOR_PORTRAIT
		// gives "config.json.2.portrait"; each server and orientation keeps its own tree and
		// favorites.
		String serverIndex = sharePref.getString("ServerIndex", "1");
		String configName;
		if (serverIndex.equals("1"))
			configName = "config.json";
		else
			configName = "config.json." + serverIndex;
		
		// Only SENSOR_PORTRAIT adds the suffix; every other orientation value shares the file
		// without it.
		if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
			configName += ".portrait";
		}
		
		return configName;
	}
	
	/**
	 * 设置当前方向并重新加载配置
	 * @param orientation 当前方向
	 */
	public void setOrientation(int orientation) {
		// The field is set before reloading, because getConfigName reads it to choose the file.
		this.orientation = orientation;
		reloadConfig();
	}
	
	/**
	 * 判断当前服务器是否是Demo
	 */
	public boolean isDemo() {
		// The demo server is recognised by the stored index being the string "Demo"; without a
		// context the answer is false.
		if(context != null){
			SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(context);
			String serverIndex = sharePref.getString("ServerIndex", "1");
			return serverIndex.equals("Demo");
		}
		return false;
	}

	/**
	 * 判断默认是landscape还是portrait
	 */
	public String getDefaultOrientation() {
		Context context = getCurrentContext();
		// A device whose phone type is anything other than NONE defaults to portrait; one without
		// telephony defaults to landscape.
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			return "PORTRAIT";
		return "LANDSCAPE";
	}
	
	/**
	 * Stays null until first use; each offline method below loads it on demand.
	 */
	private JSONArray offlineList;
	
	/**
	 * 加载离线信息列表
	 */
	public void loadOfflineList()
	{
		try{
			// A missing or malformed list file is treated as an empty list, so the next addOffline
			// overwrites it; null content is also turned into an empty list at the end.
			String content = Utility.getFileContent(Utility.getFilesDir(), "offline/offlinepagelist.json");
			if (content != null)
				offlineList = new JSONArray(content);
		} catch (FileNotFoundException e) {
			offlineList = new JSONArray();
		} catch (UnsupportedEncodingException e) {
			((BaseActivity)context).showAlert(e);
		} catch (JSONException e) {
			offlineList = new JSONArray();
		} catch (IOException e) {
			((BaseActivity)context).showAlert(e);
		}
		if (offlineList == null)
			offlineList = new JSONArray();
	}

	/**
	 * 根据id获取离线信息
	 * @param id 要查找的id
	 */
	public JSONObject getOffline(String id)
	{
		if(offlineList == null)
			loadOfflineList();
		try {
			// Linear scan that returns the first entry whose id matches, or null; an entry without
			// "id" stops the scan and also gives null.
			for (int i = 0; i < offlineList.length(); i++) {
				JSONObject obj = offlineList.getJSONObject(i);
				if (obj.getString("id").equals(id))
					return obj;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 若离线页面别名重复，删除其他id的旧页面
	 * @param id 页面id
	 * @param alias 页面别名
	 */
	public void deleteSameNameOffline(String id,String alias){
		if(this.offlineList==null)
			loadOfflineList();
		try {
			for(int i=0;i<offlineList.length();i++){
				JSONObject obj = offlineList.getJSONObject(i);
				// Each entry with the same alias and a different id is passed to
				// Utility.removePage; the entry with the given id is left alone.
				if(obj.getString("alias").equals(alias) && !obj.getString("id").equals(id))
					Utility.removePage(obj.getString("id"));//删除同名的旧页面
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 插入或更新新的离线信息，此插入将覆盖原文件
	 * @param object 要覆盖的离线信息
	 */
	public void addOffline(JSONObject object)
	{
		if(offlineList == null)
			loadOfflineList();
		FileOutputStream os = null;
		try{	
			// An existing entry with the same id is replaced in place, keeping its position;
			// otherwise the object is appended. The whole list is then written out. An object
			// without "id" fails before anything is written.
			boolean flag = false;
			for (int i = 0; i < offlineList.length(); i++) {
				JSONObject obj = offlineList.getJSONObject(i);
				if (obj.getString("id").equals(object.getString("id"))) {
					offlineList.put(i, object);
					flag = true;
					break;
				}
			}
			if (!flag)
				offlineList.put(object);

			File root = new File(Utility.getFilesDir(), "offline/offlinepagelist.json");
			os = new FileOutputStream(root);
			os.write(offlineList.toString().getBytes("UTF-8"));
			os.close();
		} catch (JSONException e) {
			((BaseActivity)context).showAlert(e);
		} catch (FileNotFoundException e) {
			((BaseActivity)context).showAlert(e);
		} catch (UnsupportedEncodingException e) {
			((BaseActivity)context).showAlert(e);
		} catch (IOException e) {
			((BaseActivity)context).showAlert(e);
		} finally {
			try {
				if (os != null)
					os.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * 清空所有离线信息
	 */
	public void removeAllOffline(){
		FileOutputStream os = null;
		try {
			// Memory is cleared before the write, so the list reads as empty even if the file
			// write fails.
			offlineList = new JSONArray();
			File root = new File(Utility.getFilesDir(), "offline/offlinepagelist.json");
			os = new FileOutputStream(root);
			os.write(offlineList.toString().getBytes("UTF-8"));
			os.close();
		} catch (FileNotFoundException e) {
			((BaseActivity) context).showAlert(e);
		} catch (UnsupportedEncodingException e) {
			((BaseActivity) context).showAlert(e);
		} catch (IOException e) {
			((BaseActivity)context).showAlert(e);
		} finally {
			try {
				if (os != null)
					os.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * 根据id删除离线信息
	 * @param id 要删除的id
	 */
	public void removeOffline(String id)
	{
		if(offlineList == null)
			loadOfflineList();
		FileOutputStream os = null;
		try{			
			JSONArray newList = new JSONArray();
			int i = 0;
			// Copies every entry except those with this id, so all duplicates are dropped and
			// order is kept; i gives the kept entries consecutive indexes.
			for (int j = 0; j < offlineList.length(); j++) {
				JSONObject obj = offlineList.getJSONObject(j);
				if (!obj.getString("id").equals(id))
					newList.put(i++, obj);
			}
			offlineList = newList;
			
			File root = new File(Utility.getFilesDir(), "offline/offlinepagelist.json");
			os = new FileOutputStream(root);
			os.write(offlineList.toString().getBytes("UTF-8"));
			os.close();
		} catch (JSONException e) {
			((BaseActivity)context).showAlert(e);
		} catch (FileNotFoundException e) {
			((BaseActivity)context).showAlert(e);
		} catch (UnsupportedEncodingException e) {
			((BaseActivity)context).showAlert(e);
		} catch (IOException e) {
			((BaseActivity)context).showAlert(e);
		} finally {
			try {
				if (os != null)
					os.close();
			} catch (IOException e) {
			}
		}
	}

	public void setSystemConfig(JSONArray systemConfig) {
		this.systemConfig = systemConfig;
	}
	
	/**
	 * Returns the value of the first entry whose key matches; entries missing "key" or "value" are
	 * logged and skipped. The result is null when nothing is set or nothing matches.
	 */
	public String getSystemConfigItem(String key){
		String returnValue = null;
		if(systemConfig != null){
			for(int i=0;i<systemConfig.length();i++){
				try {
					JSONObject obj = systemConfig.getJSONObject(i);
					String itemKey = obj.getString("key");
					String itemValue = obj.getString("value");
					if(key.equals(itemKey)){
						returnValue = itemValue;
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return returnValue;
	}
}
