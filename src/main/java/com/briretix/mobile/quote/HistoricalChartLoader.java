/*
 * Fetches the quote and price history for one symbol through the app's API client off the main
 * thread, then, back on the main thread, hands them to the fragment and draws the chart for the
 * current orientation. doInBackground leaves its outcome in the charts and err fields and in the
 * returned quote. onPostExecute reads them to choose between an error toast, doing nothing, or
 * calling setChartData, computePrices and a setup method, in that order.
 */
package com.briretix.mobile.quote;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.github.mikephil.charting.data.LineData;
import com.briretix.api.OrbisAPI;
import com.briretix.api.Quote;
import com.briretix.api.StockChart;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;

import org.json.JSONException;

/**
 * Loads the quote and its history chart for a symbol and hands them to the fragment.
 */

class HistoricalChartLoader extends AsyncTask<Void, Void, Quote> {

    private HistoricalChartFragment fragment;
    private String symbol;
    private List<StockChart> charts;
    /**
     * Set only when a request throws; onPostExecute then shows a toast instead of drawing.
     */
    private Throwable err;

    HistoricalChartLoader(HistoricalChartFragment fragment, String symbol) {
        this.fragment = fragment;
        this.symbol = symbol;
    }

    @Override
    protected Quote doInBackground(Void... voids) {
        if (fragment == null) {
            return null;
        }

        Activity d = fragment.getActivity();
        if (d == null) {
            return null;
        }

        OrbisApp app = (OrbisApp) d.getApplication();
        if (app == null) {
            return null;
        }

        OrbisAPI api = app.createAPI();
        try {
            // History is requested only after a non-empty quote list comes back, and only the
            // first quote is used.
            List<Quote> quotes = api.getQuotes(new String[]{symbol});
            if (quotes == null || quotes.size() == 0) {
                return null;
            }

            charts = api.getStockHistoryChart(symbol, fragment.getRange());
            return quotes.get(0);
        } catch (IOException | JSONException | ParseException e) {
            err = e;
            Log.e(getClass().getSimpleName(), "Error getting the chart", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Quote quote) {
        // Skips all work when the fragment was detached while the request ran.
        if (!fragment.isAdded()) {
            return;
        }
        Activity d = fragment.getActivity();
        Resources resources = fragment.getResources();
        if (d == null) {
            return;
        }

        if (err != null) {
            Toast.makeText(d.getApplicationContext(), resources.getString(R.string.quoteOptionChainGetHistoryChartErrorMessage), Toast.LENGTH_SHORT).show();
            return;
        }

        if (charts == null || quote == null) {
            return;
        }

        fragment.setChartData(charts, quote);
        // A null result means there was no history to draw, so no setup method runs.
        LineData mlineData = fragment.computePrices(charts, quote);

        if (mlineData == null) {
            return;
        }

        Configuration config = resources.getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            fragment.setupChartPortrait(mlineData, quote);
        }

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fragment.setupChartLandscape(mlineData, quote);
        }
    }
}
