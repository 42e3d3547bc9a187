/*
 * Shows one report in a WebView. It loads either a downloaded offline copy or the server page, and
 * gives page script native helpers through JsUtil. onCreate sets the orientation rules and
 * resolves the resource id, switching to the first sub-page when tabs exist. It then calls
 * openPortalPage, which configures the WebView, copies the session cookies and loads a local shell
 * page. Page script reports navigation through console messages, which push onto two parallel
 * stacks that doBack and onBackPressed pop. Page state in fields is shared by the UI thread,
 * bridge calls and timer tasks.
 */
package cn.com.quararix;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.com.quararix.core.AIUtility;
import cn.com.quararix.core.Config;
import cn.com.quararix.core.Connector;
import cn.com.quararix.core.Constants;
import cn.com.quararix.core.InteractionHandler;
import cn.com.quararix.core.InvokeResult;
import cn.com.quararix.core.Lanczos;
import cn.com.quararix.core.ShareUtility;
import cn.com.quararix.core.Utility;
import cn.com.quararix.thirdpart.tools.AndroidBug5497Workaround;
import cn.com.quararix.views.HandWriteView;
import cn.com.quararix.views.TabScrollView;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.FileEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for one report at a time. The WebView with id wv is looked up with findViewById in each
 * method instead of being kept in a field.
 */
public class WebViewActivity extends BaseActivity
{
    /**
     * Holds the last parameter string the page passed through spreadsheetReportOnRefresh.
     */
    private String spreadsheetRefreshParams;

    public class JsUtil
    {
        @JavascriptInterface
        public void toast(final String s)
        {
            // The toast is created inside the posted runnable rather than on the calling bridge
            // thread.
            Utility.post(new Runnable()
            {
                public void run()
                {
                    Toast.makeText(WebViewActivity.this, s, Toast.LENGTH_LONG).show();
                }
            });
        }

        @JavascriptInterface
        public String callPlugin(String props)
        {
            if (Config.getInstance().getPlugin() != null)
            {
                return Config.getInstance().getPlugin().jsCallOnWebView(props);
            }
            return "";
        }

        @JavascriptInterface
        public boolean isSpreadsheet()
        {
            return Connector.getInstance().isSpreadsheetVersion();
        }

        @JavascriptInterface
        public boolean hasShareFunc()
        {
            // Returns true only if the current user may use the function type
            // "BROWSE_MOBILESIDE_SHARE".
            return Connector.getInstance().isCurUserFuncTypeAccessible("BROWSE_MOBILESIDE_SHARE");
        }

        @JavascriptInterface
        public void setSessionAttribute(String key, String value)
        {
            remoteInvoke("CommonService", "setSessionAttribute", new String[]{key, value});
        }

        @JavascriptInterface
        public String remoteInvoke(String service, String method, String[] params)
        {
            try
            {
                if (Connector.getInstance().isConnected())
                {
                    InvokeResult ir = Connector.getInstance().remoteInvoke(service, method, params);
                    return ir.getOriginalResult().toString();
                }
                else
                {
                    JSONObject json = new JSONObject();
                    json.put("retCode", 0);
                    json.put("result", Config.getInstance().getTabs(params[0]));
                    return json.toString();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @JavascriptInterface
        public boolean isOffline()
        {
            return !Connector.checkNetWorkStatus() || Connector.getInstance().isConnectTimeout();
        }
        
        @JavascriptInterface
        public boolean isPageOffline()
        {
            // The offline field is set by openPortalPage each time a page is opened.
            return offline;
        }
        
        @JavascriptInterface
        public void doOnline()
        {
            changeOnline = true;
            openPortalPage(currentPageId, pageAlias, pageType, true);
        }
        
        @JavascriptInterface
        public void doDownload()
        {
            if (downloading)
            {
                String s = Config.getInstance().getCurrentContext().getString(R.string.STILL_DOWNLOADING);
                Toast.makeText(WebViewActivity.this, s, Toast.LENGTH_LONG).show();
                return;
            }
            
            downloading = true;
            
            String s = Config.getInstance().getCurrentContext().getString(R.string.BEGIN_OFFLINE_DOWNLOAD);
            Toast.makeText(WebViewActivity.this, s, Toast.LENGTH_LONG).show();
            
            // The download starts after a 200 ms timer delay and runs inside the runnable passed
            // to Utility.post.
            task = new TimerTask()
            {
                public void run()
                {
                    Utility.post(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                // A page the server refuses is reported as a failed download.
                                if (!Utility.downloadPage(WebViewActivity.this, currentPageId))
                                {
                                    // The alias becomes the exception message, so the failure
                                    // toast reads DOWNLOAD_FAIL_TEXT followed by the alias. For
                                    // example, alias "Sales" gives that text plus "Sales".
                                    throw new IOException(pageAlias);
                                }
                                String s = Config.getInstance().getCurrentContext()
                                        .getString(R.string.OFFLINE_DONE);
                                Toast.makeText(WebViewActivity.this, s, Toast.LENGTH_LONG).show();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                String s = Config.getInstance().getCurrentContext()
                                        .getString(R.string.DOWNLOAD_FAIL_TEXT);
                                Toast.makeText(WebViewActivity.this, s + e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                            catch (JSONException e)
                            {
                                // JSON errors during the download get a different text,
                                // OFFLINE_FAIL_TEXT, followed by the parser's message.
                                e.printStackTrace();
                                String s = Config.getInstance().getCurrentContext()
                                        .getString(R.string.OFFLINE_FAIL_TEXT);
                                Toast.makeText(WebViewActivity.this, s + e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                            
                            downloading = false;
                            
                            WebView wv = (WebView) findViewById(R.id.wv);
                            // Whatever the outcome, the page is told to hide its drop-down once
                            // the attempt ends.
                            wv.loadUrl("javascript:showOrhideDropDown(false)");
                        }
                    });
                }
            };
            Utility.getTimer().schedule(task, 200);
        }
        
        @JavascriptInterface
        public void removeOffline()
        {
            // Deletes the stored copy and its config entry for the current page. The offline field
            // is left alone, so the page already shown keeps working as loaded.
            Utility.removePage(currentPageId);
            Config.getInstance().removeOffline(currentPageId);
        }

        @JavascriptInterface
        public void loadComplete()
        {
        }
        
        @JavascriptInterface
        public String getPageUrl()
        {
            return pageUrl;
        }

        @JavascriptInterface
        public String getPageAlias()
        {
            return pageAlias;
        }
        
        @JavascriptInterface
        public String getPageType() {
            return pageType;
        }
        
        @JavascriptInterface
        public String getParamsInfo() {
            return paramsInfo;
        }

        @JavascriptInterface
        public void showLoadingView()
        {
        }

        @JavascriptInterface
        public String doBack()
        {
            String url = null;
            if (resourcesIdList.size() > 1)
            {
                resourcesIdList.remove(resourcesIdList.size() - 1);
                resourcesParamsInfoList.remove(resourcesParamsInfoList.size() - 1);
                String id = resourcesIdList.remove(resourcesIdList.size() - 1);
                String paramsInfo = resourcesParamsInfoList.remove(resourcesParamsInfoList.size() - 1);
                final WebView wv = (WebView) findViewById(R.id.wv);
                if (resourcesIdList.size() <= 1)
                {
                    // The bridge runs on its own thread; the web view is called on the UI thread.
                    wv.post(new Runnable()
                    {
                        public void run()
                        {
                            wv.loadUrl("javascript:showBackBtn(false)");
                        }
                    });
                }
                
                // In offline mode, the local copy of the target id is preferred. If that file is
                // missing, the server URL built below is used even while offline.
                if (offline)
                {
                    File page =
                            new File(Utility.getFilesDir(), "offline/"
                                    + id + "/index.html");
                    try
                    {
                        if (page.exists())
                        {
                            url = page.toURL().toString();
                            pageUrl = url;
                        }
                    }
                    catch (MalformedURLException e)
                    {
                        e.printStackTrace();
                    }
                }
                
                if (url == null)
                {
                    url = Connector.getInstance().getUrl();
                    if (!url.endsWith("/"))
                    {
                        url += "/";
                    }
                    // This server URL is built like the one in openPortalPage, except that it has
                    // no iPad=true parameter. A slash is added to the base first if it lacks one.
                    url += "vision/openresource.jsp?refresh=true&showtoolbar=false&showPath=false&resid=" + id;
                    if (paramsInfo != null)
                    {
                        // paramsInfo is appended exactly as stored, with no encoding.
                        url += "&paramsInfo=" + paramsInfo;
                    }
                }
            }
            return url;
        }
        
        @JavascriptInterface
        public void doSend()
        {
            if (!handwriting)
            {
                return;
            }
            
            Utility.post(new Runnable()
            {
                public void run()
                {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/png");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getIntent().getExtras().getString("alias"));
                    intent.putExtra(Intent.EXTRA_TEXT, getIntent().getExtras().getString("alias"));
                    Bitmap bitmap = Config.getInstance().loadBitmapFromView(handWriteView);
                    try
                    {
                        String fileName = getIntent().getExtras().getString("alias") + ".png";
                        File dir = Utility.getFilesDir();
                        File mailDir = new File(dir, "mail");
                        File mailFile = new File(mailDir, fileName);
                        // The mail directory is created on demand so the FileOutputStream can open
                        // the file.
                        mailDir.mkdirs();
                        FileOutputStream fos = new FileOutputStream(mailFile);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.close();
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mailFile));
                        
                        doClosePage();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(Intent.createChooser(intent, "分享"));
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
            });
        }

        @JavascriptInterface
        public void doClosePage()
        {
            Log.d("Quararix", "doClosePage");
            if (handwriting)
            {
                handwriting = false;
                Utility.post(new Runnable()
                {
                    public void run()
                    {
                        handWriteView.setVisibility(View.GONE);
                    }
                });
                return;
            }

            task = new TimerTask()
            {
                public void run()
                {
                    Utility.post(new Runnable()
                    {
                        public void run()
                        {
                            AIUtility.getInstance().postChangeTabs("", "2");
                            WebView wv = (WebView) findViewById(R.id.wv);
                            wv.destroy();
                            WebViewActivity.super.onBackPressed();
                        }
                    });
                }
            };
            Utility.getTimer().schedule(task, 200);
        }
        
        @JavascriptInterface
        public void doShare(String propsText)
        {
            doShare(propsText, true);
        }

        @JavascriptInterface
        public void doShare(final String propsText, final boolean shareFlag)
        {
            Log.d("Quararix", "doShare");
            new Thread()
            {
                public void run()
                {
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                    Bundle bundle = getIntent().getExtras();
                    
                    String desc = "";
                    boolean shareAnonymous = false;
                    try
                    {
                        InvokeResult res =
                                Connector.getInstance()
                                        .remoteInvoke(
                                                "CatalogService",
                                                "shareCatalogTreeElement",
                                                new Object[]
                                                { getIntent().getExtras().getString("id") });
                        shareAnonymous = (res != null && res.isSucceed() && res.getResult() == Boolean.TRUE) && shareFlag;

                        // 只有共享设置成功读取后才查询描述
                        try
                        {
                            InvokeResult descRes =
                                    Connector.getInstance().remoteInvoke("CatalogService", "getCatalogElementById",
                                            new Object[]
                                            { getIntent().getExtras().getString("id") });
                            if (descRes != null && descRes.isSucceed())
                            {
                                // The description comes from the "desc" field of the catalog
                                // element. A missing field throws and is caught, which leaves desc
                                // as "".
                                JSONObject catalog = (JSONObject) descRes.getResult();
                                desc = catalog.getString("desc");
                            }
                        }
                        catch (Exception e)
                        {
                            
                        }
                    }
                    catch (Exception e)
                    {
                    }
                    
                    ShareUtility.doShare(WebViewActivity.this, propsText, bundle.getString("id"),
                            bundle.getString("alias"), desc,
                            Config.getInstance().loadBitmapFromView(rootView), shareAnonymous);
                }
            }.start();
            
        }

        @JavascriptInterface
        public void doDraw()
        {
            Log.d("Quararix", "doDraw");
            new Thread()
            {
                public void run()
                {
                    if (handwriting)
                    {
                        return;
                    }
                    
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e2)
                    {
                    }
                    
                    Utility.post(new Runnable()
                    {
                        public void run()
                        {
                            Bitmap bitmap = Config.getInstance().loadBitmapFromView(rootView);
                            handWriteView = (HandWriteView) findViewById(R.id.handWriteView);
                            handWriteView.init(bitmap);
                            handWriteView.setVisibility(View.VISIBLE);
                            handwriting = true;
                        }
                    });
                }
            }.start();
        }

        @JavascriptInterface
        public void doAddFavourite()
        {
            if (Connector.getInstance().getSpreadsheetVersion() == 0)
            {
                remoteInvoke("DPPortalService", "addResourceToFavorites",
                        new String[]{currentPageId, "PAGE", "0", ""});
            }
            else
            {
                try
                {
                    String userJson = remoteInvoke("UserService", "getCurrentUser", new String[]
                    {});
                    // The reply string is parsed back into an InvokeResult, so success and result
                    // are read the same way as for direct connector calls.
                    InvokeResult userRet = new InvokeResult(new JSONObject(userJson));
                    String userId = null;
                    if (userRet.isSucceed())
                    {
                        JSONObject users = (JSONObject) userRet.getResult();
                        userId = users.getString("id");
                    }
                    
                    String favoriteId = null;
                    if (userId != null)
                    {
                        String favoriteJson =
                                remoteInvoke("MyFavoriteService", "getUserFavorite", new String[]
                                { userId });
                        InvokeResult favoriteRet = new InvokeResult(new JSONObject(favoriteJson));
                        if (favoriteRet.isSucceed())
                        {
                            favoriteId = favoriteRet.getResult().toString();
                        }
                    }
                    
                    if (favoriteId != null)
                    {
                        remoteInvoke("MyFavoriteService", "addToFolder", new String[]
                        { currentPageId, favoriteId, pageAlias });
                    }
                    else
                    {
                        return;
                    }
                    
                }
                catch (Exception e)
                {
                    // Offline or after a failed call the lookups give no JSON; nothing was added.
                    e.printStackTrace();
                    return;
                }
            }
            
            String s = Config.getInstance().getCurrentContext().getString(R.string.ADD_TO_FAVOURITE_SUCCESS);
            Toast.makeText(WebViewActivity.this, s, Toast.LENGTH_LONG).show();
        }
        
        @JavascriptInterface
        public void spreadsheetReportOnRefresh(String params)
        {
            // Only stored here; the page supplies the value whenever it refreshes a spreadsheet
            // report.
            spreadsheetRefreshParams = params;
        }
        
        @JavascriptInterface
        public boolean isERENEBEN() {
            try
            {
                Field fld = Build.class.getField("MANUFACTURER");
                String manu = (String) fld.get(new Build());
                return manu.equals("ERENEBEN");
            }
            catch (Exception e)
            {
                return false;
            }
        }
    }

    /**
     * Assigned the first time doDraw's runnable runs. Until then it is null, and doSend reaches it
     * only while handwriting is true.
     */
    private HandWriteView handWriteView;

    /**
     * Holds the most recently scheduled close or download task. Each new schedule overwrites it.
     */
    private TimerTask task;

    /**
     * Root layout found in onCreate. It is used for the share and handwriting snapshots and the
     * screenshot, and is set back as the content view when the overlay is left in onBackPressed.
     */
    private View rootView;

    /**
     * True while the handwriting overlay is shown. doDraw sets it; doClosePage and onBackPressed
     * clear it. doSend and onActivityResult check it.
     */
    private boolean handwriting;
    
    private boolean showBackButton;
    
    private boolean offline;
    
    /**
     * One-shot flag: doOnline sets it, and the next "onOpenQuery_" console message clears it
     * instead of being pushed.
     */
    private boolean changeOnline = false;
    
    private boolean downloading = false;
    
    /**
     * Id last passed to openPortalPage. The download, remove and favourite calls act on it.
     */
    private String currentPageId;
    
    private String pageAlias;
    
    private String pageType;
    
    private String paramsInfo;
    
    /**
     * Created only when landscape is allowed and null otherwise, which is why onDestroy checks it.
     */
    private ContentObserver contentObserver;
    
    private boolean handwritingMenu;
    
    private String pageUrl;
    
    /**
     * 每一个offline page抽象为一个资源，每访问一个页面，如从报表页面的折线页面，都将加入到resources数组中，返回时将一个个弹出
     */
    private List<String> resourcesIdList = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Runs parallel to resourcesIdList, entry by entry. An entry stays null until an
     * "onSetParamsInfo_" message fills the newest one. Both lists are synchronized because bridge
     * threads and the UI thread change them.
     */
    private List<String> resourcesParamsInfoList = Collections.synchronizedList(new ArrayList<String>());

    protected void onDestroy()
    {
        // Unregistering stops the settings observer from reaching this activity after it is
        // destroyed.
        if (contentObserver != null) {
            getContentResolver().unregisterContentObserver(contentObserver);
        }
        super.onDestroy();
    }
    
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // 从配置项中读取配置，来判断是否支持横竖屏切换
        boolean allowLandscape = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ALLOWLANDSCAPE", false);
        // Stays false if the system rotation setting cannot be read, which keeps the screen in
        // portrait.
        boolean systemRotation = false;
        try
        {
            systemRotation = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1;
        }
        catch (Settings.SettingNotFoundException e)
        {
            Log.e("Quararix", e.getMessage());
        }
        // 允许横竖屏切换时，监听系统自动旋转开关的变化
        if (allowLandscape)
        {
            // The Handler is created during onCreate, so change callbacks run on the main looper.
            // Turning system auto-rotate off forces portrait; turning it on switches to sensor
            // orientation without recreating the activity.
            contentObserver = new ContentObserver(new Handler())
            {
                public void onChange(boolean selfChange)
                {
                    try
                    {
                        if (Settings.System.getInt(WebViewActivity.this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) != 1)
                        {
                            WebViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                        else
                        {
                            WebViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                    }
                    catch (Settings.SettingNotFoundException e)
                    {
                        Log.e("Quararix", e.getMessage());
                    }
                }
            };
            // The true argument also reports changes to descendant URIs of the setting.
            getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                    true, contentObserver);
        }
        
        // Sensor rotation needs both the app preference and the system setting; any other
        // combination stays portrait.
        if (allowLandscape && systemRotation)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        setContentView(R.layout.webview);
        
        rootView = findViewById(R.id.webViewRootView);
        
        // The bitmap handed over from the previous screen becomes the loading layer's background.
        // onPageFinished hides that layer once a page has loaded.
        Bitmap bitmap = InteractionHandler.getInstance().popMainViewBitmap();
        ViewGroup vg = (ViewGroup) findViewById(R.id.webViewLoadingBackground);
        Drawable ad = new BitmapDrawable(bitmap);
        vg.setBackgroundDrawable(ad);

        AndroidBug5497Workaround.assistActivity(this);
        Animation loadingAnim = AnimationUtils.loadAnimation(this, R.anim.loading);
        findViewById(R.id.webViewLoading).startAnimation(loadingAnim);
        
        try
        {
            // Called through reflection so platforms without the method only end up in the empty
            // catch. The flag passed is true only for debuggable builds.
            WebView.class.getMethod("setWebContentsDebuggingEnabled", boolean.class).invoke(null, (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        catch (Exception e)
        {
            // 系统不支持该方法时忽略
        }
        
        String id = (String) getIntent().getExtras().get("id");
        String alias = (String) getIntent().getExtras().get("alias");
        String paramsInfo = (String) getIntent().getExtras().get("paramsInfo");
        boolean needCreateAi = false;
        try {
            // If the "ai" extra is missing, the cast gives null and unboxing throws. The catch
            // leaves needCreateAi false.
            needCreateAi = (Boolean) getIntent().getExtras().get("ai");
        } catch (Exception e) {}
        
        String idType = null;
        try
        {
        	File localPage =
        			new File(Utility.getFilesDir(), "offline/"
        					+ id + "/index.html");
        	// When online, the server's sub-page list decides the tabs. If there are sub-pages,
        	// the tab strip is shown and the first sub-page replaces the id. The intent's id and
        	// alias extras are rewritten so later reads from doShare, doSend and takeScreenShot
        	// see the sub-page.
        	if (Connector.getInstance().isConnected())
        	{
        		InvokeResult ir =
        				Connector.getInstance().remoteInvoke("IPadPortalModule", "getSubPages", new Object[]
        						{ id });
        		if (ir != null && ir.isSucceed())
        		{
        			JSONArray arr = (JSONArray) ir.getResult();
        			if (arr.length() > 0)
        			{
        				TabScrollView scrollView =
        						(TabScrollView) findViewById(R.id.webViewTabScrollView);
        				scrollView.setVisibility(View.VISIBLE);
        				scrollView.loadTabs(arr);
        				id = arr.getJSONObject(0).getString("id");
        				getIntent().putExtra("id", id);
        				getIntent().putExtra("alias", arr.getJSONObject(0)
        						.getString("alias"));
        			}
        		}
        		
        		// The type lookup uses the intent's id, which may have just been rewritten. If it
        		// fails, the activity closes on a posted runnable and onCreate returns without
        		// opening a page.
        		ir =
        				Connector.getInstance().remoteInvoke("CatalogService",
        						"getCatalogElementById", new Object[]
        								{ getIntent().getExtras().getString("id") });
        		if (ir != null && ir.isSucceed() && ir.getResult() != null)
        		{
        			JSONObject element = (JSONObject) ir.getResult();
        			idType = element.getString("type");
        		}
        		else
        		{
        			Utility.post(new Runnable()
        			{
        				public void run()
        				{
        					WebView wv = (WebView) findViewById(R.id.wv);
        					wv.destroy();
        					WebViewActivity.super.onBackPressed();
        				}
        			});
        			return;
        		}
        	}
        	else
        	{
        		// When offline, the cached tab config is used instead. Its first child supplies
        		// both id and type. Without children, idType stays null.
        		JSONObject tab =
        				Config.getInstance().getTabById(id);
        		if (tab != null
        				&& tab.getBoolean("hasChild")
        				&& tab.getJSONArray("children")
        				.length() > 0)
        		{
        			JSONArray arr = tab.getJSONArray("children");
        			TabScrollView scrollView =
        					(TabScrollView) findViewById(R.id.webViewTabScrollView);
        			scrollView.setVisibility(View.VISIBLE);
        			scrollView.loadTabs(arr);
        			id = arr.getJSONObject(0).getString("id");
        			idType = arr.getJSONObject(0).getString("type");
        			getIntent().putExtra("id", id);
        			getIntent().putExtra("alias", arr.getJSONObject(0)
        					.getString("alias"));
        		}
        	}
        }
        catch (IOException e)
        {
            // On an IO or JSON error an alert is shown and onCreate returns, so no page is opened.
            showAlert(e);
            return;
        } catch (JSONException e) {
            showAlert(e);
            return;
        }
        // paramsInfo is passed as read from the intent and is null if that extra is absent.
        openPortalPage(id, alias, idType, paramsInfo, false, needCreateAi);
    }
    
    @Override
    public void onResume() {
        // While resumed, this activity is registered with AIUtility; onPause clears it again.
        super.onResume();
        MobclickAgent.onResume(this);
        AIUtility.getInstance().setCurrentWebViewActivity(this);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        AIUtility.getInstance().setCurrentWebViewActivity(null);
    }

    public void openPortalPage(String id, String alias, String idType)
    {
        // The overloads fill in defaults along the chain. For example, openPortalPage(id, alias,
        // type) ends up as (id, alias, type, "", false, false).
        openPortalPage(id, alias, idType, false);
    }

    public void openPortalPage(String id, String alias, String idType, boolean loadOnline)
    {
        openPortalPage(id, alias, idType, loadOnline, false);
    }

    public void openPortalPage(String id, String alias, String idType, boolean loadOnline, boolean createAi)
    {
        openPortalPage(id, alias, idType, "", loadOnline, createAi);
    }

    public void openPortalPage(String id, String alias, String idType, String paramsInfo, boolean loadOnline, boolean createAi)
    {
        // Reports the id to AIUtility with code "0" when createAi is set and "1" otherwise.
        AIUtility.getInstance().postChangeTabs(id, createAi ? "0" : "1");
        
        currentPageId = id;
        final WebView vw = (WebView) findViewById(R.id.wv);
        vw.getSettings().setJavaScriptEnabled(true);
        vw.getSettings().setDomStorageEnabled(true);
        vw.getSettings().setAppCacheEnabled(true);
        vw.getSettings().setSavePassword(false);
        
        // Pages loaded from file URLs may not read other file URLs or reach other origins through
        // script.
        vw.getSettings().setAllowFileAccessFromFileURLs(false);
        vw.getSettings().setAllowUniversalAccessFromFileURLs(false);

        final String rootContextPath = Connector.getInstance().getUrl();
        
        vw.addJavascriptInterface(new JsUtil(), "util");
        vw.addJavascriptInterface(new JsUtil(), "localUtil");
        // Removes any bridge object the platform registered under that name, leaving only the two
        // JsUtil names.
        vw.removeJavascriptInterface("searchBoxJavaBridge_");
        
        vw.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Runs after every page load. It reveals the content and removes the loading
                // background, and later calls repeat this harmlessly.
                View content = findViewById(R.id.webViewMainLinearLayout);
                content.setVisibility(View.VISIBLE);
                
                View bg = findViewById(R.id.webViewLoadingBackground);
                bg.clearAnimation();
                bg.setVisibility(View.GONE);
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                if (url.startsWith("invokemethod:"))
                {
                    return true;
                }
                else if (url.startsWith("file:"))
                {
                    return false;
                }
                else if (!url.equals("about:blank"))
                {
                    if (isSameOrigin(url, rootContextPath))
                    {
                        view.loadUrl(url);
                    }
                    else
                    {
                        try
                        {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                        catch (ActivityNotFoundException e)
                        {
                            Log.e("Quararix", "URL:" + url);
                        }
                    }
                    return true;
                }
                else
                {
                    return false;
                }
            }
            
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                // Uses the default handling, which cancels the load when a certificate error
                // occurs.
                super.onReceivedSslError(view, handler, error);
            }
        });

        vw.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID)
            {
                if (message.startsWith("invokemethod:"))
                {
                    String m = message.substring(13);
                    if ("pushSubPage".equals(m))
                    {
                        // The request is sent straight back to the page's own pushSubPage
                        // function.
                        vw.loadUrl("javascript:pushSubPage()");
                    }
                    else if (m.startsWith("onOpenQuery_"))
                    {
                        if (!changeOnline)
                        {
                            resourcesIdList.add(m.substring(12));
                            // The back button is shown once the stack holds a current page and one
                            // to return to.
                            if (resourcesIdList.size() > 1)
                            {
                                vw.loadUrl("javascript:showBackBtn(true)");
                            }
                            // A null placeholder keeps the paramsInfo list the same length as the
                            // id list.
                            resourcesParamsInfoList.add(null);
                        }
                        else
                        {
                            changeOnline = false;
                        }
                    }
                    else if (m.startsWith("onSetParamsInfo_"))
                    {
                        // Replaces the paramsInfo of the newest entry, dropping the 16-character
                        // "onSetParamsInfo_" prefix. Nothing happens when the stack is empty.
                        if (resourcesParamsInfoList.size() > 0)
                        {
                            resourcesParamsInfoList.set(resourcesParamsInfoList.size() - 1, m.substring(16));
                        }
                    }
                    return;
                }
                // Ordinary console output is logged at error level with its source and line.
                Log.e("Quararix", message + "@" + sourceID + ":" + lineNumber);
                super.onConsoleMessage(message, lineNumber, sourceID);
            }
        });

        // A slash is added if the base lacks one, so the path is appended as a separate segment.
        String jumpUrl = rootContextPath;
        if (!jumpUrl.endsWith("/"))
        {
            jumpUrl += "/";
        }
        String openUrl = jumpUrl + "vision/openresource.jsp?refresh=true&iPad=true&showtoolbar=false&showPath=false&resid=" + id;
        
        // 在这之前，CookieSyncManager一定要调用过createInstance
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(WebViewActivity.this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // setAcceptThirdPartyCookies exists only from API 21, hence the version check.
        if (android.os.Build.VERSION.SDK_INT > 20)
        {
            cookieManager.setAcceptThirdPartyCookies(vw, true);
        }
        
        // 清除旧的cookie，再把当前会话的cookie同步给webview
        cookieManager.removeAllCookie();
        cookieSyncManager.sync();
        final List<Cookie> cookies = Connector.getInstance().getCookies();
        
        if (cookies != null)
        {
            for (int i = 0, n = cookies.size(); i < n; i++)
            {
                Cookie cookie = cookies.get(i);
                // Each connector cookie is set for jumpUrl as a bare name=value pair. Domain, path
                // and expiry from the client cookie are not carried over.
                cookieManager.setCookie(jumpUrl, cookie.getName() + "=" + cookie.getValue());
            }
        }
        if (Config.getInstance().getPlugin() != null)
        {
            // Any plugin gets the sync manager and cookie manager after the session cookies are
            // set, so it can add or replace cookies.
            Config.getInstance().getPlugin().syncCookie(cookieSyncManager, cookieManager);
        }

        final File page =
                new File(Utility.getFilesDir(), "offline/"
                        + id + "/index.html");
        try
        {
            // loadOnline forces the server URL even when an offline copy exists; this is how
            // doOnline leaves offline mode.
            if (!loadOnline && page.exists())
            {
                offline = true;
                openUrl = page.toURL().toString();
                pageUrl = openUrl;
                String s = Config.getInstance().getCurrentContext().getString(R.string.LOAD_OFFLINE_REPORT);
                Toast.makeText(WebViewActivity.this, s, Toast.LENGTH_LONG).show();
            }
            else
            {
                offline = false;
                pageUrl = openUrl;
                String s = Config.getInstance().getCurrentContext().getString(R.string.LOAD_ONLINE_REPORT);
                Toast.makeText(WebViewActivity.this, s, Toast.LENGTH_LONG).show();
            }
            
            pageAlias = alias;
            pageType = idType;
            this.paramsInfo = paramsInfo;
            
            // The report URL is not loaded directly. It is kept in pageUrl, which page script can
            // read through getPageUrl. The WebView loads the local mainpage.html when there is an
            // offline copy or a live connection, and network.html otherwise.
            if (offline || (Connector.checkNetWorkStatus() && Connector.getInstance().isConnected()))
            {
                vw.loadUrl(new File(getFilesDir(), "portraitweb/mainpage.html").toURI().toURL().toString());
            }
            else
            {
                vw.loadUrl(new File(getFilesDir(), "portraitweb/network.html").toURI().toURL().toString());
            }
        }
        catch (MalformedURLException e)
        {
            showAlert(e);
        }
    }

    private static boolean isSameOrigin(String url, String base)
    {
        if (url == null || base == null)
        {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri root = Uri.parse(base);
        return target.getScheme() != null && target.getScheme().equalsIgnoreCase(root.getScheme())
                && target.getHost() != null && target.getHost().equalsIgnoreCase(root.getHost())
                && target.getPort() == root.getPort();
    }

    protected void loadurl(final WebView vw, final String url)
    {
        new Thread()
        {
            public void run()
            {
                vw.loadUrl(url);
            }
        }.start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        WebView wv = (WebView) findViewById(R.id.wv);
        wv.loadUrl("javascript:exchangeSize(false)");
    }

    private void takeScreenShot()
    {
        String id = getIntent().getExtras().getString("id");
        Bitmap bitmap = Config.getInstance().loadBitmapFromView(rootView);
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        // The scale factor fits the snapshot inside 210 by 160 while keeping its aspect ratio.
        // Example: 1080x1920 gives min(0.194, 0.083) = 0.083, which yields about 90x160.
        bitmap = Lanczos.resizeImage(bitmap, Math.min(210 / (double) width, 160 / (double) height));
        try
        {
            // Saved as a private app file named screenshot_<id>.png. The thumbnail refresh and the
            // upload below both read that same file.
            FileOutputStream fos = openFileOutput("screenshot_" + id + ".png", MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        }
        catch (FileNotFoundException e)
        {
            showAlert(e);
            return;
        }
        catch (IOException e)
        {
            showAlert(e);
            return;
        }
        InteractionHandler.getInstance().refreshThumb(id);
        // 上传截屏
        String url = Connector.getInstance().getUrl();
        // The upload URL appends "/vision/ScreenShotServlet" to the connector base directly,
        // without the trailing-slash check used elsewhere.
        url += "/vision/ScreenShotServlet?type=uploadFromIPad&pageId=" + id;
        HttpPost httppost = new HttpPost(url);
        FileEntity entity = new FileEntity(getFileStreamPath("screenshot_" + id + ".png"), "binary/octet-stream");
        httppost.setEntity(entity);
        try
        {
            Connector.getInstance().execute(httppost);
        }
        catch (IOException e)
        {
            showAlert(e);
        }
    }

    @Override
    public void onBackPressed()
    {
        if (handwriting)
        {
            handwriting = false;
            setContentView(rootView);
        }
        
        final WebView wv = (WebView) findViewById(R.id.wv);
        // 后退后稍等片刻，若回到了本地页面，则弹出最后一条资源记录
        if (wv.getUrl().startsWith("file:/") || !wv.canGoBack())
        {
            if (resourcesIdList.size() > 1)
            {
                wv.loadUrl("javascript:doBack()");
            }
            else
            {
                wv.loadUrl("javascript:doClosePage()");
            }
        }
        else
        {
            wv.goBack();

            // A moment after going back the URL is read, on the UI thread.
            wv.postDelayed(new Runnable()
            {
                public void run()
                {
                    String url = wv.getUrl();
                    // If going back landed on a local shell page, the newest entry is popped from
                    // each stack so the stacks match the page shown.
                    if (url != null && url.startsWith("file:/"))
                    {
                        if (resourcesIdList.size() > 0)
                        {
                            resourcesIdList.remove(resourcesIdList.size() - 1);
                        }
                        if (resourcesParamsInfoList.size() > 0)
                        {
                            resourcesParamsInfoList.remove(resourcesParamsInfoList.size() - 1);
                        }
                    }
                    else
                    {
                        Log.e("Quararix", "URL:" + url);
                    }
                }
            }, 100);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case Constants.CODE_REQUEST_EMAIL:
                // When the email request returns while the overlay is open, onBackPressed takes
                // its handwriting branch to close it.
                if (handwriting)
                {
                    onBackPressed();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * 打开指定资源，并记录其id和别名
     * @param resource 含id、alias、type的资源
     */
    public void openPortalPage(JSONObject resource) {
        // The intent extras are updated before opening so doShare, doSend and takeScreenShot read
        // the new resource's id and alias.
        try {
            getIntent().putExtra("id", resource.getString("id"));
            getIntent().putExtra("alias", resource.getString("alias"));
            openPortalPage(resource.getString("id"), resource.getString("alias"), resource.getString("type"));
        } catch (JSONException e) {
            showAlert(e);
        }
    }
    
    public String getCurrentPageId()
    {
        return currentPageId;
    }
    
    /**
     * Runs the same timed close as doClosePage but skips the handwriting check. After 200 ms it
     * destroys the WebView and calls BaseActivity's onBackPressed.
     */
    public void doNativeClosePage() {
        Log.d("Quararix", "doClosePage");
        task = new TimerTask()
        {
            public void run()
            {
                Utility.post(new Runnable()
                {
                    public void run()
                    {
                        AIUtility.getInstance().postChangeTabs("", "2");
                        WebView wv = (WebView) findViewById(R.id.wv);
                        wv.destroy();
                        WebViewActivity.super.onBackPressed();
                    }
                });
            }
        };
        Utility.getTimer().schedule(task, 200);
    }
}
