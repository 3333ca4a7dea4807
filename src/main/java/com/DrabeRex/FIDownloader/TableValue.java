package com.DrabeRex.FIDownloader;

import java.util.ArrayList;

// A table that the engine reads: an ordered list of keys, each with text or a sub-table
public class TableValue {
	public ArrayList<TableValuePair> Table = new ArrayList<>();
}
