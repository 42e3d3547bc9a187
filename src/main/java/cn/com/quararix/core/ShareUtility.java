/*
 * Shares either a picture file or a link to a server resource. The WeChat SDK is used when the
 * type starts with "WEIXIN", and an Android send chooser otherwise. The exact type "WEIXIN"
 * targets a chat session, and any other WEIXIN-prefixed type targets the timeline. The picture
 * overload relies on init having created the static API handle, while the link overload creates it
 * on demand.
 */
package cn.com.quararix.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

import cn.com.quararix.BaseActivity;
import cn.com.quararix.R;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareUtility {
	
	private static final String APP_ID="YOUR_WEIXIN_APP_ID";
    private static IWXAPI wxAPI;

	public static void init(Activity activity)
	{		
		wxAPI=WXAPIFactory.createWXAPI(activity, APP_ID,true);
		wxAPI.registerApp(APP_ID);
	}
	
	public static void doShare(final BaseActivity activity,String aType,String title,File picFile){
		if(aType.startsWith("WEIXIN"))
		{
			if(wxAPI.isWXAppInstalled() == false)
			{
				Toast.makeText(activity, Config.getInstance().getCurrentContext().getString(R.string.NOT_INSTALL_WEIXIN),Toast.LENGTH_LONG).show();
				return;
			}
			
			try{
				//注：此处是分享图片
				ByteArrayOutputStream stream=new ByteArrayOutputStream();
				WXImageObject imageObject=new WXImageObject();
                imageObject.setImagePath(picFile.getCanonicalPath());

				Bitmap bmp = BitmapFactory.decodeFile(picFile.getCanonicalPath());

				FileInputStream fin = new FileInputStream(picFile);
				byte[] b = new byte[40960];
				while (true){
					int len = fin.read(b);
					if (len<=0)
						break;
					
					stream.write(b, 0, len);
				}
				fin.close();
				
				imageObject.imageData=stream.toByteArray();
				stream.reset();
				
				WXMediaMessage msg=new WXMediaMessage();
				msg.mediaObject=imageObject;
				msg.description=title;

                // max(1, …) means the image is never shrunk, only enlarged until both sides reach
                // at least 150. A 100x300 image gives max(1.5, 0.5) = 1.5, so it becomes 150x450;
                // a 600x400 image stays unchanged.
                double scale=Math.max(1,Math.max(150.0/bmp.getWidth(),150.0/bmp.getHeight()));
				bmp= Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth()*scale),(int)(bmp.getHeight()*scale),true);

				bmp.compress(Bitmap.CompressFormat.PNG,100, stream);
				msg.thumbData=stream.toByteArray();
				stream.reset();
				
				msg.title=title;
				
				SendMessageToWX.Req req=new SendMessageToWX.Req();
				// A time-based transaction id tags this request.
				req.transaction="share_"+System.currentTimeMillis();
				req.message=msg;
				req.scene = aType.equals("WEIXIN")?SendMessageToWX.Req.WXSceneSession:SendMessageToWX.Req.WXSceneTimeline;
				
				// The send result is captured as final so the posted Runnable can show it in a
				// toast.
				final boolean r=wxAPI.sendReq(req);
				Utility.post(new Runnable(){
					@Override
					public void run() {
		        		Toast.makeText(activity,r+" sent", Toast.LENGTH_LONG).show();
					}
				});
			}
			catch(IOException ex)
			{
        		activity.showAlert(ex);
			}
		}
		else
		{
			Intent intent=new Intent(Intent.ACTION_SEND);
			intent.setType("image/png");
			// Subject and text both come from the "alias" extra of the intent that launched the
			// activity.
			intent.putExtra(Intent.EXTRA_SUBJECT, activity.getIntent().getExtras().getString("alias"));
			intent.putExtra(Intent.EXTRA_TEXT, activity.getIntent().getExtras().getString("alias"));
			
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picFile));
			
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
			// setFlags replaces the whole flag set, so after these two calls only
			// FLAG_ACTIVITY_NO_HISTORY is set.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

			activity.startActivityForResult(Intent.createChooser(intent, "分享"),0);
		}
	}		 
	
	//有缩略图
	public static void doShare(final BaseActivity activity,String aType,String resID,String alias,String title,Bitmap image,boolean isPublic){		
		if(aType.startsWith("WEIXIN"))
		{
			try{
				WXWebpageObject webpageObj=new WXWebpageObject();
	
				if(isPublic)
				{
					webpageObj.webpageUrl=Connector.getInstance().getUrl()+"/vision/openresource.jsp?refresh=true&user=public&password=&showtoolbar=false&resid="+resID;
				}else{
					webpageObj.webpageUrl=Connector.getInstance().getUrl()+"/vision/openresource.jsp?isEnforceLogin=true&refresh=true&showtoolbar=false&resid="+resID;
				}
	
				WXMediaMessage msg=new WXMediaMessage(webpageObj);
				msg.title=alias;
				msg.description=title;
			
				//缩放为不超过150*150的缩略图
				 double scale = Math.min(1,Math.min(150.0/image.getWidth(),150.0/image.getHeight()));
				 image = Bitmap.createScaledBitmap(image, (int)(image.getWidth()*scale),(int)(image.getHeight()*scale), true);

				msg.setThumbImage(image);
	
				SendMessageToWX.Req req=new SendMessageToWX.Req();
				req.transaction=String.valueOf(System.currentTimeMillis());
				req.message=msg;
				req.scene=aType.equals("WEIXIN")?SendMessageToWX.Req.WXSceneSession:SendMessageToWX.Req.WXSceneTimeline;
	
				// Creates and registers the API handle if init was never called.
				if(wxAPI==null){
					init(activity);
				}
				wxAPI.sendReq(req);
			}catch(Exception ex){
				activity.showAlert(ex);
			}
		}
		else
		{
			try{
				String resUrl = "";
				if(isPublic)
				{
					resUrl=Connector.getInstance().getUrl()+"/vision/openresource.jsp?refresh=true&user=public&password=&showtoolbar=false&resid="+resID;
				}else{
					resUrl=Connector.getInstance().getUrl()+"/vision/openresource.jsp?isEnforceLogin=true&refresh=true&showtoolbar=false&resid="+resID;
				}
				
				Intent intent=new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, alias);
				intent.putExtra(Intent.EXTRA_TEXT, resUrl);
				
				// The image is written as "<alias>.png" under files/mail. The directory is created
				// before the file is opened, so a first share does not fail on a missing folder.
				String fileName = activity.getIntent().getExtras().getString("alias") + ".png";
					
				File file=Utility.getFilesDir();
				file=new File(file,"mail");
				File f=new File(file,fileName);
				file.mkdirs();
						
				FileOutputStream out=new FileOutputStream(f);
				// PNG is lossless, so the quality value of 100 has no effect here.
				image.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
				
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

				activity.startActivityForResult(Intent.createChooser(intent, "分享"),0);
			}catch(Exception ex){
				activity.showAlert(ex);
			}
		}
	}
}
