/*
 * Gathers diagnostics and mails them, and starts or stops the background log writer. logSystemInfo
 * writes device, network and app details to SystemInfo.txt in the files directory.
 * zipLogAndSendMail calls it first, then zips that file with the current and previous log and any
 * crash files, and offers the archive to an email client through a chooser. startLogToFile and
 * stopLogToFile share the static LogThread reference, and a start first flags any previous writer
 * to stop.
 */
package cn.com.quararix.core;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import cn.com.quararix.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogUtility {	
	/**
	 * The writer started most recently. Each start replaces it and nothing synchronizes access, so
	 * callers are expected to use it from one thread.
	 */
	public static LogThread logThread;
	
	/**
	 * 记录系统信息到SystemInfo.txt
	 * @param context 
	 */
	public static void logSystemInfo(Context context){
		try{
			// Any earlier file is removed so its contents reflect this call alone.
			File info = new File(Utility.getFilesDir(), "SystemInfo.txt");
			if(info.exists()){
				info.delete();
			}
			FileOutputStream fos = new FileOutputStream(info);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
			try {
				// The manufacturer is read by reflection inside its own try, so a failure here
				// skips only this line and the remaining fields are still written.
				bw.write("manufacturer:" + Build.class.getField("MANUFACTURER").get(new Build()));
		        bw.write("\n");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			bw.write("android.os.Build.MODEL:" + android.os.Build.MODEL);
	        bw.write("\n");
	        
			bw.write("android.os.Build.VERSION.SDK:" + android.os.Build.VERSION.SDK);
	        bw.write("\n");
	        
			bw.write("android.os.Build.VERSION.RELEASE:" + android.os.Build.VERSION.RELEASE);
	        bw.write("\n");
	        
	        // The network section has its own try, so a failure while querying connectivity drops
	        // only the network lines and the app details below still get written.
	        try{
	        	 ConnectivityManager connMgr =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        	 NetworkInfo network = connMgr.getActiveNetworkInfo();
	        	 
	        	 if(network != null){
	        		 // Wi-Fi writes a single line. Any other network is described by its mobile
	        		 // subtype, and a subtype not listed in the switch writes no type line at all.
	        		 if(network.getType() == ConnectivityManager.TYPE_WIFI){
	        			 bw.write("Network: WIFI");
	        			 bw.write("\n");
	        		 }else{
		        		 switch(network.getSubtype()){
		        		  case TelephonyManager.NETWORK_TYPE_1xRTT:bw.write("Network: 2G NETWORK_TYPE_1xRTT");
		    					bw.write("\n");break;
		    			  case TelephonyManager.NETWORK_TYPE_CDMA:bw.write("Network: 2G NETWORK_TYPE_CDMA");
		    					bw.write("\n");break;
		    			  case TelephonyManager.NETWORK_TYPE_EDGE:bw.write("Network: 2G NETWORK_TYPE_EDGE");
		    					bw.write("\n");break;
		    			  case TelephonyManager.NETWORK_TYPE_EVDO_0:bw.write("Network: 3G NETWORK_TYPE_EVDO_0");
		    					bw.write("\n");break;
		    			  case TelephonyManager.NETWORK_TYPE_EVDO_A:bw.write("Network: 3G NETWORK_TYPE_EVDO_A");
		    					bw.write("\n");break;
		    			  case TelephonyManager.NETWORK_TYPE_GPRS:bw.write("Network: 2G NETWORK_TYPE_GPRS");
		    					bw.write("\n");break;
		    			  case TelephonyManager.NETWORK_TYPE_HSDPA:bw.write("Network: 3G NETWORK_TYPE_HSDPA");
		    					bw.write("\n");break;
		    			  case TelephonyManager.NETWORK_TYPE_HSPA:bw.write("Network: 3G NETWORK_TYPE_HSPA");
		    					bw.write("\n");break;
		    			  case TelephonyManager.NETWORK_TYPE_HSUPA:bw.write("Network: 3G NETWORK_TYPE_HSUPA");
		    					bw.write("\n");break;
		    			  case TelephonyManager.NETWORK_TYPE_UMTS:bw.write("Network: 3G NETWORK_TYPE_UMTS");
		    					bw.write("\n");break;
		    			  case TelephonyManager.NETWORK_TYPE_EHRPD:bw.write("Network: 3G NETWORK_TYPE_EHRPD");
		    					bw.write("\n");break;
		    			  case TelephonyManager.NETWORK_TYPE_EVDO_B:bw.write("Network: 3G NETWORK_TYPE_EVDO_B");
		    					bw.write("\n");break;
		    			  case TelephonyManager.NETWORK_TYPE_HSPAP:bw.write("Network: 3G NETWORK_TYPE_HSPAP");
		    					bw.write("\n");break;
		    			  case TelephonyManager.NETWORK_TYPE_IDEN:bw.write("Network: 2G NETWORK_TYPE_IDEN");
		    					bw.write("\n");break;
		    			  case TelephonyManager.NETWORK_TYPE_LTE:bw.write("Network: 4G NETWORK_TYPE_LTE");
		    					bw.write("\n");break;
		        		 }
	        		 }
	        		 
	        		 // The connected state is written for any non-null active network, whether it
	        		 // is Wi-Fi or mobile.
	        		 if(network.isConnected()){
	        			 bw.write("Network:connect");
		        		 bw.write("\n");
	        		 }else{
	        			 bw.write("Network:not connect");
		        		 bw.write("\n");
	        		 }
	        		 
	        	 }else{
	        		 bw.write("Network:none");
	        		 bw.write("\n");
	        	 }
	        }catch(Exception e){
	        	e.printStackTrace();
	        }
	        bw.write("\n");
	        
	        //记录应用程序信息
	        bw.write("app packageName:" + context.getPackageName());
	        bw.write("\n");
	        // getPackageInfo can throw if the package is not found. That exception jumps to the
	        // outer catch, so this and the later lines are not written and flush and close are not
	        // reached.
	        bw.write("app versionName:" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
	        bw.write("\n");
	        bw.write("app versionCode:" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
	        bw.write("\n");
	        bw.write("app buildtime:" + context.getString(R.string.version_d));
	        bw.write("\n");
	        
			// Flush and close only run when every write above succeeded.
			bw.flush();
			bw.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 将日志压缩到一个zip文件，然后发送邮件
	 * @param context 
	 */
	public static void zipLogAndSendMail(Context context){
		//记录系统信息到SystemInfo.txt
		logSystemInfo(context);
		//压缩日志到zip
		File file = new File(Utility.getFilesDir(),"QuararixLog.zip");  
		// The old archive is removed so a previous run's entries never carry over.
		if(file.exists()){
			file.delete();
		}
		try{
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));  
			// SystemInfo.txt is added without an existence check. If it is missing, zipEntry
			// throws, the outer catch abandons the archive, and the mail intent below is still
			// sent.
			zipEntry(zos, new File(Utility.getFilesDir(),"SystemInfo.txt"));
			File logFile = new File(Utility.getFilesDir(),"quararix.log");
			if(logFile.exists()){
				zipEntry(zos,logFile);  
			}
			// quararix.log.1 is taken as well, so the log before the current one is sent too.
			logFile = new File(Utility.getFilesDir(),"quararix.log.1");
			if(logFile.exists()){
				zipEntry(zos,logFile);  
			}
			// Any file in the files directory whose name begins with quararix_crash_ is attached.
			File[] crashFiles=Utility.getFilesDir().listFiles();
			for(int i=0;i<crashFiles.length;i++){
				if(crashFiles[i].getName().startsWith("quararix_crash_")){
					zipEntry(zos,crashFiles[i]);
				}
			}
			// Closing writes the zip's central directory; without it the archive cannot be read.
			zos.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		//发送邮件
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The recipient comes from a resource on the passed context, while the body and subject
		// come from Config's current context.
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.support_v)});
		intent.putExtra(Intent.EXTRA_TEXT,Config.getInstance().getCurrentContext().getString(R.string.AS_ATTACHMENT));
		intent.putExtra(Intent.EXTRA_SUBJECT, Config.getInstance().getCurrentContext().getString(R.string.QUARARIX_LOG));
		// The attachment is referenced as a file URI built from the archive's path.
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///"+file.getPath()));
		intent.setType("text/plain");
		context.startActivity(Intent.createChooser(intent, "Choose Email Client"));
	}
	
	 /** 压缩文件**/  
    private static void zipEntry(ZipOutputStream zos,File file) throws FileNotFoundException, IOException {  
        // Copies one file into a new entry in 1 KB chunks. The entry is named by the bare file
        // name, so directories are flattened. The entry is left open and is closed by the next
        // putNextEntry or by closing the stream.
        InputStream is = new FileInputStream(file);  
        String entryName = file.getName();  
        ZipEntry entry = new ZipEntry(entryName);  
        // The entry's size is declared up front from the file length.
        entry.setSize(file.length());  
        zos.putNextEntry(entry);  
          
        byte[] buf = new byte[1024];  
        // Reads until read returns -1, writing exactly the number of bytes each read returned.
        for (int len; -1 != (len = is.read(buf)); zos.write(buf, 0, len));  
        is.close();  
    }  
	
	public static void startLogToFile(){
		// The crash handler is initialised on every start, not only the first.
		CrashHandler.getInstance().init();
		
		// The old writer is only flagged, not waited for, so it may still be running briefly while
		// the new one starts.
		if(logThread != null){
			logThread.interrupt = true;
		}
		
		logThread = new LogThread();
		logThread.interrupt = false;
		Thread t = new Thread(logThread);
		t.start();
	}
	
	/**
	 * Only sets the stop flag; the static field keeps pointing at the stopped writer until the
	 * next start.
	 */
	public static void stopLogToFile(){
		if(logThread != null){
			logThread.interrupt = true;
		}
	}

}
