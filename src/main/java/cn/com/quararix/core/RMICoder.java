package cn.com.quararix.core;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * The encoded form of RMI calls that a server can ask for (/vision/ipadencode.txt says "encode").
 * A request is the UTF-8 text "className\nmethodName\nparams", its bytes turned by their position
 * and then written in Base64; an encoded reply is the marker H~CxOm~ followed by the reply JSON
 * encoded the same way.
 */
public class RMICoder {
	private static final String MARKER = "H~CxOm~";

	public static String encodeRequest(String className, String methodName, String params) throws UnsupportedEncodingException {
		byte[] data = (className + "\n" + methodName + "\n" + params).getBytes("UTF-8");
		// NO_WRAP keeps line breaks out of the request.
		return Base64.encodeToString(turn(data), Base64.NO_WRAP);
	}

	/**
	 * A reply without the marker was not encoded and is returned as it is.
	 */
	public static String decodeResponse(String result) throws UnsupportedEncodingException {
		// Anything before the marker is dropped.
		int start = result.indexOf(MARKER);
		if (start < 0) {
			return result;
		}
		// DEFAULT also accepts a reply broken into lines.
		byte[] data = Base64.decode(result.substring(start + MARKER.length()).trim(), Base64.DEFAULT);
		return new String(turn(data), "UTF-8");
	}

	/**
	 * Each byte is XORed with its position (mod 256) mixed with 0x5A; applying it twice gives the
	 * bytes back.
	 */
	private static byte[] turn(byte[] data) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// For example, byte 0 is XORed with 0x5A, byte 1 with 0x5B, and byte 256 with 0x5A
			// again.
			out[i] = (byte) (data[i] ^ ((i & 0xFF) ^ 0x5A));
		}
		return out;
	}
}
