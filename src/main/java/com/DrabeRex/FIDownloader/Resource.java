package com.DrabeRex.FIDownloader;

// What a HEAD or block request learnt of the remote file
public class Resource {
	public int size = 0;
	public String eTag = "";
	public String lastModified = "";
	public int lastCode = 0;
	public boolean isError = false;

	// The entity's validator: its ETag, or its Last-Modified date when the server sends no ETag
	public String getEntityDateTag() {
		return DownloadUtils.StringIsNullOrEmpty(eTag) ? lastModified : eTag;
	}
}
