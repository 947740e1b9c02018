/*
 * Reuses TcProvince's Id and Name fields and its parcel layout under its own type.
 */
package com.cyderix.shou.entlty;

import android.os.Parcel;
import android.os.Parcelable;

public class TcCity extends TcProvince {

	public TcCity(){}

	/**
	 * Has its own CREATOR so that unparcelling yields a TcCity rather than a TcProvince. The
	 * fields themselves are read by the parent constructor.
	 */
	public static final Parcelable.Creator<TcCity> CREATOR =new Parcelable.Creator<TcCity>(){
		@Override
		public TcCity[] newArray(int size) {
			return new TcCity[size];
		}
		@Override
		public TcCity createFromParcel(Parcel source) {
			return new TcCity(source);
		}
	};

	public TcCity(Parcel source){
		super(source);
	}
}
