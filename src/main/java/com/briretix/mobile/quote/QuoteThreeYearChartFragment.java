package com.briretix.mobile.quote;

/**
 * History chart page of the last three years, laid out as the one-month page.
 */
public class QuoteThreeYearChartFragment extends QuoteOneMonthChartFragment {

    @Override
    public String getRange() {
        return "3Y";
    }
}
