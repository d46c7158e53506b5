/*
 * Shows one symbol's intraday prices as a line chart: a compact, non-interactive line in portrait,
 * and an interactive chart with a time axis, a price axis, yesterday's close and moving averages
 * in landscape. On a fresh start it reads the symbol from the host activity's input field, makes
 * sure the application's intraday map has an entry for it, and asks QuoteChartService to update
 * the chart data. The chart is first drawn when the service broadcasts CHART_UPDATED. getData
 * turns the StockChart list into LineData and refills priceList, which the setup methods and
 * addDataSet read for the axis bounds. Later broadcasts go through addDataSet, which appends only
 * the points not yet counted in priceList. The receiver is registered in onStart and removed in
 * onStop, where the symbol's series is also dropped from the shared map.
 */
package com.briretix.mobile.quote;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.briretix.api.Quote;
import com.briretix.api.StockChart;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.service.QuoteChartService;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fragment that plots one symbol's intraday series. Its state lives in the fields below and is
 * shared by the receiver, the lifecycle callbacks and the chart builders, all of which run on the
 * main thread.
 */
public class QuoteDayChartFragment extends Fragment implements Serializable {

    /**
     * Keys under which onSaveInstanceState stores the symbol, quote and series. onCreateView takes
     * its restore path only when BUNDLE_SYMBOL is present.
     */
    private static final String BUNDLE_SYMBOL = "BUNDLE_SYMBOL";
    private static final String BUNDLE_QUOTE = "BUNDLE_QUOTE";
    private static final String BUNDLE_LIST_OF_QUOTE_PRICE = "BUNDLE_LIST_OF_QUOTE_PRICE";

    /**
     * Time-label patterns. Each time a label is made, the device's 24-hour setting decides which
     * one is used.
     */
    private static final String FORMAT_24_HOURS = "HH:mm";
    private static final String FORMAT_12_HOURS = "hh:mm a";

    /**
     * Host activity, set in onAttach by casting the context. It supplies the colours, the symbol
     * input view and the application, and onCreateView skips all setup while it is null.
     */
    private FragmentActivity quoteDayChartFragmentContext;
    private Quote quote;
    private String symbol;
    /**
     * Series being charted, in time order. Each CHART_UPDATED replaces it with the map's list, and
     * addDataSet compares its length with priceList's size to find the points that are new.
     */
    private List<StockChart> lStock;
    /**
     * Two-decimal formatter for the close-line label. Its digit counts are set in onCreateView,
     * before any chart uses it.
     */
    private final NumberFormat df2 = DecimalFormat.getInstance();
    private LineChart mLineChart;
    /**
     * Epoch milliseconds of the first point. Entries store x as an offset from it, so a point at
     * 10:05 after a first point at 10:00 has x = 300000, and the x-axis formatter adds it back.
     * Entry takes a float x, and small offsets fit a float far more exactly than full epoch
     * values.
     */
    private long firstTimeStamp;
    private TextView quoteChartTime;
    /**
     * Both formatters use the default locale at the time the fragment is created.
     */
    private DateFormat dateFormat24Hour = new SimpleDateFormat(FORMAT_24_HOURS, Locale.getDefault());
    private DateFormat dateFormat12Hour = new SimpleDateFormat(FORMAT_12_HOURS, Locale.getDefault());
    /**
     * Every price consumed from the series so far, kept sorted ascending so that index 0 is the
     * day's low and the last index is the high. Its size also counts how many series points have
     * been consumed. getData refills it and addDataSet appends to it.
     */
    private List<Float> priceList = new ArrayList<>();

    /**
     * Handles CHART_UPDATED. It refreshes the quote from the app's watched quotes, takes the
     * symbol's series from the shared intraday map, or puts the held series back if the entry is
     * gone, and then calls addDataSet. It returns early when detached, when the application is
     * missing, or when no watched quote exists for the symbol.
     */
    private BroadcastReceiver quoteChartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Activity activity = getActivity();

            // A broadcast can arrive after the fragment has left its activity, and getActivity is
            // then null.
            if (activity == null) return;
            if (intent == null) return;
            OrbisApp orbisApp = (OrbisApp) activity.getApplication();

            if (orbisApp == null) return;
            String action = intent.getAction();

            if(action != null && !action.isEmpty()) {
                switch (action) {
                    case QuoteChartService.CHART_UPDATED:
                        // The refreshed quote is stored in the field, so a later
                        // onSaveInstanceState saves the latest one.
                        quote = orbisApp.getWatchedQuote(symbol);
                        if(quote == null) return;

                        Map<String, List<StockChart>> mCharts = orbisApp.getIntradayCharts();
                        if(mCharts != null) {
                            // When the map has lost the entry, for example after onStop removed
                            // it, the last known series is put back under the symbol.
                            if(mCharts.containsKey(symbol)) {
                                lStock = mCharts.get(symbol);
                            }
                            else if (symbol != null) {
                                if(lStock != null) {
                                    mCharts.put(symbol, lStock);
                                }
                            }
                        }

                        // This runs even when the map is null or lacks the symbol, using whatever
                        // series is held.
                        addDataSet(quote);
                        break;
                }
            }

        }
    };

    /**
     * Inflates the layout and then takes one of two paths. After a configuration change it
     * rebuilds the chart at once from the saved bundle. Otherwise it reads the symbol, seeds the
     * map and starts QuoteChartService, leaving the drawing to the first broadcast.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        /* Set as a number with two digits after the comma, ex: 0.25 */
        df2.setMaximumFractionDigits(2);
        df2.setMinimumFractionDigits(2);

        View view = inflater.inflate(R.layout.quote_day_page, container, false);

        Activity activity = getActivity();
        // Without an attached activity, the layout is returned with no chart setup and no service
        // request.
        if(activity == null || quoteDayChartFragmentContext == null) return view;

        OrbisApp orbisApp = (OrbisApp) activity.getApplication();
        if(orbisApp == null) return view;

        mLineChart = view.findViewById(R.id.quote_day_chart);
        quoteChartTime = view.findViewById(R.id.quote_chart_time);

        // Restore path. getData must run before setup, because it refills priceList and sets
        // firstTimeStamp, and both setup methods read them.
        if(savedInstanceState != null) {
            if (savedInstanceState.containsKey(BUNDLE_SYMBOL)) {
                this.symbol = savedInstanceState.getString(BUNDLE_SYMBOL);
                this.quote = (Quote) savedInstanceState.getSerializable(BUNDLE_QUOTE);

                this.lStock = savedInstanceState.getParcelableArrayList(BUNDLE_LIST_OF_QUOTE_PRICE);
                ChartParcel parcel = new ChartParcel((ArrayList<StockChart>) lStock);
                // The list returned by ChartParcel replaces the one read from the bundle.
                this.lStock = parcel.getStockChart();

                LineData data = getData(lStock, quote);

                Resources rs = getResources();
                // Only portrait and landscape are handled; any other orientation value leaves the
                // chart unconfigured.
                if (rs.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setupChartPortrait(mLineChart, data, priceList, quote);
                }

                if (rs.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setupChartLandscape(mLineChart, data, priceList, quote);
                }

                // Returning here means a restored fragment does not ask the service for data
                // again.
                return view;
            }
        }

        // Fresh start. The symbol is trimmed and upper-cased, so " aapl " becomes "AAPL". If the
        // input view is absent, the symbol keeps its current value.
        TextView quoteSymbolInput = quoteDayChartFragmentContext.findViewById(R.id.input_quote_symbol);
        if (quoteSymbolInput != null) {
            symbol = quoteSymbolInput.getText().toString().trim();
            symbol = symbol.toUpperCase();
        }

        Map<String, List<StockChart>> mCharts = orbisApp.getIntradayCharts();
        // An empty list is registered for a new symbol, so that the CHART_UPDATED handler finds an
        // entry under it.
        if(mCharts != null && !mCharts.containsKey(symbol)){
            mCharts.put(symbol, new ArrayList<StockChart>());
        }

        // Ask QuoteChartService to update the chart data
        Intent quoteChartService = new Intent(activity, QuoteChartService.class);
        // Nothing is drawn here. The chart first appears when the service broadcasts CHART_UPDATED
        // and addDataSet finds no data on the chart yet.
        quoteChartService.setAction(QuoteChartService.UPDATE_CHART);
        activity.startService(quoteChartService);

        return view;
    }

    /**
     * Sets up a static line: touch, drag and zoom are off, every axis and the legend are hidden,
     * and yesterday's close is a dashed limit line. It does nothing if the chart, quote or data is
     * null, and with an empty priceList it only sets the no-data text. priceList must be sorted,
     * as getData leaves it.
     */
    private void setupChartPortrait(LineChart mLineChart, LineData data, List<Float> priceList, Quote quote) {

        if(mLineChart == null || quote == null) return;
        if(data == null) return;

        if (priceList.size() > 0) {

            Description description = new Description();
            description.setText("");

            mLineChart.setDescription(description);
            mLineChart.setDrawGridBackground(false);
            mLineChart.setTouchEnabled(false);
            mLineChart.setDragEnabled(false);
            mLineChart.setScaleEnabled(false);
            mLineChart.setPinchZoom(false);
            mLineChart.setViewPortOffsets(0,20,0,20);
            // Centres the view on the day's high, the last element of the sorted list.
            mLineChart.centerViewToY(priceList.get(priceList.size() - 1), YAxis.AxisDependency.LEFT);

            YAxis leftAxis = mLineChart.getAxisLeft();

            // tempClose is where the limit line goes. When yesterday's close lies outside the
            // day's range, it is pulled just inside the padded range so the line stays visible.
            double tempClose = quote.getYesterdayClose();

            // With a low of 100 and a close of 98, tempClose becomes 99.95 and the minimum 99.90.
            // With a close at or below nothing lower than the low, the minimum is 99.95, that is
            // 0.05% under the low.
            if(quote.getYesterdayClose() < priceList.get(0)) {
                tempClose = 0.9995*((double)priceList.get(0));
                leftAxis.setAxisMinimum((float) (tempClose*0.9995));
            }
            else {
                leftAxis.setAxisMinimum((float) (0.9995*((double)priceList.get(0))));
            }

            // The high side works the same way: with a high of 200 and a close of 203, tempClose
            // is 200.10 and the maximum about 200.20.
            if(quote.getYesterdayClose() > priceList.get(priceList.size()-1)) {
                tempClose = 1.0005*((double)priceList.get(priceList.size()-1));
                leftAxis.setAxisMaximum((float)(tempClose * 1.0005));
            }else {
                leftAxis.setAxisMaximum((float) (1.0005 * (double) (priceList.get(priceList.size() - 1))));
            }

            leftAxis.removeAllLimitLines();

            // The label shows the real close to two decimals, such as "98.00", even when the line
            // sits at the pulled-in position.
            LimitLine yesterdayClose = new LimitLine((float) tempClose, getString(R.string.summary_close_line_text) + " " +
                    df2.format(quote.getYesterdayClose()));
            yesterdayClose.setLineColor(ContextCompat.getColor(quoteDayChartFragmentContext, R.color.quote_line_color));
            yesterdayClose.setLineWidth(1.25f);
            yesterdayClose.setTextColor(ContextCompat.getColor(quoteDayChartFragmentContext, R.color.quote_line_color));
            yesterdayClose.setTextSize(12f);
            yesterdayClose.enableDashedLine(10f,10f,0);

            leftAxis.addLimitLine(yesterdayClose);
            leftAxis.enableGridDashedLine(10f, 10f, 0f);
            leftAxis.setDrawLimitLinesBehindData(true);

            // Data is set only after the bounds and the limit line are in place.
            mLineChart.setData(data);

            Legend legend = mLineChart.getLegend(); /* Get Views Legend object */
            legend.setEnabled(false); /* Disable Legend from view */
            legend.setForm(Legend.LegendForm.LINE); /* Use a line as legend form */

            mLineChart.getAxisLeft().setEnabled(false); /* Hide left y-axis line and labels */
            mLineChart.getAxisRight().setEnabled(false); /* Hide right y-axis line and labels */
            mLineChart.getXAxis().setEnabled(false); /* Hide x-axis line and labels */
            mLineChart.animateX(800, Easing.EasingOption.EaseInOutQuart); /* Animate x-axis */
        }
        else{
            this.mLineChart.setNoDataText(getString(R.string.quoteNoQuoteInformation));
        }
    }

    /**
     * Sets up the interactive chart: touch, drag, pinch zoom and highlight-on-drag, a marker built
     * from the current lStock, a bottom time axis, and price labels drawn inside the chart. It has
     * the same early exits and no-data handling as the portrait setup, and it also needs priceList
     * sorted.
     */
    private void setupChartLandscape(LineChart mLineChart, LineData data, List<Float> priceList, Quote quote) {

        if(mLineChart == null || quote == null) return;
        if(data == null) return;

        if (priceList.size() > 0) {
            /* Configure Line chart - Description */
            Description description = new Description();
            description.setText("");

            /* Configure Line chart and apply settings */
            mLineChart.setDescription(description);
            mLineChart.setTouchEnabled(true);
            mLineChart.setDragEnabled(true);
            mLineChart.setScaleEnabled(true);
            mLineChart.setPinchZoom(true);
            mLineChart.setDrawGridBackground(false);
            mLineChart.getLegend().setEnabled(true);

            mLineChart.setViewPortOffsets(-1, 20, 0, 60);
            mLineChart.setHighlightPerDragEnabled(true);
            // The marker receives the lStock reference held at this moment.
            mLineChart.setMarker(new ChartMarketView(quoteDayChartFragmentContext, R.layout.chart_marker_view, lStock));

            /* Configure x-axis */
            XAxis chartXAxis = mLineChart.getXAxis();
            chartXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            chartXAxis.setDrawGridLines(true);
            chartXAxis.setGridColor(ContextCompat.getColor(quoteDayChartFragmentContext, R.color.quote_grid_color));
            chartXAxis.setDrawAxisLine(true);
            chartXAxis.setTextSize(12f);
            chartXAxis.removeAllLimitLines();
            chartXAxis.setTextColor(ContextCompat.getColor(quoteDayChartFragmentContext, R.color.quote_axis_color));
            chartXAxis.setAvoidFirstLastClipping(true);
            chartXAxis.setAxisLineColor(ContextCompat.getColor(quoteDayChartFragmentContext, R.color.quote_chart_x_line_color));
            chartXAxis.setYOffset(-15);

            // Axis values are offsets from firstTimeStamp, and adding it back gives the clock
            // time. A value of 300000 with a first point at 09:30 shows as "09:35", or "09:35 AM"
            // in 12-hour mode. firstTimeStamp is read each time a label is formatted, so it must
            // belong to the data currently set.
            chartXAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    if (android.text.format.DateFormat.is24HourFormat(quoteDayChartFragmentContext)) {
                        /* Convert time stamp value to date-time  (24 hour) */
                        return dateFormat24Hour.format(new Date((long) value + firstTimeStamp));
                    }
                    /* Convert time stamp to date-time (AM/PM) */
                    return dateFormat12Hour.format(new Date((long) value + firstTimeStamp));
                }
            });

            /* Configure left y-axis */
            YAxis chartLeftAxis = mLineChart.getAxisLeft();
            chartLeftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
            chartLeftAxis.setDrawGridLines(true);
            chartLeftAxis.setGridColor(ContextCompat.getColor(quoteDayChartFragmentContext, R.color.quote_grid_color));
            chartLeftAxis.setDrawAxisLine(true);
            chartLeftAxis.setTextSize(12f);
            // The false flag makes five a target label count rather than a forced one.
            chartLeftAxis.setLabelCount(5, false);
            chartLeftAxis.removeAllLimitLines();
            chartLeftAxis.setTextColor(ContextCompat.getColor(quoteDayChartFragmentContext, R.color.quote_axis_color));

            double tempClose = quote.getYesterdayClose();

            chartLeftAxis.removeAllLimitLines();

            // Padded like portrait, but tempClose is not used here: the bounds stretch to include
            // yesterday's close, since in landscape the close is drawn as its own data set built
            // in getData.
            if (quote.getYesterdayClose() < priceList.get(0)) {
                // With a low of 100 and a close of 98, the minimum is 97.951, just below the
                // close.
                tempClose = 0.9995 * (priceList.get(0));
                chartLeftAxis.setAxisMinimum((float) (quote.getYesterdayClose() * 0.9995));
            } else {
                chartLeftAxis.setAxisMinimum((float) (0.9995 * (priceList.get(0))));
            }

            if (quote.getYesterdayClose() > priceList.get(priceList.size() - 1)) {
                tempClose = 1.0005 * (priceList.get(priceList.size() - 1));
                chartLeftAxis.setAxisMaximum((float) (quote.getYesterdayClose() * 1.0005));
            } else {
                chartLeftAxis.setAxisMaximum((float) (1.0005 * (priceList.get(priceList.size() - 1))));
            }

            /* Configure left y-axis - Adjust limit lines */
            chartLeftAxis.enableGridDashedLine(10f, 10f, 0f);
            chartLeftAxis.setDrawLimitLinesBehindData(true);
            chartLeftAxis.needsOffset();

            // Price labels always show two decimals, so 101.5 appears as "101.50". Each call
            // creates a new formatter.
            chartLeftAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    java.text.NumberFormat nf = java.text.DecimalFormat.getInstance();
                    nf.setMaximumFractionDigits(2);
                    nf.setMinimumFractionDigits(2);
                    return nf.format(value);
                }
            });

            /* Configure right axis */
            YAxis chartRightAxis = mLineChart.getAxisRight();
            chartRightAxis.setEnabled(false);

            // Data is set after both axes are configured, then the x-axis animates over 1000 ms.
            mLineChart.setData(data);
            mLineChart.animateX(1000, Easing.EasingOption.EaseInOutQuart);

            Legend legend = mLineChart.getLegend();
            legend.setForm(Legend.LegendForm.LINE);
            legend.setTextSize(9f);
            legend.setTextColor(ContextCompat.getColor(quoteDayChartFragmentContext, R.color.quote_close_price_color));
            legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
            legend.setWordWrapEnabled(true);
        }
        else{
            this.mLineChart.setNoDataText(getString(R.string.quoteNoQuoteInformation));
        }
    }

    /**
     * Builds the chart data from the series and quote. It returns null when the series is null or
     * empty, when the quote is null, or when the first element is null. As side effects it writes
     * the time header, sets firstTimeStamp and refills priceList, sorted ascending. In landscape
     * it also adds the close line and the moving averages.
     */
    private LineData getData(List<StockChart> mCharts, Quote quote) {
        // These formatted times are used only for the header's first and last times.
        ArrayList<String> xVals = new ArrayList<>();
        LineDataSet lineDataSet;
        LineDataSet chartCloseLineDataSet;
        LineDataSet movingAverage20DayLineDataSet;
        LineDataSet movingAverage200DayLineDataSet;

        if(mCharts == null || mCharts.isEmpty()) {
            return null;
        }

        if(quote == null) {
            return null;
        }

        /* Format the time of each data point */
        if (android.text.format.DateFormat.is24HourFormat(quoteDayChartFragmentContext)) {
            for (StockChart stockChart : mCharts) {
                xVals.add(dateFormat24Hour.format(stockChart.getDate()));
            }
        } else {
            for (StockChart stockChart : mCharts) {
                xVals.add(dateFormat12Hour.format(stockChart.getDate()));
            }
        }

        /* Create an x-axis time label - Date and Time */
        if(quoteChartTime != null) {
            if(xVals.size() != 0) {
                // Header example: today's date in the device's date format, then "09:30", an en
                // dash and "16:00". The date comes from the current Calendar time, not from a
                // point's date.
                java.text.DateFormat formatDate = android.text.format.DateFormat.getDateFormat(quoteDayChartFragmentContext);
                Calendar cal = Calendar.getInstance();
                quoteChartTime.setText(getString(R.string.quoteDayChartXVal, formatDate.format(cal.getTime()), xVals.get(0), getString(R.string.quoteEnDash), xVals.get(xVals.size() - 1)));
            }
        }

        /* First data point */
        StockChart stockChart = mCharts.get(0);
        // When the first element is null, the function returns null after the header has already
        // been written.
        if(stockChart == null) {
            return null;
        }

        /* Get first data-point time-stamp */
        firstTimeStamp = stockChart.getDate().getTime();

        /* Entries of the price line */
        ArrayList<Entry> yVals = new ArrayList<>();
        // The list is cleared so a rebuild never mixes prices from an older series.
        priceList.clear();

        /* Create the data set (x_value, y_value).
            x_value - time-stamp - y_value - stock price (y)
            Add entries from the stock object to the data set */
        for(int i = 0; i < mCharts.size(); i++) {
            float val = (float) mCharts.get(i).getPrice();
            priceList.add((float)mCharts.get(i).getPrice());
            yVals.add(new Entry(mCharts.get(i).getDate().getTime() - firstTimeStamp, val));
        }

        // Down-sampling. The factor is size / 50 in integer division when there are more than 50
        // points. For 390 points the factor is 7, which keeps indexes 0, 7, and so on up to 385,
        // that is 56 points. For 120 points the factor is 2, keeping 60. At 50 or fewer points
        // every point is kept.
        ArrayList<Entry> sampledYVals = new ArrayList<>();
        int factor = 1;
        if (priceList.size() > 50){
            factor = priceList.size() / 50;
        }

        for(int i = 0; i < yVals.size(); i = i + factor){
            sampledYVals.add(yVals.get(i));
        }

        // Sorting happens after the entries are built, so the entries stay in time order while
        // priceList becomes ordered by value.
        Collections.sort(priceList);

        /* Create a line data set from the data set */
        lineDataSet = new LineDataSet(sampledYVals, getString(R.string.quoteChartLine));
        lineDataSet.setLineWidth(1.25f);
        lineDataSet.setCircleRadius(1f);
        lineDataSet.setDrawValues(false);

        lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        // A change of zero counts as a rise and takes the rise colour.
        if(quote.getChange() >= 0) {
            lineDataSet.setColor(ContextCompat.getColor(quoteDayChartFragmentContext, R.color.riseText));
            lineDataSet.setCircleColor(ContextCompat.getColor(quoteDayChartFragmentContext, R.color.riseText));
            lineDataSet.setHighLightColor(ContextCompat.getColor(quoteDayChartFragmentContext, R.color.riseText));
            lineDataSet.setCircleColorHole(ContextCompat.getColor(quoteDayChartFragmentContext, R.color.riseText));
        }
        else {
            lineDataSet.setColor(ContextCompat.getColor(quoteDayChartFragmentContext, R.color.failText));
            lineDataSet.setCircleColor(ContextCompat.getColor(quoteDayChartFragmentContext, R.color.failText));
            lineDataSet.setHighLightColor(ContextCompat.getColor(quoteDayChartFragmentContext, R.color.failText));
            lineDataSet.setCircleColorHole(ContextCompat.getColor(quoteDayChartFragmentContext, R.color.failText));
        }

        // The price line is always data set 0; addDataSet appends new points to index 0.
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();

        /* Add lines to chart */
        dataSets.add(lineDataSet);

        Resources rs = getResources();
        // The extra lines depend on the orientation at build time, so a rotation needs a rebuild
        // to add or drop them.
        if (rs.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            /* Create close line data set */
            ArrayList<Entry> chartCloseLineYValues = new ArrayList<>();

            // The close line gets one entry per raw point, not per sampled point, all at
            // yesterday's close, so it spans the series' full time range.
            for (int i = 0; i < mCharts.size(); i++) {
                float temp = (float) quote.getYesterdayClose();
                chartCloseLineYValues.add(new Entry(mCharts.get(i).getDate().getTime() - firstTimeStamp, temp));
            }

            chartCloseLineDataSet = new LineDataSet(chartCloseLineYValues, getString(R.string.quoteClosePrice));
            chartCloseLineDataSet.setLineWidth(1.25f);
            chartCloseLineDataSet.setCircleRadius(1f);
            chartCloseLineDataSet.setColor(ContextCompat.getColor(quoteDayChartFragmentContext, R.color.quote_close_price_color));
            chartCloseLineDataSet.setCircleColor(ContextCompat.getColor(quoteDayChartFragmentContext, R.color.quote_close_price_color));
            chartCloseLineDataSet.setHighLightColor(ContextCompat.getColor(quoteDayChartFragmentContext, R.color.quote_close_price_color));
            chartCloseLineDataSet.setDrawValues(false);
            chartCloseLineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

            /* Add close line data set */
            if (chartCloseLineDataSet.getEntryCount() > 0){
                dataSets.add(chartCloseLineDataSet);
            }

            int averageInterval = 20;
            // getMovingAverage returns null when there are fewer points than the period. In that
            // case the loops below, which start at the period index, add nothing, and the
            // entry-count checks leave the set out.
            List<Float> movingAverages20Days = getMovingAverage(mCharts, averageInterval);
            averageInterval = 200;
            List<Float> movingAverages200Days = getMovingAverage(mCharts, averageInterval);
            ArrayList<Entry> movingAverage20DayValues = new ArrayList<>();

            /* Adding 20-point moving averages to dataset */
            for(int i = 20; i < mCharts.size(); i++){
                float movingAverage = 0;
                if(movingAverages20Days != null) {
                    movingAverage = movingAverages20Days.get(i);
                }
                movingAverage20DayValues.add(new Entry(mCharts.get(i).getDate().getTime() - firstTimeStamp, movingAverage));
            }

            movingAverage20DayLineDataSet = new LineDataSet(movingAverage20DayValues, getString(R.string.quoteCHart20DayMovingAverage));
            movingAverage20DayLineDataSet.setLineWidth(1.25f);
            movingAverage20DayLineDataSet.setCircleRadius(1f);
            movingAverage20DayLineDataSet.setColor(ContextCompat.getColor(quoteDayChartFragmentContext, R.color.quote_moving_average_color_20));
            movingAverage20DayLineDataSet.setCircleColor(ContextCompat.getColor(quoteDayChartFragmentContext, R.color.quote_moving_average_color_20));
            movingAverage20DayLineDataSet.setHighLightColor(ContextCompat.getColor(quoteDayChartFragmentContext, R.color.quote_moving_average_color_20));
            movingAverage20DayLineDataSet.setDrawValues(false);
            movingAverage20DayLineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

            /* Add 20-point moving average data set */
            if (movingAverage20DayLineDataSet.getEntryCount() > 0){
                dataSets.add(movingAverage20DayLineDataSet);
            }

            /* Adding 200-point moving averages to dataset */
            ArrayList<Entry> movingAverage200DayValues = new ArrayList<>();
            // With 201 or more points this set gets entries; otherwise it stays empty and is
            // skipped.
            for(int i = 200; i < mCharts.size(); i++){
                float movingAverage = 0;
                if(movingAverages200Days != null) {
                    movingAverage = movingAverages200Days.get(i);
                }
                movingAverage200DayValues.add(new Entry(mCharts.get(i).getDate().getTime() - firstTimeStamp, movingAverage));
            }

            movingAverage200DayLineDataSet = new LineDataSet(movingAverage200DayValues, getString(R.string.quoteCHart200DayMovingAverage));
            movingAverage200DayLineDataSet.setLineWidth(1.25f);
            movingAverage200DayLineDataSet.setCircleRadius(1f);
            movingAverage200DayLineDataSet.setColor(ContextCompat.getColor(quoteDayChartFragmentContext, R.color.quote_moving_average_color_200));
            movingAverage200DayLineDataSet.setCircleColor(ContextCompat.getColor(quoteDayChartFragmentContext, R.color.quote_moving_average_color_200));
            movingAverage200DayLineDataSet.setHighLightColor(ContextCompat.getColor(quoteDayChartFragmentContext, R.color.quote_moving_average_color_200));
            movingAverage200DayLineDataSet.setDrawValues(false);
            movingAverage200DayLineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

            /* Add 200-point moving average data set */
            if (movingAverage200DayLineDataSet.getEntryCount() > 0){
                dataSets.add(movingAverage200DayLineDataSet);
            }
        }

        /* Return the chart data */
        return new LineData(dataSets);
    }

    /**
     * Returns a list aligned with the series. The first period slots hold 0, and slot i (i ≥
     * period) holds the mean of the prices at indexes i−period+1 through i. For period 3 and
     * prices 1, 2, 3, 4, 5, slots 0 to 2 are 0, slot 3 is (4+3+2)/3 = 3 and slot 4 is 4. When the
     * size equals the period, only the zeros are returned. Each window is summed from scratch in
     * float.
     */
    private List<Float> getMovingAverage(List<StockChart> mCharts, int period){
        List<Float> movingAverageList = new LinkedList<>();

        if (mCharts.size() < period){
            return null;
        }

        // Zero padding keeps each average at the same index as its series point.
        for (int i = period; i != 0; i--){
            movingAverageList.add(0f);
        }
        for (int i = period; i != mCharts.size(); i++){
            float movingAverage = 0;
            int temp = i;
            for (int j = period; j != 0; j--){
                movingAverage = (float) (movingAverage + mCharts.get(temp).getPrice());
                temp--;
            }
            movingAverage = movingAverage / period;
            movingAverageList.add(movingAverage);
        }

        return movingAverageList;
    }

    @Override
    public void onStart() {
        // The receiver is registered on the host activity from onAttach, before super, and is
        // paired with the unregister call in onStop.
        quoteDayChartFragmentContext.registerReceiver(quoteChartReceiver, new IntentFilter(QuoteChartService.CHART_UPDATED));
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        Activity activity = getActivity();
        if(activity == null) return;
        try{
            // Unregistering a receiver that is not registered throws IllegalArgumentException, so
            // the call is wrapped and a failure is only logged.
            activity.unregisterReceiver(quoteChartReceiver);
        }
        catch (Throwable e){
            Log.e(getClass().getSimpleName(), "quoteReceiver not register");
        }

        OrbisApp orbisApp = (OrbisApp) activity.getApplication();
        if(orbisApp == null) return;

        /* Remove the company's chart data from the intraday charts */
        if(symbol != null && ! symbol.isEmpty()) {
            Map<String, List<StockChart>> mCharts = orbisApp.getIntradayCharts();
            if(mCharts != null) {
                mCharts.remove(symbol);
            }
        }
    }

    /**
     * Has two paths. If the chart already holds data, it appends the series points beyond
     * priceList's size to data set 0, updates the bounds, refreshes and recentres. If it holds
     * none, it builds the whole chart through getData and the setup methods, but only once the map
     * holds a non-empty series for the symbol. quote must not be null on the first path.
     */
    private void addDataSet(Quote quote) {
        /* Current chart data */
        LineData data = mLineChart.getData();

        if(data != null) {
            ILineDataSet set = data.getDataSetByIndex(0);
            // When there is no set at index 0, an empty one from createSet is added, so addEntry
            // at index 0 has a target.
            if(set == null) {
                set = createSet();
                data.addDataSet(set);
            }

            /* Add entries to the chart (sampled) */
            if(lStock == null || lStock.size() == 0) {
                return;
            }

            // Uses the same factor rule as getData, so each tick follows the same sampling rate.
            // priceList holds every price already taken from lStock, so appending starts at
            // priceList.size(); only every factor-th point is plotted, as in getData.
            int factor = 1;
            if (priceList.size() > 50){
                factor = priceList.size() / 50;
            }

            // If getData consumed 390 points (factor 7) and lStock now has 393, indexes 390 to 392
            // go into priceList, and only 392 is plotted because 392 % 7 == 0.
            for(int i = priceList.size(); i < lStock.size(); i++) {
                float val = (float) lStock.get(i).getPrice();
                priceList.add((float) lStock.get(i).getPrice());
                // Re-sorting after each addition keeps index 0 and the last index as the low and
                // high for the bounds below.
                Collections.sort(priceList);
                if (i % factor == 0) data.addEntry(new Entry(lStock.get(i).getDate().getTime() - firstTimeStamp,
                        val), 0);
            }

            YAxis leftAxis = mLineChart.getAxisLeft();

            leftAxis.removeAllLimitLines();

            // The same 0.05% padding as the setup methods, applied straight to the bounds with no
            // limit line. Limit lines were removed just above. In landscape the bounds stretch to
            // yesterday's close, which is drawn as its own data set.
            boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            // In portrait, with a low of 100 and a close of 98, the minimum is 99.900025 (100 ×
            // 0.9995²), the same value setupChartPortrait gives.
            if(quote.getYesterdayClose() < priceList.get(0)) {
                leftAxis.setAxisMinimum((float)(landscape ? 0.9995*quote.getYesterdayClose() : 0.9995*0.9995*priceList.get(0)));
            }
            else {
                leftAxis.setAxisMinimum((float)(0.9995*priceList.get(0)));
            }

            if(quote.getYesterdayClose() > priceList.get(priceList.size()-1)) {
                leftAxis.setAxisMaximum((float)(landscape ? 1.0005*quote.getYesterdayClose() : 1.0005*1.0005*priceList.get(priceList.size()-1)));
            }else {
                leftAxis.setAxisMaximum((float) (1.0005 * priceList.get(priceList.size() - 1)));
            }

            leftAxis.enableGridDashedLine(10f, 10f, 0f);
            leftAxis.setDrawLimitLinesBehindData(true);
            leftAxis.needsOffset();

            YAxis rightAxis = mLineChart.getAxisRight();
            rightAxis.setEnabled(false);

            // notifyDataSetChanged recalculates the data's ranges after the appended entries, and
            // invalidate redraws the chart.
            mLineChart.notifyDataSetChanged();
            mLineChart.invalidate();

            // After the update, the view is recentred on the new high.
            mLineChart.centerViewToY(priceList.get(priceList.size() - 1), YAxis.AxisDependency.LEFT);
        }
        else{
            // First draw: the chart has no data yet. When the map has no entry or an empty list
            // for the symbol, nothing happens and the next broadcast tries again.
            OrbisApp orbisApp = (OrbisApp) quoteDayChartFragmentContext.getApplication();
            if(orbisApp == null) return;

            Map<String, List<StockChart>> mCharts = orbisApp.getIntradayCharts();

            if(quote != null) {
                if(mCharts != null) {
                    if (mCharts.containsKey(symbol)) {
                        if (mCharts.get(symbol).size() != 0) {
                            // lStock becomes the map's list, and getData refills priceList from
                            // it, so the next append starts at its end.
                            lStock = mCharts.get(symbol);

                            LineData data2 = getData(lStock, quote);
                            Resources rs = getResources();
                            /* Build the chart from the updated chart data */
                            if (rs.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                setupChartPortrait(mLineChart, data2, priceList, quote);
                            }

                            if (rs.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                setupChartLandscape(mLineChart, data2, priceList, quote);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Empty price set used when data set 0 is missing. Unlike getData's line, it takes
     * quote_chart_color instead of the rise or fall colours and keeps the default drawing mode.
     */
    private LineDataSet createSet() {
        LineDataSet set = new LineDataSet(null, getString(R.string.quoteChartLine));

        set.setLineWidth(1.25f);
        set.setCircleRadius(1f);

        set.setColor(ContextCompat.getColor(quoteDayChartFragmentContext, R.color.quote_chart_color));
        set.setCircleColor(ContextCompat.getColor(quoteDayChartFragmentContext, R.color.quote_chart_color));
        set.setHighLightColor(ContextCompat.getColor(quoteDayChartFragmentContext, R.color.quote_chart_color));

        set.setDrawValues(false);
        return set;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires a FragmentActivity host; any other context throws ClassCastException.
        quoteDayChartFragmentContext = (FragmentActivity) context;
    }

    /**
     * Saves the symbol, the quote and, when present, the series for onCreateView's restore path.
     * The series must be an ArrayList at runtime for the cast to succeed.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(BUNDLE_SYMBOL, symbol);
        outState.putSerializable(BUNDLE_QUOTE, quote);

        if(lStock != null) {
            Activity activity = getActivity();
            if(activity == null) return;
            OrbisApp orbisApp = (OrbisApp) activity.getApplication();
            if(orbisApp == null) return;
            outState.putParcelableArrayList(BUNDLE_LIST_OF_QUOTE_PRICE, (ArrayList) lStock);
        }

        super.onSaveInstanceState(outState);
    }
}
