/*
 * Groups the state of one leg's option picker. This covers the option chain and its call and put
 * lists, the strike-price spinner with its adapter and backing list, the selected position, a
 * TextView for occSymbol, and the chosen quote. The class has no logic beyond the constructor,
 * getters and setters. Callers must therefore keep the adapter data, the spinner and the position
 * consistent themselves.
 */
package com.briretix.mobile.trade;

import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.briretix.api.Quote;

import java.util.List;

public class SpreadTradeLayoutItem {
    private List<Quote> currentOptionChain;
    private List<Quote> callOption;
    private List<Quote> putOption;
    private Spinner strikePriceSpinner;
    private ArrayAdapter<String> strikePriceAdapter;
    private List<String> strikePriceAdapterData;
    /**
     * The constructor does not set this field, so it starts at 0 until
     * setStrikePriceCurrentPosition is called; quote likewise starts null.
     */
    private int strikePriceCurrentPosition;
    private TextView occSymbol;
    private Quote quote;

    /**
     * Stores the references as given, so changes the caller makes to these lists or views are also
     * seen through this object.
     */
    SpreadTradeLayoutItem(List<Quote> currentOptionChain,
                          List<Quote> callOption, List<Quote> putOption,
                          Spinner strikePriceSpinner,
                          ArrayAdapter<String> strikePriceAdapter,
                          List<String> strikePriceAdapterDate, TextView occSymbol) {
        this.currentOptionChain = currentOptionChain;
        this.callOption = callOption;
        this.putOption = putOption;
        this.strikePriceSpinner = strikePriceSpinner;
        this.strikePriceAdapter = strikePriceAdapter;
        this.strikePriceAdapterData = strikePriceAdapterDate;
        this.occSymbol = occSymbol;
    }

    public List<Quote> getCurrentOptionChain() {
        return currentOptionChain;
    }

    public void setCurrentOptionChain(List<Quote> currentOptionChain) {
        this.currentOptionChain = currentOptionChain;
    }

    public List<Quote> getCallOption() {
        return callOption;
    }

    public void setCallOption(List<Quote> callOption) {
        this.callOption = callOption;
    }

    public List<Quote> getPutOption() {
        return putOption;
    }

    public void setPutOption(List<Quote> putOption) {
        this.putOption = putOption;
    }

    public Spinner getStrikePriceSpinner() {
        return strikePriceSpinner;
    }

    public void setStrikePriceSpinner(Spinner strikePriceSpinner) {
        this.strikePriceSpinner = strikePriceSpinner;
    }

    public ArrayAdapter<String> getStrikePriceAdapter() {
        return strikePriceAdapter;
    }

    public void setStrikePriceAdapter(
            ArrayAdapter<String> strikePriceAdapter) {
        this.strikePriceAdapter = strikePriceAdapter;
    }

    public List<String> getStrikePriceAdapterData() {
        return strikePriceAdapterData;
    }

    /**
     * Replaces the list returned by getStrikePriceAdapterData.
     */
    public void setStrikePriceAdapterDate(
            List<String> strikePriceAdapterData) {
        this.strikePriceAdapterData = strikePriceAdapterData;
    }

    public int getStrikePriceCurrentPosition() {
        return strikePriceCurrentPosition;
    }

    public void setStrikePriceCurrentPosition(int strikePriceCurrentPosition) {
        this.strikePriceCurrentPosition = strikePriceCurrentPosition;
    }

    public TextView getOccSymbol() {
        return occSymbol;
    }

    public void setOccSymbol(TextView occSymbol) {
        this.occSymbol = occSymbol;
    }

    public Quote getQuote() {
        return quote;
    }

    public void setQuote(Quote quote) {
        this.quote = quote;
    }

}
