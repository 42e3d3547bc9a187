// Stand-in for the WeChat SDK (not served by any registry): the message around a shared object.
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXMediaMessage {
	public Object mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	public WXMediaMessage() {
	}

	public WXMediaMessage(Object mediaObject) {
		this.mediaObject = mediaObject;
	}

	public void setThumbImage(Bitmap image) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// This stub writes PNG; the WeChat SDK writes JPEG.
		image.compress(Bitmap.CompressFormat.PNG, 100, out);
		thumbData = out.toByteArray();
	}
}
