package com.DrabeRex.FIDownloader;

// Bytes first to last of a content file, last inclusive
public class Range {
	private final int first;
	private final int last;

	public Range(int first, int last) {
		this.first = first;
		this.last = last;
	}

	// The value of a Range request header
	@Override
	public String toString() {
		return "bytes=" + first + "-" + last;
	}
}
