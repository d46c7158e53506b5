/*
 * Holds the views of one option chain list row so they can be stored once and read back later
 * without being found again. Each view has a getter and a setter that only store and return the
 * reference. No field is set by the class itself, so every getter returns null until its setter
 * has been called. The symbol pair is public, while every other accessor is package-private, so
 * only code in this package can reach the strike, call and put views.
 */
package com.briretix.mobile.option;

import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * This is Option Chain List Page' List View Item's ViewHolder Class
 */

class OptionChainListViewHolder {

    // binding variable
    private TextView optionChainSymbol;

    // Strike Price Text View
    private TextView strikePriceView;

    // Call Option View
    private LinearLayout tradeOptionChainCallOption;

    // Put Option View
    private LinearLayout tradeOptionChainPutOption;

    // Call Option Bid And Ask Price
    private TextView callBidAndAskPriceView;

    // Call Option Last Price
    private TextView callLastPriceView;

    // Put Option Bid And Ask Price
    private TextView putBidAndAskPriceView;

    // Put Option Last Price
    private TextView putLastPriceView;

    // Call And Put Option Volume And Open Interest
    private TextView callVolumeView;
    /**
     * Together with the call volume field above, these split volume and open interest by call and
     * put side, with one TextView each.
     */
    private TextView callOpenIntView;
    private TextView putVolumeView;
    private TextView putOpenIntView;

    // Call Option Change
    private TextView callChangeView;

    // Put Option Change
    private TextView putChangeView;

    // getters and setters
    public TextView getOptionChainSymbol() { return optionChainSymbol; }
    /**
     * Passing null here is allowed and makes the getter return null again, the same as before any
     * view was set.
     */
    public void setOptionChainSymbol(TextView optionChainSymbol) { this.optionChainSymbol = optionChainSymbol; }
    TextView getStrikePriceView() {
        return strikePriceView;
    }
    void setStrikePriceView(TextView strikePriceView) {
        this.strikePriceView = strikePriceView;
    }
    /**
     * The call and put sides are held as LinearLayout containers rather than TextViews, so these
     * accessors give the whole side's layout, not one of its text fields.
     */
    LinearLayout getTradeOptionChainCallOption() {
        return tradeOptionChainCallOption;
    }
    void setTradeOptionChainCallOption(LinearLayout tradeOptionChainCallOption) {
        this.tradeOptionChainCallOption = tradeOptionChainCallOption;
    }
    LinearLayout getTradeOptionChainPutOption() {
        return tradeOptionChainPutOption;
    }
    void setTradeOptionChainPutOption(LinearLayout tradeOptionChainPutOption) {
        this.tradeOptionChainPutOption = tradeOptionChainPutOption;
    }
    TextView getCallBidAndAskPriceView() {
        return callBidAndAskPriceView;
    }
    void setCallBidAndAskPriceView(TextView callBidAndAskPriceView) {
        this.callBidAndAskPriceView = callBidAndAskPriceView;
    }
    TextView getCallLastPriceView() {
        return callLastPriceView;
    }
    void setCallLastPriceView(TextView callLastPriceView) {
        this.callLastPriceView = callLastPriceView;
    }
    TextView getPutBidAndAskPriceView() {
        return putBidAndAskPriceView;
    }
    void setPutBidAndAskPriceView(TextView putBidAndAskPriceView) {
        this.putBidAndAskPriceView = putBidAndAskPriceView;
    }
    TextView getPutLastPriceView() {
        return putLastPriceView;
    }
    void setPutLastPriceView(TextView putLastPriceView) {
        this.putLastPriceView = putLastPriceView;
    }
    /**
     * Each side has its own volume view and its own open interest view, so the call and put values
     * stay in separate views.
     */
    TextView getCallVolumeView() {
        return callVolumeView;
    }
    void setCallVolumeView(TextView callVolumeView) {
        this.callVolumeView = callVolumeView;
    }
    TextView getCallOpenIntView() {
        return callOpenIntView;
    }
    void setCallOpenIntView(TextView callOpenIntView) {
        this.callOpenIntView = callOpenIntView;
    }
    TextView getPutVolumeView() {
        return putVolumeView;
    }
    void setPutVolumeView(TextView putVolumeView) {
        this.putVolumeView = putVolumeView;
    }
    TextView getPutOpenIntView() {
        return putOpenIntView;
    }
    void setPutOpenIntView(TextView putOpenIntView) {
        this.putOpenIntView = putOpenIntView;
    }
    TextView getCallChangeView() {
        return callChangeView;
    }
    void setCallChangeView(TextView callChangeView) {
        this.callChangeView = callChangeView;
    }
    /**
     * Like the other accessors, this pair keeps only the most recent view passed in; a later set
     * replaces the earlier reference.
     */
    TextView getPutChangeView() { return putChangeView; }
    void setPutChangeView(TextView putChangeView) { this.putChangeView = putChangeView; }
}
