package com.DrabeRex.FIDownloader;

import android.util.Log;

/**
 * The downloader's log: M for main steps, A for all the detail, E for errors, F for failures
 * that end a task or must not happen (logged as errors, not as Log.wtf, which may end the process).
 */
public class LOG {
	private static final String TAG = "FIDownloader";

	public static void M(String message) {
		Log.i(TAG, message);
	}

	public static void A(String message) {
		Log.v(TAG, message);
	}

	public static void E(String message) {
		Log.e(TAG, message);
	}

	public static void F(String message) {
		Log.e(TAG, "FATAL: " + message);
	}
}
