/*
 * Pairs a list of StockChart points with a Quote so both can be handed to the chart code as one
 * Parcelable; writeToParcel and the parcel constructor handle the points list with
 * StockChart.CREATOR, in the same order.
 */
package com.briretix.mobile.quote;

import android.os.Parcel;
import android.os.Parcelable;

import com.briretix.api.Quote;
import com.briretix.api.StockChart;

import java.util.List;

/**
 * <p>
 * Class object for handling and delivering values to the chart handler
 */
public class ChartData implements Parcelable {

    private List<StockChart> lStock;
    private Quote quote;

    /**
     * Package-private, so only code in this package builds instances directly; the list and quote
     * are stored as passed, not copied.
     */
    ChartData(List<StockChart> lStock, Quote quote) {
        this.lStock = lStock;
        this.quote = quote;
    }

    private ChartData(Parcel parcel) {
        lStock = parcel.createTypedArrayList(StockChart.CREATOR);
    }

    public Quote getQuote() {
        return this.quote;
    }

    public List<StockChart> getList() {
        return lStock;
    }

    public static final Creator<ChartData> CREATOR = new Creator<ChartData>() {
        @Override
        public ChartData createFromParcel(Parcel in) {
            return new ChartData(in);
        }

        @Override
        public ChartData[] newArray(int size) {
            return new ChartData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeTypedList(lStock);
    }
}
