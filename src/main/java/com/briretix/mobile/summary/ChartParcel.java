/*
 * Wraps a list of StockChart objects so it can be sent through a Parcel. writeToParcel writes the
 * list with writeTypedList, and the private Parcel constructor reads it back with readTypedList
 * and StockChart.CREATOR, so both sides depend on the same element format.
 */
package com.briretix.mobile.summary;

import android.os.Parcel;
import android.os.Parcelable;

import com.briretix.api.StockChart;

import java.util.ArrayList;
import java.util.List;

class ChartParcel implements Parcelable {
	public static final Parcelable.Creator<ChartParcel> CREATOR = new Parcelable.Creator<ChartParcel>() {
		@Override
		public ChartParcel createFromParcel(final Parcel parcel) {
			return (parcel == null) ? null : new ChartParcel(parcel);
		}

		@Override
		public ChartParcel[] newArray(final int size) {
			return (size < 1) ? null : new ChartParcel[size];
		}
	};

	private ArrayList<StockChart> charts;

	ChartParcel(final ArrayList<StockChart> charts) {
		this.charts = charts;
	}

	private ChartParcel(final Parcel parcel) {
		if (parcel != null) {
			// A fresh list is created to receive the entries read from the parcel.
			charts = new ArrayList<StockChart>();
			parcel.readTypedList(charts, StockChart.CREATOR);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public List<StockChart> getList() {
		return charts;
	}

	@Override
	public void writeToParcel(final Parcel parcel, final int flags) {
		// A null list writes nothing to the parcel.
		if ((parcel != null) && (charts != null)) {
			parcel.writeTypedList(charts);
		}
	}
}
