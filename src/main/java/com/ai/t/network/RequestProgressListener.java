/*
 * Reports upload progress as bytes sent so far against total bytes.
 */
package com.ai.t.network;

public interface RequestProgressListener {
	void onProgress(int bytesSent, int totalBytes);
}
