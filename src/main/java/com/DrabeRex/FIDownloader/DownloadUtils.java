/*
 * Holds one string check, in which null counts the same as empty text.
 */
package com.DrabeRex.FIDownloader;

public class DownloadUtils {
	public static boolean StringIsNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
