/*
 * Deletes a watchlist on the server by position, then reloads the account's watchlists. process
 * keeps the delete call's boolean in result and returns the reloaded AccountWatchlist. On success
 * processResult stores the watchlist in OrbisApp and resets the default tag from the caller's
 * title list. It then asks QuoteService to update quotes, shows a toast and sets the watchlist
 * flags.
 */
package com.briretix.mobile.tasks;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.briretix.api.AccountWatchlist;
import com.briretix.api.OrbisAPI;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.service.QuoteService;
import com.briretix.mobile.watchlist.WatchListTitleItem;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;

import org.json.JSONException;

/**
 * delete a watchlist on the server and reload the account watchlist
 */
public class WatchlistDelete extends AsyncTaskTemplate<AccountWatchlist, Void> {

    /**
     * Passed unchanged to watchlistDelete.
     */
    private int pos;
    private long accountId;
    private boolean result;
    /**
     * The caller's title list; only its first element is read, and only after a successful delete.
     */
    private List<WatchListTitleItem> watchListTitleList;

    public WatchlistDelete(Fragment fragment, int pos, long accountId, List<WatchListTitleItem> watchListTitleList) {
        super(fragment, null);
        this.pos = pos;
        this.accountId = accountId;
        this.watchListTitleList = watchListTitleList;
    }

    @Override
    public void preProcess() {
        //do nothing
    }

    @Override
    public AccountWatchlist process(OrbisApp app, OrbisAPI api, String... params) throws JSONException, ParseException, IOException {
        // result is false unless the delete call returned true, and the reload still runs either
        // way.
        result = api.watchlistDelete(pos);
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
        // An exception, a false delete result or a missing watchlist all give the same error
        // toast, and nothing is stored.
        if (e != null || !result || watchlist == null) {
            Toast.makeText(activity, activity.getString(R.string.watchlist_direct_remove_watchlist_error_message), Toast.LENGTH_LONG).show();
            return;
        }

        app.setAccountWatchlist(watchlist);
        // The first entry of the caller-supplied list, not of the reloaded watchlist, becomes the
        // new default tag. An empty list leaves the tag as it was, and the list must not be null.
        if (watchListTitleList.size() > 0) {
            app.setAccountWatchlistDefaultTag(watchListTitleList.get(0).getKey());
        }
        Intent intent = new Intent(activity, QuoteService.class);
        intent.setAction(QuoteService.UPDATE_QUOTE);
        activity.startService(intent);
        Toast.makeText(activity, activity.getString(R.string.watchlist_direct_remove_watchlist_success_message), Toast.LENGTH_LONG).show();
        // The flags are set after the service start and the toast, not before.
        app.setFirstTimeLoadWatchlist(true);
        app.setWatchlistSheetCloseTag(true);
    }

    @Override
    public int getErrorMessage() {
        return R.string.watchlist_direct_remove_watchlist_error_message;
    }

}
