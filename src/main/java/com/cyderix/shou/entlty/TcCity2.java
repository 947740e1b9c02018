/*
 * Holds a city's id, name and parent id as public strings that callers set directly.
 */
package com.cyderix.shou.entlty;

import android.os.Parcel;

import com.cyderix.common.entlty.TcUnit;

public class TcCity2 extends TcUnit {

	public String CityId;
	public String CityName;
	public String ParentId;


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}
}
