/*
 * Holds four public strings, EuId, EuName, EvId and EvName, that describe one user record.
 */
package com.cyderix.shou.entlty;

import android.os.Parcel;

import com.cyderix.common.entlty.TcUnit;

public class TcUser extends TcUnit {
	public String EuId;
	public String EuName;
	public String EvId;
	public String EvName;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
