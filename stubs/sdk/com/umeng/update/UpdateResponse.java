// Stand-in for the update SDK's UpdateResponse: the newest version the replacement server offers.
package com.umeng.update;

public class UpdateResponse {
	public boolean hasUpdate;
	public int versionCode;
	public String version;
	public String updateLog;
}
