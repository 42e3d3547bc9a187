// Stand-in for the WeChat SDK (not served by any registry): a picture to share.
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject {
	public byte[] imageData;
	public String imagePath;

	public void setImagePath(String path) {
		imagePath = path;
	}
}
