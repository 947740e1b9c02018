/*
 * Holds a brand id and brand name together with two further ids, EvBId and EvId, as public
 * strings.
 */
package com.cyderix.shou.entlty;

import android.os.Parcel;

import com.cyderix.common.entlty.TcUnit;

public class TcUserBrand extends TcUnit {
	public String EvBId;
	public String EvId;
	public String EvBrandId;
	public String EvBrandName;
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
