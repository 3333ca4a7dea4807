package com.DrabeRex.FIDownloader;

// One entry of a TableValue: Value holds the text, or SubTable the nested table
public class TableValuePair {
	public String Key;
	public String Value;
	public TableValue SubTable;

	public TableValuePair(String key, String value) {
		Key = key;
		Value = value;
	}

	public TableValuePair(String key, TableValue subTable) {
		Key = key;
		SubTable = subTable;
	}
}
