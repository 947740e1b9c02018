/*
 * Carries one series entry, keyed by Key and labelled by Value, along with its brand id and name,
 * and passes all four strings through Parcels.
 */
package com.cyderix.shou.entlty;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyderix.common.entlty.TcUnit;

public class TcSeries extends TcUnit {
	public String BrandId;//品牌ID
	public String BrandName;//品牌名称
	public String Key;//keyID
	public String Value;//name
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.BrandId);
		dest.writeString(this.BrandName);
		dest.writeString(this.Key);
		dest.writeString(this.Value);
	}
	
	public TcSeries(){}
	
	public static final Parcelable.Creator<TcSeries> CREATOR =new Parcelable.Creator<TcSeries>(){
		@Override
		public TcSeries[] newArray(int size) {
			return new TcSeries[size];
		}
		@Override
		public TcSeries createFromParcel(Parcel source) {
			return new TcSeries(source);
		}
	};
	
	/**
	 * Reads BrandId, BrandName, Key and Value in the same order writeToParcel writes them, so both
	 * methods must change together.
	 */
	public TcSeries(Parcel source){
		this.BrandId = source.readString();
		this.BrandName = source.readString();
		this.Key = source.readString();
		this.Value = source.readString();
	}
}
