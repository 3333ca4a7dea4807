package com.DrabeRex.FIDownloader;

import android.content.Context;

/**
 * The changing data of one descriptor. Its file paths come from the content id; a text that the
 * descriptor has not learnt yet is empty, so that a save keeps every key.
 */
public class MutableDescriptorData {
	private final String contentId;
	private final String descriptorPath;
	private final String contentPath;
	private String checksum = "";
	private String url = "";
	private String headers = "";
	private String params = "";
	private String eTagDate = "";
	private int size = 0;
	private int priority = 0;
	private int state = 0;

	public MutableDescriptorData(Context context, String contentId) {
		this.contentId = contentId;
		descriptorPath = TasksUtils.GetFilePath(context, contentId, ".dtor");
		contentPath = TasksUtils.GetFilePath(context, contentId, ".dat");
	}

	public MutableDescriptorData(Context context, String contentId, String checksum, String url, String headers,
								 String params, int size, int priority, int state) {
		this(context, contentId);
		this.checksum = checksum;
		this.url = url;
		this.headers = headers;
		this.params = params;
		this.size = size;
		this.priority = priority;
		this.state = state;
	}

	public synchronized DescriptorData GetView() {
		return new DescriptorData(contentId, checksum, url, headers, params, eTagDate, size, priority, state,
				descriptorPath, contentPath, ~0);
	}

	// The content id and paths stay: a descriptor keeps its files.
	public synchronized void Apply(DescriptorData data) {
		if (data.has(DescriptorData.CHECKSUM)) checksum = data.Checksum;
		if (data.has(DescriptorData.URL)) url = data.Url;
		if (data.has(DescriptorData.HEADERS)) headers = data.Headers;
		if (data.has(DescriptorData.PARAMS)) params = data.Params;
		if (data.has(DescriptorData.ETAG_DATE)) eTagDate = data.ETagDate;
		if (data.has(DescriptorData.SIZE)) size = data.Size;
		if (data.has(DescriptorData.PRIORITY)) priority = data.Priority;
		if (data.has(DescriptorData.STATE)) state = data.State;
	}
}
