/*
 * Connects the app to an AI chat server and turns its replies into report actions. connect fills
 * the server addresses, user and session fields from remote calls on Connector, then judgeAIServer
 * may switch to a public server. A typed message goes through handleSingleModeInputText, which
 * asks /chat/req for a request id, then handleRespByReqid, which fetches /chat/ans and either
 * shows the reply, sends a page command to the web view, or opens a report through
 * handleRespByRptidAndParams and openResource. Network callbacks run on OkHttp threads, so toasts
 * and page changes are handed to Utility.post or to the two Handler fields.
 */
package cn.com.quararix.core;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.LinearLayout;

import cn.com.quararix.BaseActivity;
import cn.com.quararix.R;
import cn.com.quararix.thirdpart.library.Style;
import cn.com.quararix.thirdpart.library.SuperActivityToast;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AIUtility {
    //第一类参数状态
    public boolean available = false;
    public boolean isSpeechControlShow = false;
    /**
     * Stays ifly unless connect reads exactly "Baidu" from AI_Voice_Engine_type.
     */
    public EVoiceRecognitionEngineType engineType = EVoiceRecognitionEngineType.kVoiceRecognitionEngine_ifly;

    //第二类参数AIServer地址、userid 等（进用户时设置）
    public String aiServer = "";
    /**
     * Session key for paired mode; handlePaireModeInputText sends it instead of sessionkey.
     */
    public String sessionKey_QR = "";
    /**
     * Base for the /req, /ans and /changetabs URLs; it is empty until connect runs, and
     * postChangeTabs skips its call while it is empty.
     */
    public String chaturl = "";
    /**
     * Sent as the surl parameter with each /ans request.
     */
    public String smartbiurl = "";
    public String userid = "";
    public String username = "";
    public String sessionkey = "";

    /**
     * Created eagerly when the class loads, so its Handler fields are built on that same thread,
     * and that thread must have a Looper.
     */
    private static AIUtility instance = new AIUtility();
    private cn.com.quararix.MainViewPortraitWebActivity currentMainwActivity;
    private cn.com.quararix.WebViewActivity currentWebViewActivity;

    //第三类状态
    public enum EVoiceRecognitionEngineType{
        kVoiceRecognitionEngine_ifly,
        kVoiceRecognitionEngine_baidu
    }

    public static AIUtility getInstance(){
        return instance;
    }

    public void connect(){
        try{
            // Reset first so that a failed or partial connect reports the feature as unavailable.
            available = false;
            boolean islic =  (Boolean)Connector.getInstance().remoteInvoke("mobilePortalModule", "isLicenseAvailable").getResult();
            boolean isAuth = Connector.getInstance().isCurUserFuncTypeAccessible("BROWSE_AI");

            JSONObject obj = (JSONObject)Connector.getInstance().remoteInvoke("UserService", "getCurrentUser").getResult();
            this.userid = obj.optString("name");
            this.username = obj.optString("alias");
            this.sessionkey = (String)Connector.getInstance().remoteInvoke("AIModule", "getSessionKey").getResult();

            obj = (JSONObject)Connector.getInstance().remoteInvoke("ConfigClientService", "getSystemConfig", new String[]{"AI_SERVER"}).getResult();
            this.aiServer  = obj.optString("value");
            // chaturl is built before the probe because judgeAIServer may later replace both
            // aiServer and chaturl together.
            this.chaturl = this.aiServer + "/chat";

            // Returns at once; the probe's result lands later on an OkHttp thread, so requests
            // made meanwhile use the local address.
            judgeAIServer();

            obj = (JSONObject)Connector.getInstance().remoteInvoke("ConfigClientService", "getSystemConfig", new String[]{"AI_CALLBACKADDRESS"}).getResult();
            this.smartbiurl = obj.optString("value");

            // All five must hold; an empty callback address alone keeps the feature off.
            if (islic && isAuth && this.sessionkey.length()>0 && aiServer.length()>0 && smartbiurl.length()>0){
                available = true;
            }

            // 设置语音引擎
            obj = (JSONObject)Connector.getInstance().remoteInvoke("ConfigClientService", "getSystemConfig", new String[]{"AI_Voice_Engine_type"}).getResult();
            String enginetype = obj.optString("value");

            // Any other value, including an empty one, selects the ifly engine.
            if ("Baidu".equals(enginetype))
                engineType = EVoiceRecognitionEngineType.kVoiceRecognitionEngine_baidu;
            else
                engineType = EVoiceRecognitionEngineType.kVoiceRecognitionEngine_ifly;
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Probes aiServer + "/chat/test" with 5-second timeouts; only a connection-level failure, not
     * an HTTP error status, switches to the AI_PUBLIC_SERVER address.
     */
    public void judgeAIServer(){
        try{
            JSONObject obj = (JSONObject)Connector.getInstance().remoteInvoke("ConfigClientService", "getSystemConfig", new String[]{"AI_PUBLIC_SERVER"}).getResult();
            final String aiPublicServer = obj.optString("value");
            String chatTestUrl = this.aiServer + "/chat/test";

            OkHttpClient client = new OkHttpClient.Builder()
                    .readTimeout(5 , TimeUnit.SECONDS)
                    .writeTimeout(5 , TimeUnit.SECONDS)
                    .connectTimeout(5 , TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(chatTestUrl)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Both fields are replaced together so later URLs all point at the public
                    // server.
                    aiServer = aiPublicServer;
                    chaturl = aiServer + "/chat";
                    Log.i("quararix", "aiServer public address set up");
                }

                @Override
                public void onResponse(Call call, Response response)
                        throws IOException {
                    Log.i("quararix", "aiServer local address set up");
                    // The body is not read; closing it releases the connection.
                    response.close();
                }
            });
        }
        catch (Exception e){}
    }

    /**
     * Paired mode sends the text under uid admin with sessionKey_QR and ignores the reply body;
     * only a network failure shows a message.
     */
    public void handlePaireModeInputText(String txt){
        // txt is encoded, so characters such as '&' or '#' reach the server as typed.
        String url = aiServer + "/chat/imreq?uid=admin&sessionkey=" + this.sessionKey_QR + "&msg=" + Uri.encode(txt);

        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(5 , TimeUnit.SECONDS)
                .writeTimeout(5 , TimeUnit.SECONDS)
                .connectTimeout(5 , TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onFailureCallBack(e, "网络请求失败");
            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {
                response.close();
            }
        });
    }

    public void handleSingleModeInputText(String txt){
        // userid goes into the URL as is, while username and txt are encoded.
        String url = chaturl + "/req?uid=" + userid + "&uname=" + Uri.encode(username) +"&msg=" + Uri.encode(txt);

        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(5 , TimeUnit.SECONDS)
                .writeTimeout(5 , TimeUnit.SECONDS)
                .connectTimeout(5 , TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onFailureCallBack(e, "网络请求失败");
            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {
                // The reply carries a reqid, which starts the second request for the answer; text
                // that is not JSON lands in the catch and the parser's message is shown.
                String str = response.body().string();
                try{
                    JSONObject infoObj = new JSONObject(str);
                    String reqid = infoObj.optString("reqid");
                    handleRespByReqid(reqid);
                }
                catch (JSONException jsonExp){
                    onFailureCallBack(jsonExp, jsonExp.getMessage());
                }
            }
        });
    }

    /**
     * Fetches the answer for reqid. A state 2 reply is shown as a message; otherwise rptid either
     * names a page command or a report to open with the parm list.
     */
    private void handleRespByReqid(String reqid){
        String url = chaturl + "/ans?uid=" + userid + "&reqid=" + reqid + "&sessionkey=" + sessionkey + "&surl=" + smartbiurl;

        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(5 , TimeUnit.SECONDS)
                .writeTimeout(5 , TimeUnit.SECONDS)
                .connectTimeout(5 , TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onFailureCallBack(e, "网络请求失败");
            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {
                String str = response.body().string();
                try{
                    JSONObject infoObj = new JSONObject(str);
                    // A reply without a "data" object, such as an error reply, goes to the
                    // JSONException catch.
                    JSONObject dataObj = infoObj.getJSONObject("data");
                    String rptid = dataObj.optString("rptid");
                    JSONArray parm = dataObj.optJSONArray("parm");
                    int state = dataObj.optInt("state");

                    // state 为 2 时直接提示服务端返回的消息
                    if (state == 2){
                        String ret = dataObj.optString("ret");
                        if (ret != null){
                            String plain = ret;
                            ret = seperateOptions(ret);
                            // Duration grows with length at 200 ms per character with a 1500 ms
                            // floor, so 5 characters gives 1500 and 20 gives 4000. A message that
                            // lists options keeps state 2; a plain one is passed as 0.
                            onFailureCallBack(infoObj, ret, ret.equals(plain) ? 0 : state, Math.max(1500, ret.length() * 200));
                        }else
                            onFailureCallBack(infoObj, "undefined error");
                        return;
                    }

                    // Markers are searched anywhere in rptid and in this order, so "x#closeReport"
                    // closes the page instead of opening report x.
                    if (rptid.indexOf("#closeReport") >= 0){
                        doCommand("close");
                    }else if (rptid.indexOf("#reportNextPage") >= 0){
                        doCommand("nextPage");
                    }else if (rptid.indexOf("#reportPrevPage") >= 0){
                        doCommand("prevPage");
                    }else if (rptid.indexOf("#reportLastPage") >= 0){
                        doCommand("lastPage");
                    }else if (rptid.indexOf("#reportFirstPage") >= 0){
                        doCommand("firstPage");
                    }else {
                        // optString gives "" for a missing rptid, so the length test catches it
                        // and the server's ret text is shown instead.
                        if (rptid  == null || rptid.length() == 0){
                            String ret = dataObj.optString("ret");
                            if (ret != null){
                                onFailureCallBack(infoObj, ret);
                            }else
                                onFailureCallBack(infoObj, "undefined error");
                            return;
                        }
                        handleRespByRptidAndParams(rptid, parm);
                    }

                }
                catch (JSONException jsonExp){
                    onFailureCallBack(jsonExp, jsonExp.getMessage());
                }
            }
        });
    }

    /**
     * Each params entry is an array of name, value and displayValue; entries with an empty value
     * are dropped and the name doubles as alias. For example ["area","east","East"] becomes {name:
     * area, alias: area, value: east, displayValue: East}.
     */
    private void handleRespByRptidAndParams(final String rptid, JSONArray params){
        try{
            Connector client = Connector.getInstance();
            JSONArray imsg_params = new JSONArray();
            for (int i = 0; i < params.length(); i++) {
                JSONArray array = (JSONArray)params.get(i);
                if(StringUtil.isNullOrEmpty(array.optString(1)))
                {
                    continue;
                }
                JSONObject msgparam = new JSONObject();
                msgparam.put("name", array.optString(0));
                msgparam.put("alias", array.optString(0));
                msgparam.put("value", array.optString(1));
                msgparam.put("displayValue", array.optString(2));
                imsg_params.put(msgparam);
            }

            // openReport returns text; only when it contains "reportid" in any case is the report
            // looked up, otherwise nothing opens and no message is shown.
            String result = (String)client.remoteInvoke("AIModule", "openReport", new Object[]{rptid, imsg_params.toString()}).getResult();
            if (result.toLowerCase().indexOf("reportid") >= 0){
                // The piece after the first '=' is used as the session id, so "reportId=abc" gives
                // "abc"; a second '=' would cut the id at that point.
                JSONObject obj = (JSONObject)client.remoteInvoke("AIModule", "getMobileReportStateBySessionId", new Object[]{result.split("=")[1]}).getResult();
                String reportId = obj.optString("reportId");
                String reportAlias = obj.optString("alias");
                String paramsInfo = obj.optString("paramsInfo");
                String type = obj.optString("type");
                boolean isShowOnPhone = obj.optBoolean("isShowOnPhone");
                boolean isAccessible = obj.optBoolean("isAccessible");
                // The two flags give three distinct refusals; the resource opens only when both
                // are true.
                if(!isShowOnPhone && !isAccessible) {
                    onFailureCallBack(null, "无法打开:该资源不在手机终端显示且未发布到手机主题");
                }else if(!isShowOnPhone) {
                    onFailureCallBack(null, "无法打开:该资源设置为手机终端不显示");
                }
                else if(!isAccessible) {
                    onFailureCallBack(null, "无法打开:该资源未发布到手机主题");
                }else
                {
                    openResource(reportId, reportAlias, type, paramsInfo);
                }
            }
        }
        catch (Exception exp){
            onFailureCallBack(exp, exp.getMessage());
        }
    }

    /**
     * Runs on the UI thread. Main activity takes priority. In the web view, the same report only
     * has its parameters changed in place, and a different report is opened through the
     * main-thread handler.
     */
    private void openResource(final String reportId, final String reportAlias, final String type, final String paramsInfo){
        // Off the main thread the call re-posts itself with the same arguments and returns, so the
        // rest runs only on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()){
            Utility.post(new Runnable(){
                public void run(){
                    openResource(reportId, reportAlias, type, paramsInfo);
                }
            });
            return;
        }
        // hideToast is queued to tipHandle, so a toast already showing is dismissed after this
        // call returns.
        this.hideToast();
        if (this.currentMainwActivity != null){
            this.currentMainwActivity.nativeOpenResource(reportId, reportAlias, paramsInfo);
        }else if (this.currentWebViewActivity != null){
            if (this.currentWebViewActivity.getCurrentPageId().equals(reportId)){

                try{
                    WebView webView = (WebView)this.currentWebViewActivity.findViewById(R.id.wv);
                    // JSONObject.quote turns type and paramsInfo into quoted JavaScript string
                    // literals with quotes and backslashes escaped; any failure, such as a missing
                    // wv view, is ignored.
                    webView.loadUrl("javascript:jsChangeParams(" + JSONObject.quote(type) + "," + JSONObject.quote(paramsInfo) + ")");
                }catch (Exception e){
                }

            }else{
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putString("resId", reportId);
                b.putString("resAlias", reportAlias);
                b.putString("type", type);
                b.putString("paramsInfo", paramsInfo);
                msg.setData(b);
                // The page opens from the main-thread handler's queue, after the current message.
                openPortalPageHandler.sendMessage(msg);
            }
        }

    }

    /**
     * Tells the chat server over a form POST which tab changed, with the current sessionkey; the
     * reply is only logged.
     */
    public void postChangeTabs(String id, String flag){
        try{
            if (getInstance().chaturl == null || getInstance().chaturl.length() == 0)
                return;
            String url = getInstance().chaturl + "/changetabs";
            OkHttpClient client = new OkHttpClient.Builder().readTimeout(5 , TimeUnit.SECONDS)
                                                            .writeTimeout(5 , TimeUnit.SECONDS)
                                                            .connectTimeout(5 , TimeUnit.SECONDS)
                                                            .build();

            FormBody formBody = new FormBody.Builder().add("id", id).add("flag", flag).add("sessionkey", getInstance().sessionkey).build();
            Request request = new Request.Builder().url(url).post(formBody).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.i("quararix", "changetabs failure call back");
                }

                @Override
                public void onResponse(Call call, Response response)
                        throws IOException {
                    Log.i("quararix", "changetabs success call back");
                    response.close();
                }
            });
        }
        catch (Exception e){
            Log.i("quararix", e.getMessage());
        }
    }


    /**
     * Commands the report of the registered web view activity, on the UI thread; without one it
     * does nothing.
     */
    private void doCommand(final String command){
        if (Looper.myLooper() != Looper.getMainLooper()){
            Utility.post(new Runnable(){
                public void run(){
                    doCommand(command);
                }
            });
            return;
        }
        if (this.currentWebViewActivity == null)
            return;
        // Each command name maps to one JavaScript function in the page at R.id.wv; an unknown
        // name does nothing.
        if (command.equals("close")){
            this.currentWebViewActivity.doNativeClosePage();
        }else if (command.equals("nextPage")){
            WebView webView = (WebView)this.currentWebViewActivity.findViewById(R.id.wv);
            webView.loadUrl("javascript:jsDoNextPage()");
        }else if (command.equals("prevPage")){
            WebView webView = (WebView)this.currentWebViewActivity.findViewById(R.id.wv);
            webView.loadUrl("javascript:jsDoPrevPage()");
        }else if (command.equals("lastPage")){
            WebView webView = (WebView)this.currentWebViewActivity.findViewById(R.id.wv);
            webView.loadUrl("javascript:jsDoLastPage()");
        }else if (command.equals("firstPage")){
            WebView webView = (WebView)this.currentWebViewActivity.findViewById(R.id.wv);
            webView.loadUrl("javascript:jsDoFirstPage()");
        }
    }

    /**
     * At most one toast is kept; each new message dismisses the previous one before showing.
     */
    private SuperActivityToast superActivityToast = null;
    /**
     * Receives both show and hide requests as bundles from onFailureCallBack and hideToast,
     * handled in the order they were sent.
     */
    Handler tipHandle = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();

            // Hide bundles carry only this flag; message bundles read it as false.
            boolean hideToast = bundle.getBoolean("hideToast");
            if (hideToast){
                if (superActivityToast != null){
                    superActivityToast.dismiss();
                    superActivityToast = null;
                }
            }else{
                String errorMsg = bundle.getString("errorMsg");
                BaseActivity baseActivity = null;
                if(currentMainwActivity != null)
                    baseActivity = currentMainwActivity;
                else if(currentWebViewActivity != null)
                    baseActivity = currentWebViewActivity;
                int errorState = bundle.getInt("errorState");
                int errorDuration = bundle.getInt("errorDuration");
                if(superActivityToast != null)
                    superActivityToast.dismiss();

                // Both baseActivity and activityInUse pick the main activity first; with neither
                // registered, both are null.
                BaseActivity activityInUse = currentMainwActivity == null ? currentWebViewActivity : currentMainwActivity;

                superActivityToast = new SuperActivityToast(baseActivity, new Style(), 1);
                // A fixed width of 250 dp, converted to pixels for the activity in use.
                superActivityToast.mStyle.width = Utility.getPixelsFromDp(activityInUse, 250);
                superActivityToast.setFrame(1);
                // Duration in milliseconds as passed to onFailureCallBack.
                superActivityToast.setDuration(errorDuration);
                superActivityToast.setText(errorMsg);
                superActivityToast.setTouchToDismiss(true);

                // Only state 2, a list of options, left-aligns the text; other messages are
                // centered.
                if (errorState == 2){
                    LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    mParams.gravity =  Gravity.LEFT;
                    superActivityToast.mTextView.setLayoutParams(mParams);
                }else{
                    LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    mParams.gravity = Gravity.CENTER;
                    superActivityToast.mTextView.setLayoutParams(mParams);
                }

             superActivityToast.show();
            }
        }
    };



    /**
     * Opens a different report in the web view activity that is registered when the message is
     * handled, not when it was sent.
     */
    Handler openPortalPageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            currentWebViewActivity.openPortalPage(bundle.getString("resId"), bundle.getString("resAlias"), bundle.getString("type"), bundle.getString("paramsInfo"), false, true);
        }
    };


    /**
     * Default message: state 0, so centered text, shown for 1500 ms.
     */
    void onFailureCallBack(Object call, String errorMsg){
        onFailureCallBack(call, errorMsg, 0, 1500);
    }

    /**
     * Packs text, layout state and duration into a message so the toast is built inside tipHandle
     * rather than on the calling network thread.
     */
    void onFailureCallBack(Object call, String errorMsg, int errorState, int errorDuration){
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("errorMsg", errorMsg);
        b.putInt("errorState", errorState);
        b.putInt("errorDuration", errorDuration);
        msg.setData(b);
        tipHandle.sendMessage(msg);
    }

    /**
     * Goes through the same queue as messages, so a hide sent after a show dismisses that toast.
     */
    void hideToast(){
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putBoolean("hideToast", true);
        msg.setData(b);
        tipHandle.sendMessage(msg);
    }




    public cn.com.quararix.WebViewActivity getCurrentWebViewActivity() {
        return currentWebViewActivity;
    }

    /**
     * Passing null removes it from openResource, doCommand and the toast handler; when both
     * activities are set, openResource and the toast handler prefer the main one.
     */
    public void setCurrentWebViewActivity(cn.com.quararix.WebViewActivity currentWebViewActivity) {
        this.currentWebViewActivity = currentWebViewActivity;
    }

    public cn.com.quararix.MainViewPortraitWebActivity getCurrentMainwActivity() {
        return currentMainwActivity;
    }

    public void setCurrentMainwActivity(cn.com.quararix.MainViewPortraitWebActivity currentMainwActivity) {
        this.currentMainwActivity = currentMainwActivity;
    }

    /**
     * Turns a question followed by options split by the full-width '？' into numbered lines. For
     * "Pick？A？B" the pieces are Pick, A and B, giving "Pick？\n1，A\n2，B\n". Text with no '？', or
     * only a trailing one, comes back unchanged because split drops trailing empty pieces.
     */
    public String seperateOptions(String orginal){
        String[] splitedS = orginal.split("？");
        if (splitedS.length < 2)
            return orginal;
        String ret = orginal;
        for(int i = 0; i < splitedS.length; i++){
            // Numbers follow the split index, so an empty middle piece leaves a gap: "Q？？B"
            // numbers B as 2.
            if (splitedS[i].length() == 0)
                continue;
            if (i == 0)
                ret = String.format("%s？\n", splitedS[i]);
            else
                ret += String.format("%d，%s\n", i, splitedS[i]);
        }
        return ret;
    }
}
