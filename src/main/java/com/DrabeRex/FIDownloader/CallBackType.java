package com.DrabeRex.FIDownloader;

// Kind of result handed to the engine's callback
public enum CallBackType {
	HEAD, // answer to a HEAD request of the engine
	ERROR // outcome of a task: 0 on success, a negative code otherwise
}
