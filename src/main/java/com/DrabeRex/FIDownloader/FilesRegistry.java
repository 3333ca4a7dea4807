package com.DrabeRex.FIDownloader;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

/**
 * Keeps one open content file (the mapping file) per content id, which finished blocks are written
 * into at their byte offset. Returns 0 on success, -1 for an id with no open file and -7 when the
 * file can't be created or written.
 */
public class FilesRegistry {
	private static volatile FilesRegistry INSTANCE;
	private final HashMap<String, RandomAccessFile> files = new HashMap<>();

	public static FilesRegistry getInstance(Context context) {
		if (INSTANCE == null) {
			synchronized (FilesRegistry.class) {
				if (INSTANCE == null)
					INSTANCE = new FilesRegistry();
			}
		}

		return INSTANCE;
	}

	// Creates the file, or opens the one there, at the given size; bytes already inside are kept.
	public synchronized int CreateMappingFile(String contentId, String path, int size) {
		Close(contentId);
		try {
			RandomAccessFile file = new RandomAccessFile(path, "rw");
			file.setLength(size);
			files.put(contentId, file);
			return 0;
		} catch (IOException e) {
			LOG.E("Failed to create content file " + path + ": " + e.getMessage());
			return -7;
		}
	}

	public synchronized int WriteToMappingFile(String contentId, int offset, byte[] data) {
		RandomAccessFile file = files.get(contentId);
		if (file == null)
			return -1;

		try {
			file.seek(offset);
			file.write(data);
			return 0;
		} catch (IOException e) {
			LOG.E("Failed to write content of " + contentId + ": " + e.getMessage());
			return -7;
		}
	}

	// Closes the file if it is open and deletes it; a file that is not there counts as deleted.
	public synchronized int DeleteContentFile(String contentId, String path) {
		Close(contentId);
		File file = new File(path);
		return !file.exists() || file.delete() ? 0 : -7;
	}

	private void Close(String contentId) {
		RandomAccessFile file = files.remove(contentId);
		if (file == null)
			return;

		try {
			file.close();
		} catch (IOException e) {
			LOG.E("Failed to close content of " + contentId + ": " + e.getMessage());
		}
	}
}
