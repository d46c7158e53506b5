/*
 * Marker shown over a touched chart point, displaying its price with two decimals and its date in
 * the system's short date pattern. The date is rebuilt by adding the entry's x offset to the first
 * date of the list passed in, so that list must be the one computePrices used for firstTimeStamp.
 */
package com.briretix.mobile.quote;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;
import com.briretix.api.StockChart;
import com.briretix.mobile.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Custom implementation of the MarkerView.
 */
public class HistoryChartMarketView extends MarkerView {

    private TextView chartValue;
    private TextView chartDate;
    private final NumberFormat df2 = DecimalFormat.getInstance();
    private List<StockChart> lStock;
    private DateFormat dateFormat;

    public HistoryChartMarketView(Context context) {
        super(context, 0);
    }

    public HistoryChartMarketView(Context context, int layoutResource, List<StockChart> lStock) {
        super(context, layoutResource);
        df2.setMaximumFractionDigits(2);
        df2.setMinimumFractionDigits(2);
        // Takes the localized pattern of the system date format and rebuilds it with the default
        // locale; the cast throws if the system format is not a SimpleDateFormat.
        java.text.DateFormat sdf = android.text.format.DateFormat.getDateFormat(context);
        String myFormatString = ((SimpleDateFormat) sdf).toLocalizedPattern();
        dateFormat = new SimpleDateFormat(myFormatString, Locale.getDefault());
        chartValue = (TextView) findViewById(R.id.chart_value);
        chartDate = (TextView) findViewById(R.id.chart_date);
        this.lStock = lStock;
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // Candle entries show only their high and leave the date label unchanged; line entries, as
        // the fragment builds them, show both the value and the date.
        if (e instanceof CandleEntry) {
            CandleEntry ce = (CandleEntry) e;
            chartValue.setText(Utils.formatNumber(ce.getHigh(), 2, true));
        } else {
            chartValue.setText(df2.format(e.getY()));
            // entry x is the millisecond offset from the first stock date
            chartDate.setText(dateFormat.format(new Date(lStock.get(0).getDate().getTime() + (long) e.getX())));
        }
        super.refreshContent(e, highlight);
    }
}
