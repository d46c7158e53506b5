/*
 * Shows a quote summary dialog for one symbol taken from the fragment arguments, with price fields
 * and an intraday line chart that refresh from broadcasts. onCreateView reads the symbol, adds it
 * to the app's quote watch, resets its intraday chart list to empty and starts QuoteChartService
 * with UPDATE_CHART. The receiver registered in onStart routes QUOTE_UPDATED to updateUI, and
 * CHART_UPDATED to getData followed by setupChartPortrait, which share the priceList field. The
 * detail button swaps a QuoteFragment into the main content area and dismisses the dialog, while
 * the close icon only dismisses.
 */
package com.briretix.mobile.summary;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.briretix.api.Quote;
import com.briretix.api.QuoteType;
import com.briretix.api.StockChart;
import com.briretix.api.User;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.platform.ActivityMainPlatform;
import com.briretix.mobile.quote.QuoteFragment;
import com.briretix.mobile.service.QuoteChartService;
import com.briretix.mobile.service.QuoteService;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Needs an argument bundle holding the symbol under MARKET_NEWS_QUOTE_SYMBOL; without arguments
 * the bare layout is shown and nothing is watched, charted or clickable.
 */
public class MarketNewsQuoteDialogFragment extends DialogFragment {

    /**
     * The key is built from Class.toString(), so its value starts with "class
     * com.briretix.mobile.summary.MarketNewsQuoteDialogFragment"; callers must pass the symbol under
     * this constant rather than a retyped string.
     */
    public static final String MARKET_NEWS_QUOTE_SYMBOL = MarketNewsQuoteDialogFragment.class + ".MARKET_NEWS_QUOTE_SYMBOL";
    /**
     * Set only in onCreateView from the arguments; it is null when the key is absent, and every
     * later lookup uses it as is.
     */
    private String symbol;

    /**
     * Looked up in onCreateView and drawn on only when a CHART_UPDATED broadcast arrives.
     */
    private LineChart mLineChart;

    /**
     * Replaced with the list stored under the symbol in the app's intraday chart map on each
     * CHART_UPDATED broadcast.
     */
    private List<StockChart> lStock;

    /**
     * df2 prints exactly two decimals and df0 none, both in the default locale; their digit limits
     * are set in onCreateView, which runs before onStart registers the receiver that formats with
     * them.
     */
    private final NumberFormat df2 = DecimalFormat.getInstance();
    private final NumberFormat df0 = DecimalFormat.getInstance();

    /**
     * getData refills this with every price of the current chart and sorts it ascending, so
     * setupChartPortrait reads the lowest price at index 0 and the highest at the end.
     */
    private List<Float> priceList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.summary_news_quote_dialog, container, false);

        Activity activity = getActivity();
        // Each early return below hands back the bare inflated layout, with no symbol, watch,
        // chart service or click handlers set up.
        if (activity == null) {
            return view;
        }

        final OrbisApp app = (OrbisApp) activity.getApplication();
        if (null == app) {
            return view;
        }

        Bundle bundle = this.getArguments();
        if (bundle == null) {
            return view;
        }

        this.symbol = bundle.getString(MARKET_NEWS_QUOTE_SYMBOL);

        // The title bar must be turned off before the dialog gets its content, which
        // DialogFragment sets after onCreateView; when the fragment is embedded there is no dialog
        // and this step is skipped.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.requestFeature(Window.FEATURE_NO_TITLE);
            }
        }

        //股價小數點
        this.df2.setMaximumFractionDigits(2);
        this.df2.setMinimumFractionDigits(2);
        this.df0.setMaximumFractionDigits(0);
        this.df0.setMinimumFractionDigits(0);

        //股價折線
        mLineChart = (LineChart) view.findViewById(R.id.summary_news_quote_chart);

        // The empty list replaces any intraday data already stored for the symbol, so a
        // CHART_UPDATED before new points arrive yields the no-data text, and the key exists for
        // the receiver's containsKey check.
        app.addQuoteWatch(symbol);
        Map<String, List<StockChart>> intradayCharts = app.getIntradayCharts();
        if (null != intradayCharts) {
            intradayCharts.put(symbol, new ArrayList<StockChart>());
        }

        // The chart service is asked for an update once per view creation; later redraws depend
        // only on CHART_UPDATED broadcasts.
        Intent chartIntent = new Intent(activity, QuoteChartService.class);
        chartIntent.setAction(QuoteChartService.UPDATE_CHART);
        activity.startService(chartIntent);

        //更多報價詳細資訊
        Button detail = (Button) view.findViewById(R.id.summary_news_quote_detail_text_view);
        if (detail != null) {
            detail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = getActivity();
                    if (null == activity) {
                        return;
                    }

                    Bundle bundle = new Bundle();
                    bundle.putSerializable(ActivityMainPlatform.SEARCH_SYMBOL, symbol);

                    Fragment curFragment = new QuoteFragment();

                    FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                    // Pending transactions are flushed first so the lookup sees the fragment
                    // actually in main_content; if a QuoteFragment is already there the click does
                    // nothing and the dialog stays open.
                    fragmentManager.executePendingTransactions();
                    if (fragmentManager.findFragmentById(R.id.main_content) instanceof QuoteFragment) {
                        return;
                    }
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    curFragment.setArguments(bundle);

                    //replace the contents to the current fragment
                    fragmentTransaction.replace(R.id.main_content, curFragment).addToBackStack(null).commit();

                    //唯一 checked for Research
                    NavigationView nv = (NavigationView) activity.findViewById(R.id.platform_nav_view);
                    nv.setCheckedItem(R.id.platform_nav_research_tag);

                    dismiss();
                }
            });
        }

        ImageView close = (ImageView) view.findViewById(R.id.summary_news_quote_close);
        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        return view;
    }

    /**
     * Copies the watched quote into the text views on each QUOTE_UPDATED, and does nothing while
     * the view, quote or activity is missing. Every view is looked up anew on each call, and any
     * absent one is left alone.
     */
    private void updateUI(View view, Quote quote) {
        Activity activity = getActivity();
        if (null == view || null == quote || null == activity) {
            return;
        }

        OrbisApp app = ((OrbisApp) activity.getApplication());
        if (null == app) {
            return;
        }

        // Maps a MIC to a display name; being a raw Map, its values reach getString as plain
        // objects.
        Map iMic = app.getiMic();

        //報價股名
        TextView symbolText = (TextView) view.findViewById(R.id.summary_news_quote_dialog_symbol);
        TextView companyNameText = (TextView) view.findViewById(R.id.summary_news_quote_dialog_company_name);
        //即時報價
        TextView lastPriceText = (TextView) view.findViewById(R.id.summary_news_quote_dialog_last_price);
        //漲跌幅
        TextView changeText = (TextView) view.findViewById(R.id.summary_news_quote_dialog_change);
        //買價
        TextView bidText = (TextView) view.findViewById(R.id.summary_news_quote_dialog_bid_price);
        //賣價
        TextView askText = (TextView) view.findViewById(R.id.summary_news_quote_dialog_ask_price);
        //開盤
        TextView openText = (TextView) view.findViewById(R.id.summary_news_quote_dialog_open_price);
        //收盤
        TextView closeText = (TextView) view.findViewById(R.id.summary_news_quote_dialog_close_price);
        //即時量
        TextView volumeText = (TextView) view.findViewById(R.id.summary_news_quote_dialog_volume);
        //30日均量
        TextView averageVolumeText = (TextView) view.findViewById(R.id.summary_news_quote_dialog_30day_volume);
        //最高價
        TextView dayHighText = (TextView) view.findViewById(R.id.summary_news_quote_dialog_day_high);
        //最低價
        TextView dayLowText = (TextView) view.findViewById(R.id.summary_news_quote_dialog_day_low);

        if (null != symbolText) {
            symbolText.setText(quote.getSymbol());
            // A null MIC shows the bare symbol. A MIC known to iMic shows its mapped name with
            // the symbol. Any other MIC shows the bare symbol.
            if (null == quote.getMic()) {
                symbolText.setText(quote.getSymbol());
            } else if (null != iMic && iMic.containsKey(quote.getMic())) {
                symbolText.setText(getString(R.string.tradeEquityCompanyName, iMic.get(quote.getMic()), quote.getSymbol()));
            } else {
                symbolText.setText(quote.getSymbol());
            }
        }

        if (null != companyNameText) {
            companyNameText.setText(quote.getCompanyName());
        }

        if (null != lastPriceText) {
            lastPriceText.setText(this.df2.format(quote.getLastPrice()));
        }

        if (null != changeText) {
            changeText.setText(getString(R.string.tradeEquityChange, this.df2.format(quote.getChange()),
                    this.df2.format(quote.getChangePercent())));
        }

        // Bid and ask first get the quote's prices, then are overwritten with dashes for a user on
        // delayed quotes. Open and previous close are filled only when both the bid and ask views
        // exist.
        if (null != bidText && null != askText) {
            bidText.setText(this.df2.format(quote.getBid()));
            askText.setText(this.df2.format(quote.getAsk()));

            User user = app.getCurrentUser();
            if (null != user && user.getQuoteType() == QuoteType.DELAYED) {
                bidText.setText("---");
                askText.setText("---");
            }

            openText.setText(this.df2.format(quote.getOpeningPrice()));
            closeText.setText(this.df2.format(quote.getYesterdayClose()));
        }

        if (null != volumeText) {
            // Volumes above 99999 print in millions and above 999 in thousands, each with two
            // decimals: 250000 gives 0.25, 100000 gives 0.10, 5000 gives 5.00, and 999 prints as
            // the whole number 999.
            if (quote.getVolume() > 99999) {
                volumeText.setText(getString(R.string.tradeQuoteVolumeM, this.df2.format(quote.getVolume() / 1000000.0)));
            } else if (quote.getVolume() > 999) {
                volumeText.setText(getString(R.string.tradeQuoteVolumeK, this.df2.format(quote.getVolume() / 1000.0)));
            } else {
                volumeText.setText(this.df0.format(quote.getVolume()));
            }
        }

        if (null != averageVolumeText) {
            // Same thresholds and scaling as the current volume above, applied to the 30-day
            // average.
            if (quote.getAverageVolume30() > 99999) {
                averageVolumeText.setText(getString(R.string.tradeQuoteVolumeM,
                        this.df2.format(quote.getAverageVolume30() / 1000000.0)));
            } else if (quote.getAverageVolume30() > 999) {
                averageVolumeText.setText(getString(R.string.tradeQuoteVolumeK, this.df2.format(quote.getAverageVolume30() / 1000.0)));
            } else {
                averageVolumeText.setText(this.df0.format(quote.getAverageVolume30()));
            }
        }

        if (null != dayHighText) {
            dayHighText.setText(this.df2.format(quote.getDayHigh()));
        }

        if (null != dayLowText) {
            dayLowText.setText(this.df2.format(quote.getDayLow()));
        }
    }

    /**
     * Styles the chart as a bare line with no touch, axes or legend, then loads chartData. It
     * needs priceList already sorted ascending by getData, since its first and last items serve as
     * the lowest and highest price; an empty list only sets the no-data text and loads no data.
     */
    private void setupChartPortrait(LineChart chart, LineData chartData, List<Float> priceList, Quote quote) {

        Activity activity = getActivity();
        if (null == chart || null == quote || null == activity) {
            return;
        }

        if (priceList.size() <= 0) {
            mLineChart.setNoDataText(getString(R.string.quoteNoQuoteInformation));
            return;
        }

        Description desc = new Description();
        desc.setText("");

        chart.setDescription(desc);

        chart.setDrawGridBackground(false);

        // disable touch gestures
        chart.setTouchEnabled(false);

        // disable scaling and dragging
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);

        chart.setPinchZoom(false);

        // Padding of 20 above and below keeps the line off the top and bottom edges, with none at
        // the sides.
        chart.setViewPortOffsets(0, 20, 0, 20);

        // With priceList sorted, the last item is the highest price of the day, not the latest
        // one.
        chart.centerViewToY(priceList.get(priceList.size() - 1), YAxis.AxisDependency.LEFT);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.removeAllLimitLines();

        // The axis range stretches to include yesterday's close: prices 10.2 to 10.8 with a close
        // of 10.5 give 10.2 to 10.8, while a close of 11 raises the maximum to 11.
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

        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setDrawLimitLinesBehindData(true);

        // The animation runs after the data is set, so on every chart update the line is replayed
        // left to right over one second.
        chart.setData(chartData);

        Legend l = chart.getLegend();
        l.setEnabled(false);
        l.setForm(Legend.LegendForm.LINE);

        chart.getAxisLeft().setEnabled(false);
        chart.getAxisRight().setEnabled(false);
        chart.getXAxis().setEnabled(false);

        chart.animateX(1000, Easing.EasingOption.EaseInOutQuart);

    }

    /**
     * Turns the intraday points into one line data set and refills priceList as a side effect; it
     * returns null only when the activity is gone. Each point keeps its index in lStock as its x
     * value, so thinning keeps the original x spread.
     */
    private LineData getData(List<StockChart> lStock, Quote quote) {
        Activity activity = getActivity();
        if (null == activity) {
            return null;
        }

        ArrayList<Entry> xVals = new ArrayList<>();

        // prices of the current chart only, sorted below for the axis range
        priceList.clear();

        for (int i = 0; i < lStock.size(); i++) {
            float val = (float) (lStock.get(i).getPrice());
            priceList.add((float) lStock.get(i).getPrice());
            xVals.add(new Entry(i, val));
        }

        ArrayList<Entry> xVals2 = new ArrayList<>();

        int step = 1;

        // thin the points out to about 20
        if (priceList.size() > 20) {
            // Integer division: 45 points give a step of 2 and keep 23 points at indices 0 to 44,
            // while 39 points still give a step of 1 and keep all 39.
            step = priceList.size() / 20;
        }

        for (int z = 0; z < xVals.size(); z = z + step) {
            xVals2.add(xVals.get(z));
        }

        // Sorting happens after the entries are built, so the chart keeps time order and only
        // priceList is reordered.
        Collections.sort(priceList);

        LineDataSet set1;

        // create a dataset and give it a type
        set1 = new LineDataSet(xVals2, getString(R.string.quoteChartLine));

        set1.setLineWidth(1.25f);
        set1.setCircleRadius(1f);

        // A zero change counts as a rise and uses the rise color.
        if (quote.getChange() >= 0) {
            set1.setColor(ContextCompat.getColor(activity, R.color.riseText));
            set1.setCircleColor(ContextCompat.getColor(activity, R.color.riseText));
            set1.setHighLightColor(ContextCompat.getColor(activity, R.color.riseText));
            set1.setCircleColorHole(ContextCompat.getColor(activity, R.color.riseText));
        } else {
            set1.setColor(ContextCompat.getColor(activity, R.color.failText));
            set1.setCircleColor(ContextCompat.getColor(activity, R.color.failText));
            set1.setHighLightColor(ContextCompat.getColor(activity, R.color.failText));
            set1.setCircleColorHole(ContextCompat.getColor(activity, R.color.failText));
        }

        set1.setDrawValues(false);

        set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        // create a data object with the datasets
        ArrayList<ILineDataSet> sets = new ArrayList<ILineDataSet>();
        sets.add(set1);

        return new LineData(sets);
    }

    /**
     * One receiver serves both broadcasts; the two checks are separate ifs, so each intent is
     * tested against both actions, and both branches read the quote for the field symbol.
     */
    private BroadcastReceiver quoteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Activity activity = getActivity();
            if (null == intent || null == activity) {
                return;
            }

            OrbisApp app = (OrbisApp) activity.getApplication();
            if (null == app) {
                return;
            }

            String action = intent.getAction();
            if (null == action || action.isEmpty()) {
                return;
            }

            if (QuoteService.QUOTE_UPDATED.equals(action)) {
                // getView can be null here, in which case updateUI does nothing.
                View view = getView();
                Quote quote = app.getWatchedQuote(symbol);
                updateUI(view, quote);
            }

            if (QuoteChartService.CHART_UPDATED.equals(action)) {
                Quote quote = app.getWatchedQuote(symbol);
                Map<String, List<StockChart>> intradayCharts = app.getIntradayCharts();
                // No chart is drawn until a quote for the symbol exists, because getData colors
                // the line by its change and setupChartPortrait bounds the axis with its previous
                // close.
                if (null == quote || null == intradayCharts || !intradayCharts.containsKey(symbol)) {
                    return;
                }

                lStock = intradayCharts.get(symbol);
                final LineData data = getData(lStock, quote);
                setupChartPortrait(mLineChart, data, priceList, quote);
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * When the fragment is embedded rather than shown as a dialog there is no Dialog, so
     * showsDialog is switched off before the superclass tries to place the view in one.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (getDialog() == null) {
            setShowsDialog(false);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both actions are delivered to the same receiver, which tells them apart by action.
        // Registration happens even when no symbol is supplied; it is skipped only when there is
        // no activity, which is why onStop tolerates a missing registration.
        Activity activity = getActivity();
        if (null != activity) {
            activity.registerReceiver(quoteReceiver, new IntentFilter(QuoteService.QUOTE_UPDATED));
            activity.registerReceiver(quoteReceiver, new IntentFilter(QuoteChartService.CHART_UPDATED));
        }
    }

    @Override
    public void onStop() {
        // A single unregisterReceiver call drops the receiver from both filters registered in
        // onStart; the IllegalArgumentException it throws when nothing was registered is only
        // logged.
        try {
            Activity activity = getActivity();
            if (null == activity) {
                return;
            }

            activity.unregisterReceiver(quoteReceiver);
        } catch (IllegalArgumentException iae) {
            Log.e(getClass().getSimpleName(), "quoteReceiver not register");
        }
        super.onStop();
    }
}
