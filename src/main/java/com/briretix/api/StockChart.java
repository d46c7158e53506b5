/*
 * Holds one chart point, a price and a date, and passes it between Android components through a
 * Parcel. The Parcel constructor must read fields in the same order that writeToParcel writes
 * them.
 */
package com.briretix.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class StockChart implements Parcelable {

	public static final Parcelable.Creator<StockChart> CREATOR = new Parcelable.Creator<StockChart>() {
		@Override
		public StockChart createFromParcel(Parcel in) {
			return new StockChart(in);
		}

		@Override
		public StockChart[] newArray(int size) {
			return new StockChart[size];
		}
	};

	private double price;
	private Date date;

	/**
	 * Reads price, then time, matching the write order, and turns the Long.MIN_VALUE marker back
	 * into a null date.
	 */
	protected StockChart(Parcel p) {
		price = p.readDouble();
		long time = p.readLong();
		date = time == Long.MIN_VALUE ? null : new Date(time);
	}

	protected StockChart() {
	}

	public double getPrice() {

		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null date is written as Long.MIN_VALUE.
		if (dest != null) {
			// If dest is null, nothing is written.
			dest.writeDouble(price);
			dest.writeLong(date != null ? date.getTime() : Long.MIN_VALUE);
		}
	}

}
