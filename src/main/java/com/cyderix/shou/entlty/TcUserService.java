/*
 * Holds a service id and service name together with two further ids, EvSId and EvId, as public
 * strings.
 */
package com.cyderix.shou.entlty;

import android.os.Parcel;

import com.cyderix.common.entlty.TcUnit;

public class TcUserService extends TcUnit {
	public String EvSId;
	public String EvId;
	public String EvServiceId;
	public String EvServiceName;
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}

}
