package com.DrabeRex.FIDownloader;

// One range of a task's content file, handed to a Worker to download
public class Block {
	public enum State {
		FREE,      // waits for a worker
		WORK,      // taken by a worker
		COMPLETED; // written to the content file

		// The state saved as its ordinal
		public static State getEnum(int ordinal) {
			return values()[ordinal];
		}
	}

	private final int id;
	private final String contentId;
	private final Range range;
	public State state;
	public byte[] data = null;
	public int tries = 0;
	public long nextTryTime = 0;
	public volatile boolean markedForRemove = false;

	public Block(int id, String contentId, Range range, State state) {
		this.id = id;
		this.contentId = contentId;
		this.range = range;
		this.state = state;
	}

	public int getId() {
		return id;
	}

	public String getContentId() {
		return contentId;
	}

	public Range getRange() {
		return range;
	}

	public boolean ReachedMaxTries() {
		return tries >= DownloadService.params.maxTries;
	}

	@Override
	public String toString() {
		return "Block@" + contentId + ":" + id + " " + range;
	}
}
