package com.briretix.mobile.quote;

/**
 * History chart page of the whole history, laid out as the one-month page.
 */
public class QuoteMaxChartFragment extends QuoteOneMonthChartFragment {

    @Override
    public String getRange() {
        return "MAX";
    }
}
