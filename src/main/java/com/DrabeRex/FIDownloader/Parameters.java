package com.DrabeRex.FIDownloader;

/**
 * Download settings: the service's defaults, each task's copy of them, and the parameter text
 * that overrides them, "name=value" pairs split by ';' or line breaks, e.g.
 * "blockSize=65536;maxTries=5;user=guest". Times are in milliseconds.
 */
public class Parameters {
	public int blockSize = 1024 * 1024;
	public int maxTries = 3;         // tries of one block before its task fails with -2
	public int triesPause = 5000;    // least time between two tries of a block
	public int netTimeout = 30000;   // socket timeout of a request
	public int blockTimeout = 120000; // a block's request is cancelled after this long
	public String user = "";         // basic authorization, sent when user and password are set
	public String password = "";

	public Parameters() {
	}

	public Parameters(Parameters other) {
		blockSize = other.blockSize;
		maxTries = other.maxTries;
		triesPause = other.triesPause;
		netTimeout = other.netTimeout;
		blockTimeout = other.blockTimeout;
		user = other.user;
		password = other.password;
	}

	/**
	 * Null or empty text changes nothing; unknown names are logged and skipped. A bad number
	 * throws NumberFormatException.
	 */
	public void parseString(String text) throws NumberFormatException {
		if (DownloadUtils.StringIsNullOrEmpty(text))
			return;

		for (String entry : text.split("[;\\r\\n]+")) {
			int separator = entry.indexOf('=');
			if (separator < 0)
				continue;
			String name = entry.substring(0, separator).trim();
			String value = entry.substring(separator + 1).trim();
			switch (name) {
				case "blockSize": blockSize = Integer.parseInt(value); break;
				case "maxTries": maxTries = Integer.parseInt(value); break;
				case "triesPause": triesPause = Integer.parseInt(value); break;
				case "netTimeout": netTimeout = Integer.parseInt(value); break;
				case "blockTimeout": blockTimeout = Integer.parseInt(value); break;
				case "user": user = value; break;
				case "password": password = value; break;
				default: LOG.E("Unknown parameter: " + name);
			}
		}
	}
}
