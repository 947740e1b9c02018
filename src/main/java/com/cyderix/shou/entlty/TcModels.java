/*
 * Carries one car model's id, name and year type, and passes them through Parcels as three
 * strings.
 */
package com.cyderix.shou.entlty;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyderix.common.entlty.TcUnit;

public class TcModels extends TcUnit {
	public String car_Id;
	public String car_Name;
	public String car_YearType;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.car_Id);
		dest.writeString(this.car_Name);
		dest.writeString(this.car_YearType);
	}
	
	public TcModels(){}
	
	public static final Parcelable.Creator<TcModels> CREATOR =new Parcelable.Creator<TcModels>(){
		@Override
		public TcModels[] newArray(int size) {
			return new TcModels[size];
		}
		@Override
		public TcModels createFromParcel(Parcel source) {
			return new TcModels(source);
		}
	};
	
	/**
	 * Reads car_Id, car_Name and car_YearType in the order writeToParcel writes them. Both methods
	 * must change together.
	 */
	public TcModels(Parcel source){
		this.car_Id = source.readString();
		this.car_Name = source.readString();
		this.car_YearType = source.readString();
	}
}
