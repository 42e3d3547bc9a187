/*
 * Gives every IQuararixPlugin hook a default, so a subclass such as QuararixPlugin overrides only
 * the hooks it changes. Void hooks do nothing and query hooks return fixed values; both unzip
 * hooks, for instance, answer true without any file or network work.
 */
package cn.com.quararix.plugin;

import android.app.Activity;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import org.apache.http.impl.client.DefaultHttpClient;

public class AbstractQuararixPlugin implements IQuararixPlugin {

	@Override
	public boolean onUnzipLogin() {
		return true;
	}

	@Override
	public boolean onUnzipPortraitWeb() {
		return true;
	}

	@Override
	public DefaultHttpClient getDefaultHttpClient() {
		// A new DefaultHttpClient is built on each call, so no client state, such as its cookie
		// store, carries over from one call to the next.
		return new DefaultHttpClient();
	}

	@Override
	public void addWebViewJavascriptInterface() {
	}
	
	@Override
	public boolean loadHomePageDirectly(){
		//如果是直接访问首页这个插件就返回true
		return false;
	}
	
	@Override
	public void afterMainWebViewFinished(){
		//这里实现加载完成后的逻辑
	}
	@Override
	public void afterLoginWebViewFinished(){
	}
	@Override
	public void onCreateLoginViewActivity(){
		
	}
	@Override
	public void saveIntentExtras(Context context){
		
	}
	@Override
	public boolean needOffineFunc(){
		// Defaults to true, like isUninstallOldVersion, isUseGallery and needAutoLogin below;
		// needDisableScrollBar and needChangeOpenMainViewWay default to false.
		return true;
	}
	
	@Override
	public boolean isUninstallOldVersion() {
		return true;
	}
	@Override
	public boolean isUseGallery(){
		return true;
	}
	@Override
	public void doProjectExit(){
		
	}
	@Override
	public void syncCookie(CookieSyncManager cookieSyncManager, CookieManager cookieManager){
		
	}
	@Override
	public String getShowLoginViewFlag(){
		// Nothing is stored here because setShowLoginViewFlag discards its argument, so this
		// getter returns null whatever was set.
		return null;
	}
	@Override
	public void setShowLoginViewFlag(String clear){
		
	}
	@Override
	public void updateGoBackPage(String url){
		
	}
	@Override
	public String getGoBackPage() {
		// updateGoBackPage keeps no URL either, so in this default the go-back page is null.
		return null;
	}
	@Override
	public void setAppVersionToSession() {
		
	}
	@Override
	public void doAfterStartNoop() {
		
	}
	
	@Override
	public boolean needDisableScrollBar() {
		return false;
	}
	@Override
	public void addLoadingView(Activity activity) {
		
	}
	@Override
	public boolean needAutoLogin() {
		return true;
	}
	@Override
	public void afterLogin(String userName){
		
	}
	@Override
	public void onBeforeLogin(String url, String userName, String password){
		
	}
	@Override
	public void handleScreenStateChange(Activity activity){
		
	}
	@Override
	public void initLocationClient(Context context, Activity activity){
		
	}
	@Override
	public void getLocationInfo(){
		
	}
	@Override
	public void checkNeedUpdateJS(Activity activity){
		
	}
	@Override
	public boolean needChangeOpenMainViewWay() {
		return false;
	}
	@Override
	public void handleMainViewPortraitWebActivityDispatchTouchEvent() {
		
	}
	@Override
	public void handleMainViewPortraitWebActivityOnOpenResource() {
	}
	
	@Override
	public void handleMainViewPortraitWebActivityOnResume() {
	}
	
	@Override
	public void startLoadingAnimation(Activity mainViewPortraitWebActivity, int maskAnimationState) {
	}
	
	@Override
	public void stopLoadingAnimation(Activity mainViewPortraitWebActivity) {
	}
	@Override
	public void checkNeedUpdate(String userName, boolean noticeEvenNoUpdate) {
	}
	
	@Override
	public String jsCallOnWebView(String jsString) {
		// Gives an empty string rather than null, so a caller gets a non-null result even though
		// no script runs.
		return "";
	}
	@Override
	public void startLogToFile() {
	}
	@Override
	public void afterMaxLoginFail(String userName) {
		
	}
	@Override
	public void handlePortaitWebPluginWork(Context context, String pluginData) {
		
	}

}
