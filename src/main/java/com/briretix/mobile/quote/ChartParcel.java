/*
 * Parcelable wrapper around an ArrayList of StockChart points, written as a typed list and read
 * back through StockChart.CREATOR.
 */
package com.briretix.mobile.quote;

import android.os.Parcel;
import android.os.Parcelable;

import com.briretix.api.StockChart;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Class object used for creating a list of values to then get charted
 */
class ChartParcel implements Parcelable {

    private ArrayList<StockChart> chart;

    ChartParcel(ArrayList<StockChart> chart) {
        this.chart = chart;
    }

    private ChartParcel(Parcel parcel) {
        if (parcel != null) {
            this.chart = new ArrayList<>();
            // readTypedList fills the fresh list in place, in the order writeTypedList wrote it.
            parcel.readTypedList(this.chart, StockChart.CREATOR);
        }
    }

    List<StockChart> getStockChart() {
        return this.chart;
    }

    public static final Creator<ChartParcel> CREATOR = new Creator<ChartParcel>() {
        @Override
        public ChartParcel createFromParcel(Parcel parcel) {
            if (parcel != null) {
                return new ChartParcel(parcel);
            }
            return null;
        }

        @Override
        public ChartParcel[] newArray(int i) {
            // Requested sizes of 1 or more get an array of that length.
            if (i >= 1) {
                return new ChartParcel[i];
            }
            return null;
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // With a null list nothing is written to the parcel.
        if (parcel != null && chart != null) {
            parcel.writeTypedList(chart);
        }
    }
}
