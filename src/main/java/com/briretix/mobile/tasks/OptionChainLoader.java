/*
 * Loads the option chain for params[0] on a given date and turns it into list rows, each pairing a
 * call and a put at one strike price. Rows go into the output list the caller passed in, which is
 * cleared and refilled in place. The fragment's list view is reset only when an underlying quote
 * was given. A null date skips the request, so processResult gets a null result and shows the
 * error toast.
 */
package com.briretix.mobile.tasks;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.briretix.api.OrbisAPI;
import com.briretix.api.PutOrCall;
import com.briretix.api.Quote;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.option.OptionChainFragment;
import com.briretix.mobile.option.OptionChainListViewItem;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class OptionChainLoader extends AsyncTaskTemplate<List<Quote>, List<OptionChainListViewItem>> {

    private String date;
    /**
     * Underlying quote passed into every row. When it is null, rows are still built but
     * setListView is not called.
     */
    private Quote quote;

    public OptionChainLoader(Fragment parentFragment, Quote quote, String date, List<OptionChainListViewItem> output){
        super(parentFragment, output);
        this.date = date;
        this.quote = quote;
    }

    @Override
    public int getErrorMessage() {
        return R.string.tradeOrderConfirmErrorMessage;
    }

    @Override
    public List<Quote> process(OrbisApp orbisApp, OrbisAPI orbisAPI, String... params) throws JSONException, ParseException, IOException {
        // Returning null here sends processResult into its failure branch.
        if(date == null) {
            return null;
        }

        return orbisAPI.getOptionChain(params[0], date);
    }

    @Override
    public void preProcess() {

    }

    @Override
    public void processResult(List<Quote> quotes, List<OptionChainListViewItem> output, Fragment parentFragment, Throwable e) {
        Activity parentActivity = parentFragment.getActivity();
        if (parentActivity == null)
            return;
        OrbisApp orbisApp = ((OrbisApp)parentActivity.getApplication());
        if (orbisApp == null)
            return;

        if (e == null && quotes != null) {
            // combine call and put with the same strike price into one list item
            Collections.sort(quotes, Quote.Comparators.strikePriceComparator);
            // clear output
            output.clear();
            // After the sort, quotes with the same strike sit next to each other. Each step either
            // pairs quote i with quote i+1 or handles quote i alone. For example, 50 call, 50 put,
            // 55 put give a row (50 call, 50 put) and a row (empty Quote, 55 put).
            for (int i = 0; i < quotes.size(); i++) {
                if (i + 1 < quotes.size() && quotes.get(i).getStrikePrice() == quotes.get(i + 1).getStrikePrice()) {
                    Quote option = quotes.get(i);
                    // Only quote i is checked, so a pair whose first entry is not an option is
                    // dropped as a whole.
                    if (option.isOption()) {
                        OptionChainListViewItem oCLVItem;
                        // The first quote takes the call side if it is a call. Otherwise the
                        // second quote does, so a pair is treated as one call and one put.
                        if (quotes.get(i).getPutOrCall() == PutOrCall.Call) {
                            oCLVItem = new OptionChainListViewItem(quotes.get(i), quotes.get(i + 1), quote);
                        } else {
                            oCLVItem = new OptionChainListViewItem(quotes.get(i + 1), quotes.get(i), quote);
                        }
                        output.add(oCLVItem);
                    }
                    // Skips the partner just used, so it does not also become a row of its own.
                    i++;
                } else {
                    Quote option = quotes.get(i);
                    if (option.isOption()) {
                        OptionChainListViewItem oCLVItem;
                        if (quotes.get(i).getPutOrCall() == PutOrCall.Call) {
                            // An unmatched strike gets a new empty Quote on the missing side, so
                            // every row holds both a call object and a put object.
                            oCLVItem = new OptionChainListViewItem(quotes.get(i), new Quote(), quote);
                        } else {
                            oCLVItem = new OptionChainListViewItem(new Quote(), quotes.get(i), quote);
                        }
                        output.add(oCLVItem);
                    }
                }
            }

            // refresh the fragment's list view only when a quote was given
            if (quote != null)
                ((OptionChainFragment)parentFragment).setListView();
        } else {
            Toast.makeText(parentActivity,
                    parentActivity.getString(R.string.tradeOrderConfirmErrorMessage) + e,
                    Toast.LENGTH_LONG).show();
        }
    }
}
