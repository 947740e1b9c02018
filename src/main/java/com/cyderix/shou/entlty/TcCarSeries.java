/*
 * Carries one car series with its brand name and series count, and passes it through Parcels. The
 * two methods write and read the strings and the int in matching order.
 */
package com.cyderix.shou.entlty;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyderix.common.entlty.TcUnit;

public class TcCarSeries extends TcUnit {
	/**
	 * This field and SerialCount can be overwritten from the parent TcCarSeriesItem by its
	 * updateSereis method.
	 */
	public String BrandName;//品牌名称
	public int SerialCount;//型号个数
	public String SerialID;//车系ID
	public String SerialName;//车系名称
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.BrandName);
		dest.writeInt(this.SerialCount);
		dest.writeString(this.SerialID);
		dest.writeString(this.SerialName);
	}
	
	public TcCarSeries(){}
	
	public static final Parcelable.Creator<TcCarSeries> CREATOR =new Parcelable.Creator<TcCarSeries>(){
		@Override
		public TcCarSeries[] newArray(int size) {
			return new TcCarSeries[size];
		}
		@Override
		public TcCarSeries createFromParcel(Parcel source) {
			return new TcCarSeries(source);
		}
	};
	
	/**
	 * SerialCount sits between BrandName and SerialID in the Parcel, so the readInt call must stay
	 * second.
	 */
	public TcCarSeries(Parcel source){
		this.BrandName = source.readString();
		this.SerialCount = source.readInt();
		this.SerialID = source.readString();
		this.SerialName = source.readString();
	}
}
