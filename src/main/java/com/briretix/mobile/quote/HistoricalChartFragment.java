/*
 * Builds and shows a stock price line chart for one symbol over a period that each subclass
 * supplies through getRange, along with the layout, chart and range label it inflates.
 * onCreateView either rebuilds the chart from the list and quote kept in the saved state, or reads
 * the symbol from the host activity's input field and starts a HistoricalChartLoader, which later
 * calls setChartData, computePrices and then one setup method. computePrices fills the shared
 * priceList and firstTimeStamp that the setup methods and the x-axis formatter read, so it must
 * run before either setup method. Portrait shows a bare, untouchable price line; landscape adds
 * axes, a marker, the previous close and 20- and 200-point moving averages.
 */
package com.briretix.mobile.quote;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.briretix.api.Quote;
import com.briretix.api.StockChart;
import com.briretix.mobile.R;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public abstract class HistoricalChartFragment extends Fragment implements Serializable {

    /**
     * Bundle key; concatenating the Class object uses its toString, so the key reads "class ",
     * then the full class name, then ".QUOTE_CHART".
     */
    private static final String QUOTE_CHART = HistoricalChartFragment.class + ".QUOTE_CHART";
    private final NumberFormat df2 = DecimalFormat.getInstance();
    private LineChart mLineChart;
    private TextView quoteChartTime;
    private DateFormat dateFormat;
    /**
     * Epoch milliseconds of the first history point; every chart x value is an offset from it, and
     * the x-axis formatter adds it back to get a date.
     */
    private long firstTimeStamp;
    private List<StockChart> lStock;
    private Quote quote;
    /**
     * Every price of the last computed history, sorted ascending by computePrices, so index 0 is
     * the lowest and the last index the highest; empty until computePrices runs with data, which
     * the setup methods report as no data.
     */
    private List<Float> priceList = new ArrayList<>();
    private static final String FORMAT_24_HOURS = "HH:mm";
    private static final String FORMAT_12_HOURS = "hh:mm a";
    private DateFormat dateFormat24Hour = new SimpleDateFormat(FORMAT_24_HOURS, Locale.getDefault());
    private DateFormat dateFormat12Hour = new SimpleDateFormat(FORMAT_12_HOURS, Locale.getDefault());
    /**
     * Host activity captured in onAttach and used for strings, colors, the date format and the
     * symbol field lookup, so it is null before attach.
     */
    private FragmentActivity historyChartFragmentContext;

    /**
     * Layout resource that onCreateView inflates.
     */
    public abstract int getLayout();

    /**
     * Finds the chart inside the inflated layout; a null result is tolerated because both setup
     * methods check for it.
     */
    public abstract LineChart getChart(View v);

    /**
     * Range string the loader passes with the history request.
     */
    public abstract String getRange();

    /**
     * Label that computePrices fills with the first and last dates; a null result is tolerated.
     */
    public abstract TextView getChartTimeView(View v);


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Two fixed fraction digits, e.g. 12.5 is shown as 12.50 in an English locale.
        df2.setMaximumFractionDigits(2);
        df2.setMinimumFractionDigits(2);
        View view = inflater.inflate(getLayout(), container, false);
        quoteChartTime = getChartTimeView(view);
        mLineChart = getChart(view);
        // Relies on onAttach having set the activity; computePrices formats every date with this
        // system short date format, so it has to be set before the restore path below.
        dateFormat = android.text.format.DateFormat.getDateFormat(historyChartFragmentContext);
        // After a rotation the bundle holds the list and quote saved in onSaveInstanceState; when
        // both are present and the list has entries, the chart is rebuilt from them without a new
        // request and the method returns early.
        if (savedInstanceState != null && savedInstanceState.containsKey(QUOTE_CHART)) {
            ChartData mHistoryChart = savedInstanceState.getParcelable(QUOTE_CHART);
            if (mHistoryChart != null) { //we already have this from device rotation
                lStock = mHistoryChart.getList();
                quote = mHistoryChart.getQuote();
            }
            if (lStock != null && quote != null && !lStock.isEmpty()) {
                LineData lineData = computePrices(lStock, quote);
                // Only the two explicit orientations draw; with any other orientation value the
                // chart stays unconfigured.
                Configuration config = getResources().getConfiguration();
                if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setupChartPortrait(lineData, quote);
                }

                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setupChartLandscape(lineData, quote);
                }
                return view;
            }
        }

        // Without usable saved data the symbol is read from the activity's input field, trimmed
        // and upper-cased, e.g. " abc " becomes "ABC"; if the field is not found nothing is loaded
        // and the chart stays empty.
        TextView symbolText = (TextView) historyChartFragmentContext.findViewById(R.id.input_quote_symbol);
        if (symbolText != null) {
            String symbol = symbolText.getText().toString().trim().toUpperCase();
            HistoricalChartLoader historyChartLoader = new HistoricalChartLoader(this, symbol);
            historyChartLoader.execute();
        }
        return view;
    }

    /**
     * The loader calls this before computePrices so that onSaveInstanceState can keep the fetched
     * data across a rotation.
     */
    void setChartData(List<StockChart> lStock, Quote quote) {
        this.lStock = lStock;
        this.quote = quote;
    }

    /**
     * Draws a minimal price line with touch, axes, grid and legend off, and a y range fitted
     * around the prices and the previous close. Does nothing when the chart, quote or data is
     * null, and shows the no-data text when computePrices left priceList empty.
     */
    void setupChartPortrait(LineData lineData, Quote quote) {
        if (mLineChart != null && quote != null && lineData != null) {
            if (priceList.size() <= 0) {
                mLineChart.setNoDataText(historyChartFragmentContext.getString(R.string.quoteNoQuoteInformation));
                return;
            }

            // no description text
            Description description = new Description();
            description.setText("");
            mLineChart.setDescription(description);
            mLineChart.setDrawGridBackground(false);

            // disable touch, scaling and dragging
            mLineChart.setTouchEnabled(false);
            mLineChart.setDragEnabled(false);
            mLineChart.setScaleEnabled(false);
            mLineChart.setPinchZoom(false);
            mLineChart.setViewPortOffsets(0f, 20f, 0f, 20f);
            // Because priceList is sorted, this centers the view on the highest price, not on the
            // latest one.
            mLineChart.centerViewToY(priceList.get(priceList.size() - 1), YAxis.AxisDependency.LEFT);
            YAxis leftAxis = mLineChart.getAxisLeft();
            leftAxis.removeAllLimitLines(); // reset all limit lines to avoid overlapping lines
            //leftAxis minimum is the lowest value on the graph
            //leftAxis max is the max value on the graph
            if (quote.getYesterdayClose() < priceList.get(0)) {

                leftAxis.setAxisMinimum((float) quote.getYesterdayClose());
            } else {
                leftAxis.setAxisMinimum(priceList.get(0));
            }
            if (quote.getYesterdayClose() > priceList.get(priceList.size() - 1)) {
                leftAxis.setAxisMaximum((float) quote.getYesterdayClose());
            } else {
                leftAxis.setAxisMaximum(priceList.get(priceList.size() - 1));
            }

            // Worked example: prices from 100 to 110 with a previous close of 105 give a minimum
            // of min(105, 99.8) = 99.8 and a maximum of max(105, 110) × 1.002 = 110.22; a previous
            // close of 95 would give a minimum of exactly 95.
            leftAxis.setAxisMinimum((float) Math.min(quote.getYesterdayClose(), priceList.get(0) * .998));
            leftAxis.setAxisMaximum((float) (Math.max(quote.getYesterdayClose(), priceList.get(priceList.size() - 1)) * 1.002));
            // Dash length 10, gap 10, phase 0.
            leftAxis.enableGridDashedLine(10f, 10f, 0f);
            leftAxis.setDrawLimitLinesBehindData(true);

            // set data
            mLineChart.setData(lineData);
            Legend legend = mLineChart.getLegend();
            legend.setEnabled(false);
            legend.setForm(Legend.LegendForm.LINE);

            mLineChart.getAxisLeft().setEnabled(false);
            mLineChart.getAxisRight().setEnabled(false);
            mLineChart.getXAxis().setEnabled(false);
            // Reveals the line from left to right over 1000 ms.
            mLineChart.animateX(1000, Easing.EasingOption.EaseInOutQuart);
        }
    }


    /**
     * Full interactive chart with drag, scaling and pinch zoom, a dated x axis at the bottom,
     * price labels inside the plot on the left, a legend, and a marker showing the price and date
     * of a touched point. It has the same null and empty-data guards as the portrait setup.
     */
    void setupChartLandscape(LineData lineData, Quote quote) {
        if (mLineChart != null && quote != null && lineData != null) {
            if (priceList.size() <= 0) {
                mLineChart.setNoDataText(historyChartFragmentContext.getString(R.string.quoteNoQuoteInformation));
                return;
            }
            // no description text
            Description description = new Description();
            description.setText("");
            mLineChart.setDescription(description);
            mLineChart.setTouchEnabled(true);
            // enable scaling and dragging
            mLineChart.setDragEnabled(true);
            mLineChart.setScaleEnabled(true);
            mLineChart.setPinchZoom(true);
            mLineChart.setDrawGridBackground(false);
            Legend legend = mLineChart.getLegend();
            legend.setEnabled(true);
            mLineChart.setViewPortOffsets(-1f, 20f, 0f, 60f);
            mLineChart.setHighlightPerDragEnabled(true);

            // The marker gets the same list whose first date computePrices used as firstTimeStamp,
            // so it can turn an entry's x offset back into a date.
            HistoryChartMarketView mv = new HistoryChartMarketView(historyChartFragmentContext, R.layout.chart_marker_view, lStock);
            mLineChart.setMarker(mv);

            XAxis xAxis = mLineChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(true);
            xAxis.setGridColor(ContextCompat.getColor(historyChartFragmentContext, R.color.quote_grid_color));
            xAxis.setDrawAxisLine(true);
            xAxis.setTextSize(12f);
            xAxis.removeAllLimitLines();
            xAxis.setTextColor(ContextCompat.getColor(historyChartFragmentContext, R.color.quote_axis_color));
            xAxis.setAvoidFirstLastClipping(true);
            xAxis.setAxisLineColor(ContextCompat.getColor(historyChartFragmentContext, R.color.quote_chart_x_line_color));
            xAxis.setYOffset(-15f);
            // x values are millisecond offsets from the first timestamp; the points are days
            xAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    // Example: with the first point at epoch ms T, a value of 86,400,000 is
                    // formatted as the date one day after T.
                    return dateFormat.format(new Date((long) (value + firstTimeStamp)));
                }
            });

            YAxis leftAxis = mLineChart.getAxisLeft();
            leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
            leftAxis.setDrawGridLines(true);
            leftAxis.setGridColor(ContextCompat.getColor(historyChartFragmentContext, R.color.quote_grid_color));
            leftAxis.setDrawAxisLine(true);
            leftAxis.setTextSize(12f);
            leftAxis.removeAllLimitLines();
            leftAxis.setTextColor(ContextCompat.getColor(historyChartFragmentContext, R.color.quote_axis_color));
            leftAxis.removeAllLimitLines(); // reset all limit lines to avoid overlapping lines
            //leftAxis minimum is the lowest value on the graph
            //leftAxis max is the max value on the graph
            if (quote.getYesterdayClose() < priceList.get(0)) {
                leftAxis.setAxisMinimum((float) (quote.getYesterdayClose() * .998));
            } else {
                leftAxis.setAxisMinimum((float) (priceList.get(0) * .998));
            }

            if (quote.getYesterdayClose() > priceList.get(priceList.size() - 1)) {
                leftAxis.setAxisMaximum((float) (quote.getYesterdayClose() * 1.002));
            } else {
                leftAxis.setAxisMaximum((float) (priceList.get(priceList.size() - 1) * 1.002));
            }

            // Same formula as portrait: a lowest price of 50, a highest of 60 and a previous close
            // of 55 give an axis from 49.9 to 60.12.
            leftAxis.setAxisMinimum((float) Math.min(quote.getYesterdayClose(), priceList.get(0) * .998));
            leftAxis.setAxisMaximum((float) (Math.max(quote.getYesterdayClose(), priceList.get(priceList.size() - 1)) * 1.002));
            leftAxis.enableGridDashedLine(10f, 10f, 0f);
            // limit lines are drawn behind data (and not on top)
            leftAxis.setDrawLimitLinesBehindData(true);
            leftAxis.needsOffset();
            // Each left-axis label uses a new default-locale formatter fixed at two decimals, e.g.
            // 49.9 is shown as 49.90.
            leftAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    NumberFormat locDf = DecimalFormat.getInstance();
                    locDf.setMaximumFractionDigits(2);
                    locDf.setMinimumFractionDigits(2);
                    return locDf.format(value);
                }
            });

            mLineChart.getAxisRight().setEnabled(false);
            // set data
            mLineChart.setData(lineData);

            mLineChart.animateX(1000, Easing.EasingOption.EaseInOutQuart);
            legend.setForm(Legend.LegendForm.LINE);
            legend.setTextSize(9f);
            legend.setTextColor(ContextCompat.getColor(historyChartFragmentContext, R.color.quote_close_price_color));
            legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        }
    }

    /**
     * Turns the history into chart data and, as side effects, refills priceList, sets
     * firstTimeStamp and writes the range label. Returns null when the quote or list is null or
     * the list is empty, which the loader treats as nothing to draw. The list is read in its
     * stored order: index 0 gives the zero x offset and the first label date, and the last index
     * gives the end date.
     */
    LineData computePrices(List<StockChart> lStock, Quote quote) {
        // Cleared first so that a call without data leaves priceList empty.
        priceList.clear();
        if (quote != null && lStock != null && lStock.size() != 0) {
            ArrayList<String> xVals = new ArrayList<>();
            for (StockChart stock : lStock) {
                xVals.add(dateFormat.format(stock.getDate()));
            }

            if (quoteChartTime != null && xVals.size() != 0) {
                // The label is the quoteHistoryChartXVal format string filled with the first date,
                // the en dash resource and the last date.
                quoteChartTime.setText(getString(R.string.quoteHistoryChartXVal, xVals.get(0), historyChartFragmentContext.getString(R.string.quoteEnDash), xVals.get(xVals.size() - 1)));
            }
            firstTimeStamp = lStock.get(0).getDate().getTime();
            ArrayList<Entry> yVals = new ArrayList<>();
            for (int i = 0; i < lStock.size(); ++i) {
                float val = (float) lStock.get(i).getPrice();
                priceList.add((float) lStock.get(i).getPrice());
                yVals.add(new Entry(lStock.get(i).getDate().getTime() - firstTimeStamp, val));
            }

            // Sorting changes only priceList; the entries in yVals stay in date order.
            Collections.sort(priceList);
            Resources resources = getResources();
            ArrayList<Entry> yVals2 = new ArrayList<>();
            // thin the price line out to roughly 50 points
            int valThinner = 1;
            if (priceList.size() > 50) {
                // Integer division: 120 points give a step of 2 and 60 drawn points, 149 points
                // also give a step of 2 and 75 points, and 50 or fewer points keep every point.
                // Only the price line is thinned; the landscape close and average lines use every
                // point.
                valThinner = priceList.size() / 50;
            }

            for (int i = 0; i < yVals.size(); i += valThinner) {
                yVals2.add(yVals.get(i));
            }

            LineDataSet set1 = new LineDataSet(yVals2, historyChartFragmentContext.getString(R.string.quoteChartLine));
            set1.setLineWidth(1.25f);
            set1.setCircleRadius(1f);

            // A change of exactly zero counts as rising and gets the rise color.
            if (quote.getChange() >= 0) {
                set1.setColor(ContextCompat.getColor(historyChartFragmentContext, R.color.riseText));
                set1.setCircleColor(ContextCompat.getColor(historyChartFragmentContext, R.color.riseText));
                set1.setHighLightColor(ContextCompat.getColor(historyChartFragmentContext, R.color.riseText));
                set1.setCircleColorHole(ContextCompat.getColor(historyChartFragmentContext, R.color.riseText));
            } else {
                set1.setColor(ContextCompat.getColor(historyChartFragmentContext, R.color.failText));
                set1.setCircleColor(ContextCompat.getColor(historyChartFragmentContext, R.color.failText));
                set1.setHighLightColor(ContextCompat.getColor(historyChartFragmentContext, R.color.failText));
                set1.setCircleColorHole(ContextCompat.getColor(historyChartFragmentContext, R.color.failText));
            }

            set1.setDrawValues(false);
            set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1); // add the datasets

            // The extra lines are built only in landscape; portrait shows the price line alone.
            if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ArrayList<Entry> yClosePrice = new ArrayList<>();
                float closePrice = -2f;
                // Every point of this line is the previous close, so it runs flat across the dates
                // of the history.
                for (int i = 0; i < lStock.size(); ++i) {
                    closePrice = (float) quote.getYesterdayClose();
                    yClosePrice.add(new Entry(lStock.get(i).getDate().getTime() - firstTimeStamp, closePrice));
                }

                LineDataSet set2 = new LineDataSet(yClosePrice, historyChartFragmentContext.getString(R.string.quoteClosePrice));
                set2.setLineWidth(1.25f);
                set2.setCircleRadius(1f);
                set2.setColor(ContextCompat.getColor(historyChartFragmentContext, R.color.quote_close_price_color));
                set2.setCircleColor(ContextCompat.getColor(historyChartFragmentContext, R.color.quote_close_price_color));
                set2.setHighLightColor(ContextCompat.getColor(historyChartFragmentContext, R.color.quote_close_price_color));
                set2.setDrawValues(false);
                set2.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                if (set2.getEntryCount() > 0) {
                    dataSets.add(set2);
                }

                List<Float> m20avg;
                List<Float> m200avg;

                // Each list holds one value per history point, indexed like lStock, or is null
                // when there are fewer points than the window.
                m20avg = getMovingAverage(lStock, 20);
                m200avg = getMovingAverage(lStock, 200);


                ArrayList<Entry> yClosePrice3 = new ArrayList<>();
                float movingAverage3 = 0f;
                // Starts at index 20, the first index holding a real average; with 20 or fewer
                // points the loop body never runs, so a null list is never read and the empty set
                // is left out below.
                for (int i = 20; i < lStock.size(); ++i) {
                    if (m20avg != null) movingAverage3 = m20avg.get(i);
                    yClosePrice3.add(new Entry(lStock.get(i).getDate().getTime() - firstTimeStamp, movingAverage3));
                }

                LineDataSet set3 = new LineDataSet(yClosePrice3, historyChartFragmentContext.getString(R.string.quoteCHart20DayMovingAverage));
                set3.setLineWidth(1.25f);
                set3.setCircleRadius(1f);
                set3.setColor(ContextCompat.getColor(historyChartFragmentContext, R.color.quote_moving_average_color_20));
                set3.setCircleColor(ContextCompat.getColor(historyChartFragmentContext, R.color.quote_moving_average_color_20));
                set3.setHighLightColor(ContextCompat.getColor(historyChartFragmentContext, R.color.quote_moving_average_color_20));
                set3.setDrawValues(false);
                set3.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                if (set3.getEntryCount() > 0) {
                    dataSets.add(set3);
                }

                ArrayList<Entry> yClosePrice4 = new ArrayList<>();
                float movingAverage4 = 0f;
                // Same pattern with a 200-point window: only histories with more than 200 points
                // get this line.
                for (int i = 200; i < lStock.size(); ++i) {
                    if (m200avg != null) movingAverage4 = m200avg.get(i);
                    yClosePrice4.add(new Entry(lStock.get(i).getDate().getTime() - firstTimeStamp, movingAverage4));
                }

                LineDataSet set4 = new LineDataSet(yClosePrice4, historyChartFragmentContext.getString(R.string.quoteCHart200DayMovingAverage));
                set4.setLineWidth(1.25f);
                set4.setCircleRadius(1f);
                set4.setColor(ContextCompat.getColor(historyChartFragmentContext, R.color.quote_moving_average_color_200));
                set4.setCircleColor(ContextCompat.getColor(historyChartFragmentContext, R.color.quote_moving_average_color_200));
                set4.setHighLightColor(ContextCompat.getColor(historyChartFragmentContext, R.color.quote_moving_average_color_200));
                set4.setDrawValues(false);
                set4.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                if (set4.getEntryCount() > 0) {
                    dataSets.add(set4);
                }
            }

            return new LineData(dataSets);
        }
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current list and quote, even when null; onCreateView checks both for null
        // before using them.
        outState.putParcelable(QUOTE_CHART, new ChartData(lStock, quote));
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns a list as long as lStock where each index i from days on holds the mean of the days
     * prices ending at i (indices i-days+1 through i) and earlier indices hold 0; returns null
     * when the list is shorter than days. Example with days 3 and prices 1,2,3,4,5: the result is
     * 0,0,0,3,4, since index 3 averages 2,3,4 and index 4 averages 3,4,5.
     */
    private List<Float> getMovingAverage(List<StockChart> lStock, int days) {
        float total = 0;
        List<Float> lAvg = new LinkedList<>();

        if (lStock.size() < days) {
            return null;
        }
        // the first "days" entries have no full window and are padded with zeros
        for (int i = days; i != 0; --i) {
            lAvg.add(0.0f);
        }

        for (int i = days; (i != lStock.size()); ++i) {
            total = 0;
            int j = i;
            // Walks back days steps from i, summing lStock[i] down to lStock[i - days + 1].
            for (int k = days; k != 0; --k) {
                total += lStock.get(j).getPrice();
                --j;
            }
            lAvg.add(total / days);
        }
        return lAvg;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not a FragmentActivity.
        historyChartFragmentContext = (FragmentActivity) context;
    }
}
