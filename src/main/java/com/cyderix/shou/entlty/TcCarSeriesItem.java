/*
 * Groups a brand's list of TcCarSeries under the brand name and series count.
 */
package com.cyderix.shou.entlty;

import android.os.Parcel;

import com.cyderix.common.entlty.TcUnit;

import java.util.List;

public class TcCarSeriesItem extends TcUnit {
	public String BrandName;//品牌名称
	public int SerialCount;//型号个数
	public List<TcCarSeries> SerialDetail;//车系列表
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}
	
	/**
	 * Copies this item's BrandName and SerialCount onto every series in SerialDetail, overwriting
	 * their values. Does nothing when the list is null.
	 */
	public void updateSereis(){
		if (this.SerialDetail!=null) {
			for (TcCarSeries temp : this.SerialDetail) {
				temp.BrandName = this.BrandName;
				temp.SerialCount = this.SerialCount;
			}
		}
	}
}
