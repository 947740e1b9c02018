/*
 * Holds a valuation reply (a result code, a message and four price strings) together with car
 * details (kilometers, year, brand and car ID), and carries it between Android components as a
 * Parcelable. The Parcel constructor reads the ten values in exactly the order writeToParcel
 * writes them, so the two must always change together. CREATOR rebuilds instances from a Parcel
 * through that constructor.
 */
package com.cyderix.shou.entlty;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyderix.common.entlty.TcUnit;

public class TcValuationResult extends TcUnit {

	public int Result;

	public String Message;

	public String VendorPrice;

	public String ReferencePrice;

	public String MinPrice;

	public String MaxPrice;

	
	private String kilometerString;
	private String carOnTheYear;
	
	private String carBrandName;

	
	
	public TcValuationResult() {
		super();
	}

	/**
	 * Reads ten values in the same order writeToParcel writes them; adding, removing or moving a
	 * field in one method but not the other shifts every later read onto the wrong value.
	 */
	public TcValuationResult(Parcel source) {
		Result = source.readInt();
		Message = source.readString();
		VendorPrice = source.readString();
		ReferencePrice = source.readString();
		MinPrice = source.readString();
		MaxPrice  = source.readString();
		kilometerString = source.readString();
		carOnTheYear = source.readString();
		carBrandName = source.readString();
		mCarID = source.readString();
	}

	/**
	 * Android looks this field up by name to rebuild instances and arrays of them from a Parcel.
	 */
	public static final Parcelable.Creator<TcValuationResult> CREATOR = new Parcelable.Creator<TcValuationResult>() {

		@Override
		public TcValuationResult[] newArray(int size) {
			return new TcValuationResult[size];
		}

		@Override
		public TcValuationResult createFromParcel(Parcel source) {
			return new TcValuationResult(source);
		}
	};

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written into the Parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(Result);
		dest.writeString(Message);
		dest.writeString(VendorPrice);
		dest.writeString(ReferencePrice);
		dest.writeString(MinPrice);
		dest.writeString(MaxPrice);
		dest.writeString(kilometerString);
		dest.writeString(carOnTheYear);
		dest.writeString(carBrandName);
		// The car ID is written last, after the brand, to match the read order in the Parcel
		// constructor, even though the field is declared further down.
		dest.writeString(mCarID);
	}

	private String mCarID;
	
	
	public String getCarID() {
		return mCarID;
	}

	public void setCarID(String carID) {
		mCarID = carID;
	}

	public String getKilometerString() {
		return kilometerString;
	}

	public void setKilometerString(String kilometerString) {
		this.kilometerString = kilometerString;
	}

	public String getCarOnTheYear() {
		return carOnTheYear;
	}

	public void setCarOnTheYear(String carOnTheYear) {
		this.carOnTheYear = carOnTheYear;
	}

	public String getCarBrandName() {
		return carBrandName;
	}

	public void setCarBrandName(String carBrandName) {
		this.carBrandName = carBrandName;
	}
	
}
