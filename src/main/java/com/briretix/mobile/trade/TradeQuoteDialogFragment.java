package com.briretix.mobile.trade;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.briretix.mobile.service.QuoteChartService;
import com.briretix.mobile.service.QuoteService;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Dialog showing one symbol's quote fields and intraday line chart. Both are refreshed by
 * QUOTE_UPDATED and CHART_UPDATED broadcasts while the receiver is registered.
 */
public class TradeQuoteDialogFragment extends DialogFragment
{
	// Intent extra for quote box dialog symbol
	public static final String TRADE_QUOTE_DIALOG_SYMBOL = (String.valueOf(TradeQuoteDialogFragment.class) + ".TRADE_QUOTE_DIALOG_SYMBOL");

	// UI components
	private LineChart mLineChart;

	// symbol for displaying quote
	private String symbol;

	// decimal formatter for UI display
	private final NumberFormat df2 = DecimalFormat.getInstance();
	private final NumberFormat df0 = DecimalFormat.getInstance();

	// price list of the day for the chart axis range
	private List<Float> priceList = new ArrayList<>();


	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		/**
		 * 當 dialog 為空，表示 dialog 在 onCreateView 時沒被設定
		 * 這時要補上 workaround
		 */
		if (null == getDialog())
		{
			// Must run before super: with showsDialog still true, DialogFragment.onActivityCreated
			// would try to put the view into a dialog that does not exist.
			setShowsDialog(false);
		}

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// inflate quote dialog
		View view = inflater.inflate(R.layout.trade_quote_box_dialog, container, false);

		// get activity reference
		Activity activity = getActivity();
		if (null != activity)
		{
			// shareData
			OrbisApp orbisApp = (OrbisApp) activity.getApplication();
			if (null != orbisApp)
			{
				// get symbol argument
				Bundle bundle = this.getArguments();
				if (null != bundle)
				{
					if (bundle.get(TRADE_QUOTE_DIALOG_SYMBOL) != null)
					{
						// If the argument is absent, symbol stays null and that null is still used
						// as the watch and chart-map key below.
						this.symbol = bundle.getString(TRADE_QUOTE_DIALOG_SYMBOL);
					}
				}

				// set dialog properties
				Dialog dialog = getDialog();
				if (null != dialog)
				{
					Window window = dialog.getWindow();
					if (null != window)
					{
						// requestFeature has to happen before the dialog's content is set, which
						// DialogFragment does later in onActivityCreated.
						window.requestFeature(Window.FEATURE_NO_TITLE);
					}
				}

				// initialize decimal formatter
				df2.setMaximumFractionDigits(2);
				df2.setMinimumFractionDigits(2);
				df0.setMaximumFractionDigits(0);
				df0.setMinimumFractionDigits(0);

				// initialize chart
				mLineChart = view.findViewById(R.id.trade_quote_box_chart);

				// add the symbol we watch separately
				orbisApp.addQuoteWatch(symbol);

				// initialize intraday charts
				Map<String, List<StockChart>> intradayCharts = orbisApp.getIntradayCharts();
				if (null != intradayCharts)
				{
					if (!intradayCharts.containsKey(symbol))
					{
						// An empty list makes the CHART_UPDATED handler find the key before any
						// data arrives, so it shows the no-data text instead of skipping.
						intradayCharts.put(symbol, new ArrayList<>());
					}
				}

				// start quote chart service
				Intent intent = new Intent(activity, QuoteChartService.class);
				intent.setAction(QuoteChartService.UPDATE_CHART);
				// Nothing is drawn here; the chart is built only when quoteReceiver gets
				// CHART_UPDATED.
				activity.startService(intent);

				// set close image view click listener
				ImageView closeImageView = view.findViewById(R.id.trade_quote_box_dialog_close);
				if (null != closeImageView)
				{
					closeImageView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							dismiss();
						}
					});
				}
			}
		}

		return view;
	}

	/**
	 * Delivered on the main thread, so it may touch views directly; it does nothing once the
	 * fragment has no activity.
	 */
	private BroadcastReceiver quoteReceiver = new BroadcastReceiver()
	{ @Override public void onReceive(Context context, Intent intent)
	{
		// get activity reference
		Activity activity = getActivity();
		if (null != activity)
		{
			// check intent and its action
			if (null != intent)
			{
				String action = intent.getAction();
				if (null != action && !action.isEmpty())
				{
					// shareData
					OrbisApp orbisApp = (OrbisApp) activity.getApplication();
					if (null == orbisApp) return;

					// Stock quote information update display
					if (QuoteService.QUOTE_UPDATED.equals(action))
					{
						// update quote information
						updateUI(getView(), orbisApp.getWatchedQuote(symbol));
					}

					if (QuoteChartService.CHART_UPDATED.equals(action))
					{
						// get quote and check it
						Quote quote = orbisApp.getWatchedQuote(symbol);
						if (null != quote)
						{
							// get intraday charts
							Map<String, List<StockChart>> intradayCharts = orbisApp.getIntradayCharts();
							if (null != intradayCharts)
							{
								if (intradayCharts.containsKey(symbol))
								{
									// get intraday list
									List<StockChart> intradayList = intradayCharts.get(symbol);
									// getData runs first and rebuilds priceList sorted ascending,
									// which setupChartPortrait relies on for its axis range.
									setupChartPortrait(mLineChart, getData(intradayList, orbisApp.getWatchedQuote(symbol)), priceList, quote);
								}
							}
						}
					}
				}
			}
		}
	}};

	@Override
	public void onStart()
	{
		super.onStart();

		// subscribe broadcast receiver, also when coming back from onStop
		Activity activity = getActivity();
		if (null != activity)
		{
			activity.registerReceiver(quoteReceiver, new IntentFilter(QuoteService.QUOTE_UPDATED));
			// The same receiver instance is registered under both filters, so one
			// unregisterReceiver call in onStop removes both.
			activity.registerReceiver(quoteReceiver, new IntentFilter(QuoteChartService.CHART_UPDATED));
		}
	}

	@Override
	public void onStop()
	{
		// unregisterReceiver throws IllegalArgumentException if registration never happened, e.g.
		// when onStart found no activity, or on a second onStop.
		try
		{
			// get activity reference
			Activity activity = getActivity();
			if (null != activity)
			{
				// unsubscribe broadcast receiver
				activity.unregisterReceiver(quoteReceiver);
			}
		}
		catch (IllegalArgumentException iae)
		{
			Log.e(this.getClass().getSimpleName(), "quoteReceiver not register", iae);
		}

		super.onStop();
	}

	/**
	 * Does nothing without an activity, quote or view; each field is skipped when its TextView is
	 * missing from the layout.
	 */
	private void updateUI(View view, Quote quote)
	{
		// get activity reference
		Activity activity = getActivity();
		if (null != activity)
		{
			if (null != quote)
			{
				if (null != view)
				{
					// shareData
					OrbisApp orbisApp = (OrbisApp) activity.getApplication();
					if (null == orbisApp) return;

					// get iMic
					Map<String, String> iMic = orbisApp.getiMic();

					TextView symbolTextView = view.findViewById(R.id.trade_quote_box_dialog_symbol);
					TextView companyNameTextView = view.findViewById(R.id.trade_quote_box_dialog_company_name);
					TextView lastPriceTextView = view.findViewById(R.id.trade_quote_box_dialog_last_price);

					TextView changeTextView = view.findViewById(R.id.trade_quote_box_dialog_change);

					TextView bidPriceTextView = view.findViewById(R.id.trade_quote_box_dialog_bid_price);
					TextView askPriceTextView = view.findViewById(R.id.trade_quote_box_dialog_ask_price);

					TextView openPriceTextView = view.findViewById(R.id.trade_quote_box_dialog_open_price);
					TextView closePriceTextView = view.findViewById(R.id.trade_quote_box_dialog_close_price);

					TextView volumeTextView = view.findViewById(R.id.trade_quote_box_dialog_volume);
					TextView thirtyDayVolumeTextView = view.findViewById(R.id.trade_quote_box_dialog_30day_volume);

					TextView highPriceTextView = view.findViewById(R.id.trade_quote_box_dialog_day_high);
					TextView lowPriceTextView = view.findViewById(R.id.trade_quote_box_dialog_day_low);

					// update company symbol with mic on textview
					if (null != symbolTextView)
					{
						// set symbol text
						symbolTextView.setText(quote.getSymbol());

						// update symbol text with mic
						if (null == quote.getMic())
						{
							symbolTextView.setText(quote.getSymbol());
						}
						else
						{
							if (orbisApp.getiMic().containsKey(quote.getMic()))
							{
								symbolTextView.setText(getString(R.string.tradeEquityCompanyName, iMic.get(quote.getMic()), quote.getSymbol()));
							}
							else
							{
								symbolTextView.setText(quote.getSymbol()); // can't find mic in list, just put symbol
							}
						}
					}

					// Company Name
					if (null != companyNameTextView)
					{
						companyNameTextView.setText(quote.getCompanyName());
					}

					// Last Price
					if (null != lastPriceTextView)
					{
						lastPriceTextView.setText(df2.format(quote.getLastPrice()));
					}

					// Change
					if (null != changeTextView)
					{
						changeTextView.setText(getString(R.string.tradeEquityChange, df2.format(quote.getChange()), df2.format(quote.getChangePercent())));
					}

					// Bid and Ask
					if (null != bidPriceTextView && null != askPriceTextView)
					{
						bidPriceTextView.setText(df2.format(quote.getBid()));
						askPriceTextView.setText(df2.format(quote.getAsk()));

						// Quote type
						User user = orbisApp.getCurrentUser();
						if (null != user)
						{
							// Overwrites the prices just formatted, so delayed-quote users always
							// see "---" for bid and ask.
							if (user.getQuoteType() == QuoteType.DELAYED) // set delayed quote not show bid and ask
							{
								bidPriceTextView.setText("---");
								askPriceTextView.setText("---");
							}
						}
					}

					// Open Price
					if (null != openPriceTextView)
					{
						openPriceTextView.setText(df2.format(quote.getOpeningPrice()));
					}

					// Last close Price
					if (null != closePriceTextView)
					{
						closePriceTextView.setText(df2.format(quote.getYesterdayClose()));
					}

					// Volume
					if (null != volumeTextView)
					{
						// Anything above 99,999 is shown in millions: 150,000 gives "0.15" with
						// the M string, 5,000 gives "5.00" with the K string, and 999 gives "999".
						if (quote.getVolume() > 99999L)
						{
							// format: ###M
							volumeTextView.setText(this.getString(R.string.tradeQuoteVolumeM, df2.format(quote.getVolume() / 1000000.0)));
						}
						else if (quote.getVolume() > 999L)
						{
							// format: ###K
							volumeTextView.setText(this.getString(R.string.tradeQuoteVolumeK, df2.format(quote.getVolume() / 1000.0)));
						}
						else
						{
							// format: ###
							volumeTextView.setText(df0.format(quote.getVolume()));
						}
					}

					// 30day vol
					if (null != thirtyDayVolumeTextView)
					{
						// Same thresholds as daily volume: 2,400,000 gives "2.40" with the M
						// string.
						if (quote.getAverageVolume30() > 99999L)
						{
							// format: ###M
							thirtyDayVolumeTextView.setText(this.getString(R.string.tradeQuoteVolumeM, df2.format(quote.getAverageVolume30() / 1000000.0)));
						}
						else if (quote.getAverageVolume30() > 999L)
						{
							// format: ###K
							thirtyDayVolumeTextView.setText(this.getString(R.string.tradeQuoteVolumeK, df2.format(quote.getAverageVolume30() / 1000.0)));
						}
						else
						{
							// format: ###
							thirtyDayVolumeTextView.setText(df0.format(quote.getAverageVolume30()));
						}
					}

					// Day high
					if (null != highPriceTextView)
					{
						highPriceTextView.setText(df2.format(quote.getDayHigh()));
					}

					// Day low
					if (null != lowPriceTextView)
					{
						lowPriceTextView.setText(df2.format(quote.getDayLow()));
					}
				}
			}
		}
	}

	/**
	 * Expects pricePerMinuteArray sorted ascending, so index 0 is the day's low and the last index
	 * is the high.
	 */
	private void setupChartPortrait(LineChart chart, LineData data, List<Float> pricePerMinuteArray, Quote quote)
	{
		// get activity reference
		Activity activity = getActivity();

		if (null != activity)
		{
			// check parameters
			if (null != chart)
			{
				if (null != quote)
				{
					// check if priceList is empty
					if (pricePerMinuteArray.size() <= 0)
					{
						// display no information string
						mLineChart.setNoDataText(getString(R.string.quoteNoQuoteInformation));
						return;
					}

					// no description text
					Description description = new Description();
					description.setText("");
					description.setTextSize(30.0f);
					chart.setDescription(description);

					// disable touch gestures
					chart.setDrawGridBackground(false);
					chart.setTouchEnabled(false);
					chart.setDragEnabled(false);
					chart.setScaleEnabled(false);
					chart.setPinchZoom(false);

					// chart offset
					chart.setViewPortOffsets(0.0f, 20.0f, 0.0f, 20.0f);
					// The list is sorted, so this centers on the day's highest price, not the
					// latest one.
					chart.centerViewToY((float) pricePerMinuteArray.get(pricePerMinuteArray.size() - 1), YAxis.AxisDependency.LEFT);

					// set axis left
					YAxis leftAxis = chart.getAxisLeft();
					leftAxis.removeAllLimitLines(); // reset all limit lines to avoid overlapping lines

					// setup minimum and maximum
					if (quote.getYesterdayClose() < pricePerMinuteArray.get(0))
						leftAxis.setAxisMinimum((float) quote.getYesterdayClose());
					else
						leftAxis.setAxisMinimum(pricePerMinuteArray.get(0));

					if (quote.getYesterdayClose() > pricePerMinuteArray.get(pricePerMinuteArray.size() - 1))
						leftAxis.setAxisMaximum((float) quote.getYesterdayClose());
					else
						leftAxis.setAxisMaximum(pricePerMinuteArray.get(pricePerMinuteArray.size() - 1));

					// dashed grid lines
					leftAxis.enableGridDashedLine(10f, 10f, 0f);

					// draw limit lines behind data instead of on top
					leftAxis.setDrawLimitLinesBehindData(true);

					// set data
					chart.setData(data);

					// get the legend (only possible after setting data)
					Legend legend = chart.getLegend();
					legend.setEnabled(false); // disable legend
					legend.setForm(Legend.LegendForm.LINE);

					// do not display right and left axis
					chart.getAxisRight().setEnabled(false);
					chart.getAxisLeft().setEnabled(false);

					// do not display x axis
					chart.getXAxis().setEnabled(false);

					// animate chart for 1000 ms
					chart.animateX(1000, Easing.EasingOption.EaseInOutQuart);
				}
			}
		}
	}

	/**
	 * Side effect: clears and refills the priceList field with every intraday price, sorted.
	 * Returns null without an activity.
	 */
	private LineData getData(List<StockChart> intradayList, Quote quote)
	{
		// get activity reference
		Activity activity = getActivity();
		if (null != activity)
		{
			List<Entry> entries = new ArrayList<>();

			// rebuild the price list from the current intraday data
			priceList.clear();

			// Entry x is the original index, so sampled points keep their time spacing on the x
			// axis.
			for (int i = 0; i < intradayList.size(); i++)
			{
				// parse float out of stock chart
				float value = (float) intradayList.get(i).getPrice();
				// populate intraday per minute price array list and entries
				priceList.add((float) intradayList.get(i).getPrice());
				entries.add(new Entry(i, value));
			}


			ArrayList<Entry> seldomEntries = new ArrayList<>();
			int skipCount;

			// sample the entries so that about 20 points are drawn
			if (priceList.size() > 20)
				skipCount = priceList.size() / 20;
			else
				skipCount = 1;

			for (int i=0 ; i<entries.size() ; i+=skipCount)
			{
				seldomEntries.add(entries.get(i));
			}

			// sorting price list
			Collections.sort(priceList);

			// create a dataset and give it a type
			LineDataSet lineDataSet = new LineDataSet(seldomEntries, getString(R.string.quoteChartLine));
			lineDataSet.setLineWidth(1.25f);
			lineDataSet.setCircleRadius(1.0f);

			// set color for rise or fall
			if (quote.getChange() >= 0)
			{
				lineDataSet.setColor(ContextCompat.getColor(activity, R.color.riseText));
				lineDataSet.setCircleColor(ContextCompat.getColor(activity, R.color.riseText));
				lineDataSet.setHighLightColor(ContextCompat.getColor(activity, R.color.riseText));
				lineDataSet.setCircleColorHole(ContextCompat.getColor(activity, R.color.riseText));
			}
			else
			{
				lineDataSet.setColor(ContextCompat.getColor(activity, R.color.failText));
				lineDataSet.setCircleColor(ContextCompat.getColor(activity, R.color.failText));
				lineDataSet.setHighLightColor(ContextCompat.getColor(activity, R.color.failText));
				lineDataSet.setCircleColorHole(ContextCompat.getColor(activity, R.color.failText));
			}

			// do not draw values above data points
			lineDataSet.setDrawValues(false);
			lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

			// create a data object with the data sets
			List<ILineDataSet> lineDataSetList = new ArrayList<>();
			lineDataSetList.add(lineDataSet);
			return new LineData(lineDataSetList);
		}
		return null;
	}
}
