/*
 * Carries one record with city, brand, series, price, mileage, age, time, contact and related
 * fields, all held as strings, and passes it through Parcels. TcCondition has the same fields, but
 * here NewCarCount and IsDelayed are strings, not an int and a boolean. So they travel with
 * writeString, and callers that need a number or flag must parse them.
 */
package com.cyderix.shou.entlty;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyderix.common.entlty.TcUnit;

public class TcConspireCar extends TcUnit {
	public String EvNId;
	public String CityName;
	public String MBrandName;
	public String CarSerailName;
	public String Price;
	public String DrivingMileage;
	public String Age;
	public String CreateTime;
	/**
	 * Kept as text, unlike the int of the same name in TcCondition.
	 */
	public String NewCarCount;
	public String IsDelayed;
	public String CarFullName;
	public String Level;
	public String EuName;
	public String EuMobile;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.EvNId);
		dest.writeString(this.CityName);
		dest.writeString(this.MBrandName);
		dest.writeString(this.CarSerailName);
		dest.writeString(this.Price);
		dest.writeString(this.DrivingMileage);
		dest.writeString(this.Age);
		dest.writeString(this.CreateTime);
		dest.writeString(this.NewCarCount);
		dest.writeString(this.IsDelayed);
		dest.writeString(this.CarFullName);
		dest.writeString(this.Level);
		dest.writeString(this.EuName);
		dest.writeString(this.EuMobile);
	}
	
	public TcConspireCar(){}
	
	public static final Parcelable.Creator<TcConspireCar> CREATOR =new Parcelable.Creator<TcConspireCar>(){
		@Override
		public TcConspireCar[] newArray(int size) {
			return new TcConspireCar[size];
		}
		@Override
		public TcConspireCar createFromParcel(Parcel source) {
			return new TcConspireCar(source);
		}
	};
	
	/**
	 * Reads the fourteen strings in exactly the order writeToParcel writes them. Adding a field in
	 * only one of the two places would shift every later value.
	 */
	public TcConspireCar(Parcel source) {
		this.EvNId = source.readString();
		this.CityName = source.readString();
		this.MBrandName = source.readString();
		this.CarSerailName = source.readString();
		this.Price = source.readString();
		this.DrivingMileage = source.readString();
		this.Age = source.readString();
		this.CreateTime = source.readString();
		this.NewCarCount = source.readString();
		this.IsDelayed = source.readString();
		this.CarFullName = source.readString();
		this.Level = source.readString();
		this.EuName = source.readString();
		this.EuMobile = source.readString();
	}
}
