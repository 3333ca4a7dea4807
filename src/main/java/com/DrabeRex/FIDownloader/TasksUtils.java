package com.DrabeRex.FIDownloader;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// Where the downloader keeps its files: descriptors, block maps and contents, all in one folder
public class TasksUtils {
	private static final String FOLDER = "FIDownloader";

	private static File GetFolder(Context context) {
		File folder = new File(context.getFilesDir(), FOLDER);
		folder.mkdirs();
		return folder;
	}

	// The files of the folder whose names end with the extension, or null when it can't be listed
	public static File[] GetFilesPaths(Context context, String extension) {
		return GetFolder(context).listFiles((dir, name) -> name.endsWith(extension));
	}

	public static String GetFilePath(Context context, String contentId, String extension) {
		return new File(GetFolder(context), contentId + extension).getPath();
	}

	// The file's MD5 as lowercase hex, or null when the file can't be read
	public static String calcCheckSum(String path) {
		try (InputStream input = new FileInputStream(path)) {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[64 * 1024];
			for (int read; (read = input.read(buffer)) > 0; )
				md5.update(buffer, 0, read);

			StringBuilder hex = new StringBuilder();
			for (byte b : md5.digest())
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (IOException | NoSuchAlgorithmException e) {
			LOG.E("Failed to compute checksum of " + path + ": " + e.getMessage());
			return null;
		}
	}
}
