// Stand-in for iFlytek's speech SDK (not served by any registry): only the set-up call QuararixApp makes.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
	private static SpeechUtility utility;

	/**
	 * The stub ignores context and params, unlike the iFlytek SDK, which sets up from them.
	 */
	public static SpeechUtility createUtility(Context context, String params) {
		if (utility == null) {
			utility = new SpeechUtility();
		}
		return utility;
	}
}
