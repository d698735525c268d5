/*
 * Static wrappers that pass the tag and message unchanged to the matching android.util.Log level,
 * with no filtering added.
 */
package com.solbevio.bletransfer;

import android.util.Log;

/**
 * The SDK's log lines, all through android.util.Log under the caller's tag.
 */
public class LogUtil {

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
