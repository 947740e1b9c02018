// Stand-in for the update SDK's UmengUpdateListener: told the result of a version check (0 update, 1 none, 2 not on Wi-Fi, 3 failed).
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
