// Stand-in for the update SDK's UmengDownloadListener: download progress of a new version (this stand-in never downloads).
package com.umeng.update;

public interface UmengDownloadListener {
	void OnDownloadStart();

	void OnDownloadUpdate(int progress);

	void OnDownloadEnd(int result, String file);
}
