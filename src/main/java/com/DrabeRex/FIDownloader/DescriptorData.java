/*
 * Holds a descriptor's fields plus a bit mask of the fields that count. Builder sets a field and
 * its bit together, Build passes the mask on, and has tests one bit. GetView in
 * MutableDescriptorData passes ~0, so a full view reports every field as set.
 */
package com.DrabeRex.FIDownloader;

/**
 * An unchanging view of one task's descriptor. One built by Builder carries only the fields that
 * were set on it, and MutableDescriptorData.Apply changes only those.
 */
public class DescriptorData {
	/**
	 * One bit per field, so setFields is their OR: Builder().Size(5).State(3) gives SIZE | STATE =
	 * 64 + 256 = 320; has(SIZE) is then true and has(URL) false.
	 */
	static final int CONTENT_ID = 1, CHECKSUM = 1 << 1, URL = 1 << 2, HEADERS = 1 << 3, PARAMS = 1 << 4,
			ETAG_DATE = 1 << 5, SIZE = 1 << 6, PRIORITY = 1 << 7, STATE = 1 << 8;

	public final String ContentId;
	public final String Checksum;
	public final String Url;
	public final String Headers;
	public final String Params;
	public final String ETagDate;
	public final int Size;
	public final int Priority;
	public final int State;
	public final String DescriptorPath;
	public final String ContentPath;
	/**
	 * Fields whose bit is clear hold only the Builder defaults, null or 0, and Apply skips them.
	 */
	final int setFields;

	DescriptorData(String contentId, String checksum, String url, String headers, String params, String eTagDate,
				   int size, int priority, int state, String descriptorPath, String contentPath, int setFields) {
		ContentId = contentId;
		Checksum = checksum;
		Url = url;
		Headers = headers;
		Params = params;
		ETagDate = eTagDate;
		Size = size;
		Priority = priority;
		State = state;
		DescriptorPath = descriptorPath;
		ContentPath = contentPath;
		this.setFields = setFields;
	}

	boolean has(int field) {
		return (setFields & field) != 0;
	}

	public static class Builder {
		private String contentId, checksum, url, headers, params, eTagDate;
		private int size, priority, state, setFields;

		public Builder ContentId(String value) { contentId = value; setFields |= CONTENT_ID; return this; }
		public Builder Checksum(String value) { checksum = value; setFields |= CHECKSUM; return this; }
		public Builder Url(String value) { url = value; setFields |= URL; return this; }
		public Builder Headers(String value) { headers = value; setFields |= HEADERS; return this; }
		public Builder Params(String value) { params = value; setFields |= PARAMS; return this; }
		public Builder ETagDate(String value) { eTagDate = value; setFields |= ETAG_DATE; return this; }
		public Builder Size(int value) { size = value; setFields |= SIZE; return this; }
		public Builder Priority(int value) { priority = value; setFields |= PRIORITY; return this; }
		public Builder State(int value) { state = value; setFields |= STATE; return this; }

		/**
		 * The paths are left null, because a built value only carries changes and Apply never
		 * copies paths.
		 */
		public DescriptorData Build() {
			return new DescriptorData(contentId, checksum, url, headers, params, eTagDate, size, priority, state,
					null, null, setFields);
		}
	}
}
