/*
 * Marker popup for the price chart. When a point is highlighted, refreshContent writes its value
 * into one text view and, for line points, a clock time into another. The time is the first
 * StockChart's date plus the entry's x, formatted as 12- or 24-hour time according to the device
 * setting.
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

public class ChartMarketView extends MarkerView {

    private static final String FORMAT_12_HOURS = "hh:mm a";
    private static final String FORMAT_24_HOURS = "HH:mm";

    /**
     * Shared value formatter that the full constructor pins to exactly two decimals in the default
     * locale, so 12.5 shows as 12.50.
     */
    private final NumberFormat df2 = DecimalFormat.getInstance();

    private TextView chartValue;
    private TextView chartDate;
    private DateFormat dateFormat24Hour = new SimpleDateFormat(FORMAT_24_HOURS, Locale.getDefault());
    private DateFormat dateFormat12Hour = new SimpleDateFormat(FORMAT_12_HOURS, Locale.getDefault());

    private List<StockChart> lStock;

    public ChartMarketView(Context context) {
        super(context, 0);
    }

    public ChartMarketView(Context context, int layoutResource, List<StockChart> lStock) {
        super(context, layoutResource);

        df2.setMaximumFractionDigits(2);
        df2.setMinimumFractionDigits(2);

        // Looked up after super has inflated layoutResource, so that layout must contain
        // chart_value and chart_date.
        chartValue = (TextView) findViewById(R.id.chart_value);
        chartDate = (TextView) findViewById(R.id.chart_date);
        this.lStock = lStock;
    }

    @Override
    public void refreshContent(Entry entry, Highlight highlight) {
        // Candle points show only their high, to two decimals; the date view keeps whatever it
        // showed before.
        if (entry instanceof CandleEntry) {
            CandleEntry ce = (CandleEntry) entry;
            chartValue.setText(Utils.formatNumber(ce.getHigh(), 2, true));
        } else {
            // The two branches differ only in the time pattern, hh:mm a or HH:mm.
            if(android.text.format.DateFormat.is24HourFormat(getContext()))
            {
                chartValue.setText(df2.format(entry.getY()));
                // entry x is the millisecond offset from the first stock date
                chartDate.setText(dateFormat24Hour.format(new Date(lStock.get(0).getDate().getTime() + (long) entry.getX())));

            }
            else
                {
                chartValue.setText(df2.format(entry.getY()));
                // lStock must hold at least one point here, since its first date is the base for
                // every highlighted time.
                chartDate.setText(dateFormat12Hour.format(new Date(lStock.get(0).getDate().getTime() + (long) entry.getX())));
                }

        }
        super.refreshContent(entry, highlight);
    }
}
