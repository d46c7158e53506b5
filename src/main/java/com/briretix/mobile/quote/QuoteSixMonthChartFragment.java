package com.briretix.mobile.quote;

/**
 * History chart page of the last six months, laid out as the one-month page.
 */
public class QuoteSixMonthChartFragment extends QuoteOneMonthChartFragment {

    @Override
    public String getRange() {
        return "6M";
    }
}
