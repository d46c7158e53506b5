/*
 * Looks up whether the symbol in the first execute argument can be shorted. It stores the answer
 * on the Quote passed as k and on OrbisApp's watched quote of the same symbol, then shows or hides
 * the shortable label. A failure or a null answer changes nothing and shows no message; the error
 * id is only used for logging.
 */
package com.briretix.mobile.tasks;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextSwitcher;

import com.briretix.api.OrbisAPI;
import com.briretix.api.Quote;
import com.briretix.api.QuoteShortabilityInfo;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;

/**
 * Task to obtain shortability information
 */
public class GetQuoteShortability extends AsyncTaskTemplate<QuoteShortabilityInfo, Quote> {
    // set variables
    public GetQuoteShortability(Fragment fragment, Quote quote) {
        super(fragment, quote);
    }

    @Override
    public void preProcess() {
    }

    @Override
    public QuoteShortabilityInfo process(OrbisApp orbisApp, OrbisAPI orbisAPI, String... params) throws JSONException, ParseException, IOException {
        return orbisAPI.getShortability(params[0]);
    }

    @Override
    public void processResult(QuoteShortabilityInfo quoteShortabilityInfo, Quote quote, Fragment fragment, Throwable err) {
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }

        OrbisApp orbisApp = (OrbisApp) activity.getApplication();
        if (orbisApp == null) {
            return;
        }

        if (err == null && quoteShortabilityInfo != null) {
            // set the quote shortability information in the quote object, and in the one that a
            // quote update may have put in its place meanwhile
            quote.setQuoteShortabilityInfo(quoteShortabilityInfo);
            // The watched quote may be a different object from k with the same symbol, so both get
            // the info; with no watched quote, only k is updated.
            Quote watchedQuote = orbisApp.getWatchedQuote(quote.getSymbol());
            if (watchedQuote != null) {
                watchedQuote.setQuoteShortabilityInfo(quoteShortabilityInfo);
            }

            // check whether the asset is shortable.
            TextSwitcher textSwitcher = (TextSwitcher) activity.findViewById(R.id.quote_shortability_text_switcher);
            // The data is stored before this check, so it is kept even when the label isn't on
            // screen.
            if (textSwitcher == null) {
                return;
            }

            // set message
            if (quoteShortabilityInfo.isShortability()) {
                textSwitcher.setText(activity.getString(R.string.quote_shortable_text));
                textSwitcher.setVisibility(View.VISIBLE);
            } else {
                // GONE rather than INVISIBLE, so a symbol that can't be shorted frees the label's
                // space in the layout.
                textSwitcher.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getErrorMessage() {
        return R.string.quoteShortabilityErrorMessage;
    }

}
