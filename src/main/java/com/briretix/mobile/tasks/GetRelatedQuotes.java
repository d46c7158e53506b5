/*
 * Fetches quotes for a list of symbols in one call. On success it replaces the contents of the
 * caller's related-quote list, passed as k, and notifies the caller's adapter. On failure or a
 * null result it shows a toast with the error appended and leaves the list untouched.
 */
package com.briretix.mobile.tasks;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.briretix.api.OrbisAPI;
import com.briretix.api.Quote;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.summary.MarketNewsFragmentQuoteAdapter;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;

import org.json.JSONException;

/**
 * Task to obtain related Quote information from a list of input symbols  and refresh the appropriate data sets
 */
public class GetRelatedQuotes extends AsyncTaskTemplate<List<Quote>, List<Quote>> {
    /**
     * Copied to an array in process on the background thread; the task holds the caller's list,
     * not a copy.
     */
    private List<String> symbols;
    private MarketNewsFragmentQuoteAdapter summaryNewsQuoteAdapter;

    // set variables
    public GetRelatedQuotes(Fragment fragment, List<Quote> relatedQuoteList, List<String> symbols, MarketNewsFragmentQuoteAdapter summaryNewsQuoteAdapter) {
        super(fragment, relatedQuoteList);
        this.symbols = symbols;
        this.summaryNewsQuoteAdapter = summaryNewsQuoteAdapter;
    }

    @Override
    public void preProcess() {
    }

    @Override
    public List<Quote> process(OrbisApp orbisApp, OrbisAPI orbisAPI, String... params) throws JSONException, ParseException, IOException {
        // An empty symbol list sends an empty array, and what the API returns for that decides
        // whether the list is cleared or the toast appears.
        return orbisAPI.getQuotes(symbols.toArray(new String[symbols.size()]));
    }

    @Override
    public void processResult(List<Quote> quotes, List<Quote> relatedQuoteList, Fragment fragment, Throwable err) {
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }

        OrbisApp orbisApp = (OrbisApp) activity.getApplication();
        if (orbisApp == null) {
            return;
        }

        if (err == null && quotes != null) {
            // Refilled in place so the adapter, which reads this list, sees the new quotes.
            relatedQuoteList.clear();
            relatedQuoteList.addAll(quotes);
            summaryNewsQuoteAdapter.notifyDataSetChanged();
        } else {
            // if the get quote throws an error
            Toast.makeText(activity, activity.getString(R.string.quote_get_related_quote_error_message) + err, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int getErrorMessage() {
        return R.string.quote_get_related_quote_error_message;
    }
}
