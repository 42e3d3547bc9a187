/*
 * Initializes the iFlytek speech SDK with an app id when the application process starts.
 */
package cn.com.quararix;

import android.app.Application;

import com.iflytek.cloud.SpeechUtility;

public class QuararixApp extends Application{
	
	@Override
	public void onCreate(){
		SpeechUtility.createUtility(this, "appid=YOUR_APP_ID");
		super.onCreate();
	}
	
}
