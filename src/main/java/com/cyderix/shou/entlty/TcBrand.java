/*
 * Carries one car brand, with its id, name, image address and group name, so Android can pass it
 * between components as a Parcelable.
 */
package com.cyderix.shou.entlty;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyderix.common.entlty.TcUnit;

public class TcBrand extends TcUnit {
	public String Id;
	public String Name;//品牌名称
	public String ImageUrl;
	public String GroupName;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.Id);
		dest.writeString(this.Name);
		dest.writeString(this.ImageUrl);
		dest.writeString(this.GroupName);
	}
	
	public TcBrand(){}
	
	public static final Parcelable.Creator<TcBrand> CREATOR =new Parcelable.Creator<TcBrand>(){
		@Override
		public TcBrand[] newArray(int size) {
			return new TcBrand[size];
		}
		@Override
		public TcBrand createFromParcel(Parcel source) {
			return new TcBrand(source);
		}
	};
	
	/**
	 * Reads the four strings in the same order writeToParcel writes them. A new field must be
	 * added at the same position in both methods.
	 */
	public TcBrand(Parcel source){
		this.Id = source.readString();
		this.Name = source.readString();
		this.ImageUrl = source.readString();
		this.GroupName = source.readString();
	}
}
