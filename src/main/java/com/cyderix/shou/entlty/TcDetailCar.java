/*
 * Bundles one detailed car with two TcGroup lists of related TcCar entries, one for the same
 * series and one for a similar price range.
 */
package com.cyderix.shou.entlty;

import android.os.Parcel;

import com.cyderix.common.entlty.TcGroup;
import com.cyderix.common.entlty.TcUnit;

public class TcDetailCar extends TcUnit {
	public TcCar CarSourceItem;//车辆详情
	public TcGroup<TcCar> AsSerialCars;//车辆详情下面的同系列
	public TcGroup<TcCar> AsPriceCars;//车辆详情下面的同一区间价格
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
