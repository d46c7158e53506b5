/*
 * Creates a named watchlist on the server, then reloads the account's watchlists. process keeps
 * the create call's boolean in the result field and returns the reloaded AccountWatchlist.
 * processResult stores the reloaded watchlist in OrbisApp and makes the tab whose title matches
 * the new name the default. It then sets the load flags, asks QuoteService to update quotes and
 * shows a toast.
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

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

import org.json.JSONException;

/**
 * create a new watchlist on web and get data from web
 */
public class WatchlistCreate extends AsyncTaskTemplate<AccountWatchlist, Void> {

    private long accountId;
    private String titleName;
    /**
     * Written by process and read in processResult; any false return from the create call is
     * reported as an error.
     */
    private boolean result;

    public WatchlistCreate(Fragment fragment, long accountId, String titleName) {
        super(fragment, null);
        this.accountId = accountId;
        this.titleName = titleName;
    }

    @Override
    public void preProcess() {
        //do nothing
    }

    @Override
    public AccountWatchlist process(OrbisApp app, OrbisAPI api, String... params) throws JSONException, ParseException, IOException {
        result = api.watchlistCreate(titleName);
        // The reload happens even when creation failed, and processResult rejects that case.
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
            Toast.makeText(activity, activity.getString(R.string.watchlist_direct_add_new_watchlist_error_message), Toast.LENGTH_LONG).show();
            return;
        }

        app.setAccountWatchlist(watchlist);
        // Every title equal to titleName sets the default tag, so with duplicate titles the last
        // one iterated wins. With titles {1:"Tech", 2:"Energy"} and titleName "Energy", the tag
        // becomes 2. If no title matches, the tag is left unchanged.
        for (Map.Entry<Integer, String> title : watchlist.getTitleMap().entrySet()) {
            if (title.getValue().equals(titleName)) {
                app.setAccountWatchlistDefaultTag(title.getKey());
            }
        }
        app.setFirstTimeLoadWatchlist(true);
        app.setWatchlistSheetCloseTag(true);

        // The QuoteService update and the success toast happen only after the watchlist and flags
        // are set.
        Intent intent = new Intent(activity, QuoteService.class);
        intent.setAction(QuoteService.UPDATE_QUOTE);
        activity.startService(intent);
        Toast.makeText(activity, activity.getString(R.string.watchlist_direct_add_new_watchlist_success_message), Toast.LENGTH_LONG).show();
    }

    @Override
    public int getErrorMessage() {
        return R.string.watchlist_direct_add_new_watchlist_error_message;
    }

}
