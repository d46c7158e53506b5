/*
 * Shows one market ticker as a header (display name, last price, change) above a small intraday
 * line chart, and subclasses choose the ticker and display name. It keeps a quote watch and an
 * intraday chart list for its ticker in the application object. onCreateView either rebuilds the
 * screen from saved state or asks QuoteChartService for a chart. Between onResume and onPause,
 * QuoteService and QuoteChartService broadcasts update the header through setQuote and the chart
 * through addDataSet. priceList holds every charted price in sorted order; it sets the Y-axis
 * bounds and the index from which new points are appended.
 */
package com.briretix.mobile.summary;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.briretix.api.Quote;
import com.briretix.api.StockChart;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.service.QuoteChartService;
import com.briretix.mobile.service.QuoteService;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class MarketInfoFragment extends Fragment {
    /**
     * Keys for the saved chart list and quote; onCreateView restores from saved state only when
     * both keys are present.
     */
    private static final String BUNDLE_LIST_OF_QUOTE_PRICE = "BUNDLE_LIST_OF_QUOTE_PRICE";
    private static final String BUNDLE_QUOTE = "BUNDLE_QUOTE";
    private LineChart mLineChart;
    /**
     * Locale-dependent number formatter, fixed to two fraction digits in onCreate.
     */
    private final NumberFormat df2 = DecimalFormat.getInstance();
    private TextView marketSymbol;
    private TextView marketLastPrice;
    private TextView marketChange;
    /**
     * Last quote shown. setQuote compares the next quote against it to pick the flash color, and
     * it is written to the saved state.
     */
    private Quote preQuote;
    /**
     * This ticker's intraday points, taken from the application's chart map when a chart broadcast
     * arrives; addDataSet charts only the items past priceList's size.
     */
    private List<StockChart> lStock;
    private boolean firstDisplay = true;
    /**
     * Host activity, set in onAttach; most methods return early while it is null.
     */
    private FragmentActivity marketFragmentContext;
    /**
     * Prices already charted, kept sorted so the first is the lowest and the last the highest; its
     * size also counts how many lStock items have been consumed.
     */
    private List<Float> priceList = new ArrayList<>();

    /**
     * Ticker used for the quote watch, as the chart-map key and for the watched-quote lookups.
     */
    public abstract String getTicker();

    /**
     * String resource shown as the header name.
     */
    public abstract int getResourceId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forces exactly two decimals, so 3.1 formats as "3.10" and 2.456 as "2.46".
        df2.setMaximumFractionDigits(2);
        df2.setMinimumFractionDigits(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.market_information, container, false);
        Activity activity = getActivity();
        // onAttach runs before this, so a null context means the fragment is not attached; the
        // bare layout is then returned with no views bound.
        if (activity == null || marketFragmentContext == null) {
            return view;
        }

        final OrbisApp application = (OrbisApp) activity.getApplication();
        if (application == null) {
            return view;
        }

        mLineChart = (LineChart) view.findViewById(R.id.summaryChart);
        marketSymbol = (TextView) view.findViewById(R.id.marketSymbol);
        marketLastPrice = (TextView) view.findViewById(R.id.marketLastPrice);
        marketChange = (TextView) view.findViewById(R.id.marketChange);

        // Registers the watch and resets this ticker's map entry to an empty list, dropping any
        // earlier points before a new chart arrives.
        application.addQuoteWatch(getTicker());
        Map<String, List<StockChart>> intraDayChart = application.getIntradayCharts();
        if (intraDayChart != null) {
            intraDayChart.put(getTicker(), new ArrayList<StockChart>());
        }
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(BUNDLE_LIST_OF_QUOTE_PRICE) &&
                    savedInstanceState.containsKey(BUNDLE_QUOTE)) {
                // getData appends to priceList, so it is emptied before the restored list is
                // charted.
                if (priceList != null) {
                    priceList.clear();
                }
                lStock = savedInstanceState.getParcelableArrayList(BUNDLE_LIST_OF_QUOTE_PRICE);
                preQuote = (Quote) savedInstanceState.getSerializable(BUNDLE_QUOTE);
                ChartParcel chartParcel = new ChartParcel((ArrayList<StockChart>) lStock);
                lStock = chartParcel.getList();
                // preQuote already holds this quote, so setQuote finds no price change and shows
                // no flash.
                setQuote(preQuote);
                LineData data = getData(lStock, preQuote);
                setupChart(mLineChart, data, priceList, preQuote);
                firstDisplay = false;

                return view;
            }
        }

        // With no saved chart, a chart update is requested; the chart is drawn later, when the
        // CHART_UPDATED broadcast reaches the receiver.
        Intent mIntent = new Intent(activity, QuoteChartService.class);
        mIntent.setAction(QuoteChartService.UPDATE_CHART);
        activity.startService(mIntent);
        return view;
    }

    /**
     * set the quote model and display on the UI
     *
     * @param quote model contain all quote information
     */
    private void setQuote(Quote quote) {
        // Does nothing when detached, without a quote, or before onAttach.
        if (getActivity() == null) {
            return;
        }

        if (quote == null || marketFragmentContext == null) {
            return;
        }

        marketSymbol.setText(getString(getResourceId()));

        // The sign of the change picks the arrow. For a negative change, substring(1) drops the
        // first character of the formatted text, so -1.5 shows as "1.50" with the down arrow
        // carrying the sign. The percent is cut the same way.
        if (quote.getChange() >= 0.0d) {
            marketLastPrice.setText(df2.format(quote.getLastPrice()));
            marketChange.setText(getString(R.string.summaryMarketChange, df2.format(quote.getChange()), df2.format(quote.getChangePercent()), getString(R.string.summaryChangeUpArrow)));
        } else {
            marketLastPrice.setText(df2.format(quote.getLastPrice()));
            marketChange.setText(getString(R.string.summaryMarketChange, df2.format(quote.getChange()).substring(1), df2.format(quote.getChangePercent()).substring(1), getString(R.string.summaryChangeDownArrow)));
        }

        // Flashes only when the last price moved: the rise color when it went up, the fail color
        // when it went down. There is no flash for the first quote, because preQuote is null then.
        if (preQuote != null && preQuote.getLastPrice() != quote.getLastPrice()) {
            if (quote.getLastPrice() > preQuote.getLastPrice()) {
                startColorAnimation(marketChange, ContextCompat.getColor(marketFragmentContext, R.color.market_text_rise));
            } else {
                startColorAnimation(marketChange, ContextCompat.getColor(marketFragmentContext, R.color.market_text_fail));
            }
        }

        // Stored after the comparison, so the next call compares against this quote.
        preQuote = quote;
    }

    /**
     * setup the chart view
     */
    private void setupChart(LineChart lineChart, LineData data, List<Float> priceList, Quote quote) {
        // The bounds below read the first and last element, so at least one price is required, and
        // getData must already have sorted the list.
        if (priceList.size() <= 0 || lineChart == null || quote == null) {
            return;
        }

        // don't display description
        Description description = new Description();
        description.setText("");
        lineChart.setDescription(description);
        lineChart.setNoDataText(marketFragmentContext.getString(R.string.quoteLoadingChart));
        lineChart.setDrawGridBackground(false);

        // disable touch and zoom in/out
        lineChart.setTouchEnabled(false);
        lineChart.setDragEnabled(false);
        lineChart.setScaleEnabled(false);
        lineChart.setPinchZoom(false);

        lineChart.setViewPortOffsets(0.0f, 20.0f, 0.0f, 20.0f);

        // After sorting, the last element is the highest price, so the view centres on it.
        lineChart.centerViewToY(priceList.get(priceList.size() - 1), YAxis.AxisDependency.LEFT);

        // Y axis dependency on Left
        YAxis leftAxis = lineChart.getAxisLeft();

        // Bounds are the lowest price × 0.9995 and the highest × 1.0005, widened by the factor
        // again on the side where yesterday's close lies outside the price range. For prices 100
        // to 102 with a close of 99, the minimum is about 99.90, the maximum 102.051, and
        // axisMaxValue becomes 99.95.
        double axisMaxValue = quote.getYesterdayClose();
        if (quote.getYesterdayClose() < priceList.get(0)) {
            axisMaxValue = priceList.get(0) * 0.9995;
            leftAxis.setAxisMinimum((float) (axisMaxValue * 0.9995));
        } else {
            leftAxis.setAxisMinimum((float) (priceList.get(0) * 0.9995));
        }

        if (quote.getYesterdayClose() > priceList.get(priceList.size() - 1)) {
            axisMaxValue = priceList.get(priceList.size() - 1) * 1.0005;
            leftAxis.setAxisMaximum((float) (axisMaxValue * 1.0005));
        } else {
            leftAxis.setAxisMaximum((float) (priceList.get(priceList.size() - 1) * 1.0005));
        }


        // Clears close lines from earlier calls, so a redraw leaves only one.
        leftAxis.removeAllLimitLines();

        // limit line for yesterday close price
        LimitLine limitLine = new LimitLine((float) axisMaxValue, marketFragmentContext.getString(R.string.summary_close_line_text) + " " + df2.format(quote.getYesterdayClose()));
        limitLine.setLineColor(ContextCompat.getColor(marketFragmentContext, R.color.summary_line_color));
        limitLine.setLineWidth(1.25f);
        limitLine.setTextColor(ContextCompat.getColor(marketFragmentContext, R.color.summary_line_color));
        limitLine.setTextSize(12f);
        limitLine.enableDashedLine(10f, 10f, 0f);

        leftAxis.addLimitLine(limitLine);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setDrawLimitLinesBehindData(true);
        leftAxis.needsOffset();

        // set data
        lineChart.setData(data);

        // get the legend (only possible after setting data)
        Legend l = lineChart.getLegend();
        l.setEnabled(false);

        lineChart.getAxisLeft().setEnabled(false);
        lineChart.getAxisRight().setEnabled(false);
        lineChart.getXAxis().setEnabled(false);
        lineChart.getAxisRight().setEnabled(false);

        // Animates only on the first draw of this instance; later redraws appear at once.
        if (firstDisplay) {
            lineChart.animateX(1000);
            firstDisplay = false;
        }
    }

    /**
     * get the list of stock price charts then process for line chart display
     *
     * @param lChart model containing chart information
     * @return lineData object for the chart
     */
    private LineData getData(List<StockChart> lChart, Quote quote) {
        // Returns null without a chart list or quote.
        if (lChart == null || quote == null) {
            return null;
        }

        ArrayList<Entry> values = new ArrayList<>();
        // Each price is appended to priceList and is not cleared here, so callers clear it first;
        // an entry's x is its index in the list.
        for (int i = 0; i < lChart.size(); i++) {
            float price = (float) lChart.get(i).getPrice();
            priceList.add((float) lChart.get(i).getPrice());
            values.add(new Entry(i, price));
        }

        ArrayList<Entry> processVal = new ArrayList<>();
        // Thins the points to about 50 or more: 390 prices give a step of 7 and keep indices 0, 7,
        // … 385 (56 entries). Lists of 50 or fewer keep every point.
        int step = 1;
        if (priceList.size() > 50) {
            step = priceList.size() / 50;
        }
        for (int i = 0; i < values.size(); i += step) {
            processVal.add(values.get(i));
        }

        // sort prices so the first and last are the lowest and highest
        Collections.sort(priceList);
        // lineDataset
        LineDataSet lineData = new LineDataSet(processVal, "DataSet 1");
        lineData.setLineWidth(1.25f);
        lineData.setCircleRadius(1.0f);

        // The line color follows the sign of the day's change, like the header arrow.
        if (quote.getChange() >= 0.0d) {
            lineData.setColor(ContextCompat.getColor(marketFragmentContext, R.color.riseText));
            lineData.setCircleColor(ContextCompat.getColor(marketFragmentContext, R.color.riseText));
            lineData.setHighLightColor(ContextCompat.getColor(marketFragmentContext, R.color.riseText));
            lineData.setCircleColorHole(ContextCompat.getColor(marketFragmentContext, R.color.riseText));
        } else {
            lineData.setColor(ContextCompat.getColor(marketFragmentContext, R.color.failText));
            lineData.setCircleColor(ContextCompat.getColor(marketFragmentContext, R.color.failText));
            lineData.setHighLightColor(ContextCompat.getColor(marketFragmentContext, R.color.failText));
            lineData.setCircleColorHole(ContextCompat.getColor(marketFragmentContext, R.color.failText));
        }
        lineData.setDrawValues(false);
        lineData.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(lineData);

        // create a data object with the dataset
        return new LineData(dataSets);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The quote is always stored, even when null; the list is stored only when present.
        // Without a list, the next onCreateView finds one key and requests a new chart.
        outState.putSerializable(BUNDLE_QUOTE, preQuote);
        if (lStock != null) {
            outState.putParcelableArrayList(BUNDLE_LIST_OF_QUOTE_PRICE, (ArrayList<StockChart>) lStock);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * when user come back to the activity
     */
    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity == null || marketFragmentContext == null) {
            return;
        }

        OrbisApp application = (OrbisApp) activity.getApplication();
        if (application == null) {
            return;
        }
        // Repeats the watch made in onCreateView and registers the receiver; onPause releases both.
        application.addQuoteWatch(getTicker());
        // One receiver serves both actions; onReceive tells them apart by intent action.
        marketFragmentContext.registerReceiver(broadcastReceiver, new IntentFilter(QuoteService.QUOTE_UPDATED));
        marketFragmentContext.registerReceiver(broadcastReceiver, new IntentFilter(QuoteChartService.CHART_UPDATED));
    }

    /**
     * when user leaves the screen; onResume registers again
     */
    @Override
    public void onPause() {
        super.onPause();
        Activity activity = getActivity();
        if (activity == null || marketFragmentContext == null) {
            return;
        }
        try {
            // One unregister removes both filters. IllegalArgumentException means the receiver was
            // not registered, for example when onResume returned early.
            marketFragmentContext.unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException ex) {
            Log.i(getClass().getSimpleName(), "quoteReceiver not register");
        }
        OrbisApp application = (OrbisApp) activity.getApplication();
        if (application != null) {
            application.removeQuoteWatch(getTicker());
        }
    }


    /**
     * Handles broadcasts only between onResume and onPause.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Activity activity = getActivity();
            if (activity == null || intent == null) {
                return;
            }

            OrbisApp application = (OrbisApp) activity.getApplication();
            if (application == null) {
                return;
            }

            String action = intent.getAction();

            if (action != null && !action.isEmpty()) {
                if (QuoteService.QUOTE_UPDATED.equals(intent.getAction())) {
                    // Shows the application's current quote for this ticker.
                    setQuote(application.getWatchedQuote(getTicker()));
                }

                if (QuoteChartService.CHART_UPDATED.equals(intent.getAction())) {
                    Map<String, List<StockChart>> intradayCharts = application.getIntradayCharts();
                    if (intradayCharts == null || getTicker() == null) {
                        return;
                    }

                    // Takes the map's list as lStock. If the entry is missing, the last lStock is
                    // put back so the map and the fragment share one list again; the chart is then
                    // extended with the current quote.
                    if (intradayCharts.containsKey(getTicker())) {
                        lStock = intradayCharts.get(getTicker());
                    } else {
                        // if list was cleared
                        if (lStock != null) {
                            intradayCharts.put(getTicker(), lStock);
                        }
                    }
                    addDataSet(application.getWatchedQuote(getTicker()));
                }
            }
        }
    };

    /**
     * when user leave the activity
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            OrbisApp application = (OrbisApp) activity.getApplication();

            if (application == null) {
                return;
            }
            // Drops the watch and this ticker's chart entry. Any failure, such as a null map, is
            // logged instead of thrown.
            application.removeQuoteWatch(getTicker());
            application.getIntradayCharts().remove(getTicker());
        } catch (Throwable ex) {
            Log.i(getClass().getSimpleName(), "quoteReceiver not register");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a FragmentActivity; any other context throws
        // ClassCastException.
        marketFragmentContext = (FragmentActivity) context;
    }

    private void startColorAnimation(TextView view, int targetColor) {
        // Animates from the current color to the target over 700 ms, then reverses once. The text
        // flashes and returns to its original color after 1400 ms; ArgbEvaluator blends each color
        // channel instead of the raw int.
        ValueAnimator colorAnimation = ObjectAnimator.ofInt(view, "textColor", view.getCurrentTextColor(), targetColor);
        colorAnimation.setDuration(700);
        colorAnimation.setEvaluator(new ArgbEvaluator());
        colorAnimation.setRepeatCount(1);
        colorAnimation.setRepeatMode(ValueAnimator.REVERSE);
        colorAnimation.start();
    }

    /**
     * add a stock price into data set to draw line
     */
    private void addDataSet(Quote quote) {
        if (quote == null) {
            return;
        }

        // When the chart already has data, new points are appended; otherwise the chart is rebuilt
        // from the map.
        LineData data = mLineChart.getData();
        if (data != null) {
            ILineDataSet set = data.getDataSetByIndex(0);

            // Creates the data set at index 0 when it is missing, so addEntry has a target.
            if (set == null) {
                set = createSet();
                data.addDataSet(set);
            }

            if (lStock == null || lStock.size() == 0) {
                return;
            }

            // The step comes from the number of prices charted before this update, using the same
            // rule as getData.
            int step = 1;
            if (priceList.size() > 50) {
                step = priceList.size() / 50;
            }

            float val;
            // Items at or past first are new. With 100 prices stored, 105 items in lStock and a
            // step of 2, all five go into priceList, but entries are added only for i = 100, 102
            // and 104, each with x = i.
            int first = priceList.size();
            for (int i = first; i < lStock.size(); i++) {
                val = (float) lStock.get(i).getPrice();
                priceList.add(val);
                // Re-sorting after each insert keeps the first and last elements as the lowest and
                // highest for the bounds below.
                Collections.sort(priceList);
                if ((i - first) % step == 0) {
                    data.addEntry(new Entry(i, val), 0);
                }
            }

            YAxis leftAxis = mLineChart.getAxisLeft();

            // Applies the same bounds rule as setupChart; the close line stays where setupChart
            // placed it.
            if (quote.getYesterdayClose() < priceList.get(0)) {
                leftAxis.setAxisMinimum((float) (priceList.get(0) * 0.9995 * 0.9995));
            } else {
                leftAxis.setAxisMinimum((float) (priceList.get(0) * 0.9995));
            }

            if (quote.getYesterdayClose() > priceList.get(priceList.size() - 1)) {
                leftAxis.setAxisMaximum((float) (priceList.get(priceList.size() - 1) * 1.0005 * 1.0005));
            } else {
                leftAxis.setAxisMaximum((float) (priceList.get(priceList.size() - 1) * 1.0005));
            }
            leftAxis.enableGridDashedLine(10f, 10f, 0f);
            leftAxis.setDrawLimitLinesBehindData(true);
            leftAxis.needsOffset();

            // set off right axis
            mLineChart.getAxisRight().setEnabled(false);

            // let the chart know it's data has changed
            mLineChart.notifyDataSetChanged();
            // notifyDataSetChanged recalculates from the new entries, and invalidate redraws.
            mLineChart.invalidate();
            // center Y viewport
            mLineChart.centerViewToY(priceList.get(priceList.size() - 1), YAxis.AxisDependency.LEFT);
        } else {
            // reset list
            priceList.clear();

            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            OrbisApp application = (OrbisApp) activity.getApplication();
            if (application == null) {
                return;
            }

            Map<String, List<StockChart>> intradayCharts = application.getIntradayCharts();
            if (intradayCharts == null) {
                return;
            }

            if (intradayCharts.containsKey(getTicker())) {
                LineData chartData = getData(intradayCharts.get(getTicker()), quote);
                setupChart(mLineChart, chartData, priceList, quote);
            }
        }
    }

    /**
     * creates an empty line data set for the chart
     *
     * @return Line data set
     */
    private LineDataSet createSet() {
        // Empty set in the chart color, added by addDataSet when the chart data has no set at
        // index 0.
        LineDataSet set = new LineDataSet(null, marketFragmentContext.getString(R.string.quoteChartLine));
        set.setLineWidth(1.25f);
        set.setCircleRadius(1.0f);
        set.setColor(ContextCompat.getColor(marketFragmentContext, R.color.quote_chart_color));
        set.setCircleColor(ContextCompat.getColor(marketFragmentContext, R.color.quote_chart_color));
        set.setHighLightColor(ContextCompat.getColor(marketFragmentContext, R.color.quote_chart_color));
        set.setDrawValues(false);

        return set;
    }
}
