// Stand-in for the WeChat SDK (not served by any registry): a link to share.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {
	public String webpageUrl;
}
