/*
 * Carries a province's Id and Name and parcels them as two strings. TcCity inherits this layout.
 */
package com.cyderix.shou.entlty;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyderix.common.entlty.TcUnit;

public class TcProvince extends TcUnit{
	public String Id;
	public String Name;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.Id);
		dest.writeString(this.Name);
	}
	
	public TcProvince(){}
	
	public static final Parcelable.Creator<TcProvince> CREATOR =new Parcelable.Creator<TcProvince>(){
		@Override
		public TcProvince[] newArray(int size) {
			return new TcProvince[size];
		}
		@Override
		public TcProvince createFromParcel(Parcel source) {
			return new TcProvince(source);
		}
	};
	
	/**
	 * Reads Id first and then Name, matching writeToParcel. TcCity's Parcel constructor calls this
	 * one, so changes here affect both types.
	 */
	public TcProvince(Parcel source){
		this.Id = source.readString();
		this.Name = source.readString();
	}
}
