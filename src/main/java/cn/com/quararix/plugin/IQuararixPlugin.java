/*
 * Declares the hooks through which a plugin takes part in unpacking page archives, login, the main
 * web view, cookies, location, updates and logging. Boolean methods return yes/no choices, void
 * methods act as callbacks without a result, and two get/set pairs (the show-login-view flag and
 * the go-back page) pass a string value back and forth.
 */
package cn.com.quararix.plugin;

import android.app.Activity;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import org.apache.http.impl.client.DefaultHttpClient;

public interface IQuararixPlugin {

	/**
	 * 下载登录页压缩包
	 */
	public boolean onUnzipLogin();

	/**
	 * 下载主页压缩包
	 */
	public boolean onUnzipPortraitWeb();

	/**
	 * The base class builds a new DefaultHttpClient per call, while QuararixPlugin's own downloads
	 * use Connector's client.
	 */
	public DefaultHttpClient getDefaultHttpClient();

	public void addWebViewJavascriptInterface();

	public boolean loadHomePageDirectly();

	public void afterMainWebViewFinished();
	
	public void afterLoginWebViewFinished();
	
	public void onCreateLoginViewActivity();
	
	public void saveIntentExtras(Context context);
	
	public boolean needOffineFunc();
	
	public boolean isUseGallery();
	
	public void doProjectExit();
	
	public void updateGoBackPage(String url);
	
	/**
	 * Both the CookieSyncManager and the CookieManager are handed in; the base class ignores both.
	 */
	public void syncCookie(CookieSyncManager cookMgr, CookieManager cookieManager);
	 
	public String getShowLoginViewFlag();
	 
	/**
	 * The parameter is named clear; the base class drops it and its getter returns null.
	 */
	public void setShowLoginViewFlag(String clear);

	/**
	 * The base class answers true here.
	 */
	public boolean isUninstallOldVersion();
	public String getGoBackPage();
	
	public void setAppVersionToSession();
	 
	//登录成功时，执行特殊操作
	public void doAfterStartNoop();

	//主页面的wevview是否需要同步显示滚动条
	public boolean needDisableScrollBar();

	//加载Loading页面
	public void addLoadingView(Activity activity);
	
	//是否需要自动登陆
	public boolean needAutoLogin();
	
	//调用登录界面的登录方法
	public void afterLogin(String userName);
	
	//登录前执行的方法
	public void onBeforeLogin(String url, String userName, String password);
	
	//处理屏幕锁屏
	public void handleScreenStateChange(Activity activity);

	//初始化地理位置
    public void initLocationClient(Context context, Activity activity);
    
    //获取地理位置信息
    public void getLocationInfo();
    
    //更新js文件
    public void checkNeedUpdateJS(Activity activity);
    
    //是否需要改变打开资源报表的方式
    public boolean needChangeOpenMainViewWay();

  //处理mainViewActivity的dispatchTouchEvent事件
    public void handleMainViewPortraitWebActivityDispatchTouchEvent();
    
  //处理mainViewActivity的onOpenResource事件
    public void handleMainViewPortraitWebActivityOnOpenResource();
    
  //处理mainViewActivity的onResume事件
    public void handleMainViewPortraitWebActivityOnResume();
    
  //处理mainViewActivity的startLoadingAnimation事件
    public void startLoadingAnimation(Activity mainViewPortraitWebActivity, int maskAnimationState);
    
  //处理mainViewActivity的stopLoadingAnimation事件
    public void stopLoadingAnimation(Activity mainViewPortraitWebActivity);
    
    //检查apk是否需要更新
    public void checkNeedUpdate(String userName, boolean noticeEvenNoUpdate);
    
    //继承portraitWeb的类会调用portraitWeb中的js方法
    public String jsCallOnWebView(String jsString);
    
    //把日志写到手机文件中
    public void startLogToFile();
    
    //执行登录在一定时间内最大失败次数之后的动作
    public void afterMaxLoginFail(String userName);
    //处理Portait网页内的插件功能
    public void handlePortaitWebPluginWork(Context context, String pluginData);
}
