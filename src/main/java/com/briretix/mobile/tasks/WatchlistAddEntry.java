/*
 * Adds a symbol to the app's default watchlist tab on the server, then reloads the whole account
 * watchlist. process stores the add call's boolean in the result field and returns the refreshed
 * AccountWatchlist, and processResult reads both. On success it raises a stored counter, stores
 * the watchlist in OrbisApp and registers every symbol of the default tab for quote watching. It
 * then sets the watchlist flags and asks QuoteService to update quotes.
 */
package com.briretix.mobile.tasks;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.briretix.api.AccountWatchlist;
import com.briretix.api.OrbisAPI;
import com.briretix.api.Quote;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.quote.QuoteFragment;
import com.briretix.mobile.service.QuoteService;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * add new quote to watchlist
 */
public class WatchlistAddEntry extends AsyncTaskTemplate<AccountWatchlist, Void> {

    private long accountId;
    /**
     * Written by process and read by processResult; it is false unless the add call returned true.
     */
    private boolean result;

    public WatchlistAddEntry(Fragment fragment, long accountId) {
        super(fragment, null);
        this.accountId = accountId;
    }

    @Override
    public void preProcess() {
        //do nothing
    }

    @Override
    public AccountWatchlist process(OrbisApp app, OrbisAPI api, String... params) throws JSONException, ParseException, IOException {
        // params[0] is the symbol, so the task must be run with at least one parameter.
        result = api.watchlistAddEntry(app.getAccountWatchlistDefaultTag(), params[0]);
        // The reload runs even when the add returned false; processResult then reports failure.
        return api.getAccountWatchList(accountId);
    }

    @Override
    public void processResult(AccountWatchlist watchlist, Void param, Fragment fragment, Throwable e) {
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        OrbisApp app = (OrbisApp) activity.getApplication();
        if (app == null) {
            return;
        }
        if (e != null || !result || watchlist == null) {
            Toast.makeText(activity, activity.getString(R.string.watchlist_direct_add_new_quote_error_message), Toast.LENGTH_LONG).show();
            return;
        }

        SharedPreferences sp = activity.getSharedPreferences(QuoteFragment.WatchlistCount, activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The counter defaults to 0, so the first add stores 1, and a stored 3 becomes 4. It is
        // raised before the entry-map checks, so it goes up even when a later check returns early.
        int count = sp.getInt(QuoteFragment.WatchlistCount, 0);
        editor.putInt(QuoteFragment.WatchlistCount, count + 1);
        editor.apply();

        app.setAccountWatchlist(watchlist);
        Map<Integer, List<Quote>> entryMap = watchlist.getEntryMap();
        // These early returns skip the quote watches, flags, service start and success toast, even
        // though the new watchlist is already stored.
        if (entryMap == null || entryMap.size() == 0) {
            return;
        }
        int tag = app.getAccountWatchlistDefaultTag();
        if (!entryMap.containsKey(tag)) {
            return;
        }

        List<Quote> quoteList = entryMap.get(tag);
        if (quoteList == null || quoteList.size() == 0) {
            return;
        }
        // Every symbol in the default tab is registered, not only the one just added.
        for (Quote quote : quoteList) {
            app.addQuoteWatch(quote.getSymbol());
        }
        app.setWatchlistSheetCloseTag(true);
        app.setFirstTimeLoadWatchlist(true);

        Intent intent = new Intent(activity, QuoteService.class);
        intent.setAction(QuoteService.UPDATE_QUOTE);
        activity.startService(intent);
        Toast.makeText(activity, activity.getString(R.string.watchlist_direct_add_new_quote_success_message), Toast.LENGTH_LONG).show();

    }

    @Override
    public int getErrorMessage() {
        return R.string.watchlist_direct_add_new_quote_error_message;
    }

}
