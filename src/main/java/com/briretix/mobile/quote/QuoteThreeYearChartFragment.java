package com.briretix.mobile.quote;

import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.briretix.mobile.R;

/**
 * History chart page of the last three years, in the layout of the day chart page.
 */
public class QuoteThreeYearChartFragment extends HistoricalChartFragment {

    @Override
    public int getLayout() {
        return R.layout.quote_day_page;
    }

    @Override
    public LineChart getChart(View v) {
        return v.findViewById(R.id.quote_day_chart);
    }

    @Override
    public String getRange() {
        return "3Y";
    }

    @Override
    public TextView getChartTimeView(View v) {
        return v.findViewById(R.id.quote_chart_time);
    }
}
