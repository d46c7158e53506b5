package com.briretix.mobile.quote;

/**
 * History chart page of the last year, laid out as the one-month page.
 */
public class QuoteOneYearChartFragment extends QuoteOneMonthChartFragment {

    @Override
    public String getRange() {
        return "1Y";
    }
}
