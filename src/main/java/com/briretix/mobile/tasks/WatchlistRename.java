/*
 * Renames a watchlist on the server and then fetches the account's watchlists again, so the stored
 * copy carries the new name. process keeps the rename's boolean outcome in result and returns the
 * fresh list. processResult uses both, along with any throwable, to choose between two paths:
 * install the list, request a quote update and show a success toast, or show only an error toast.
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

import org.json.JSONException;

public class WatchlistRename extends AsyncTaskTemplate<AccountWatchlist, Void> {

    private long accountId;
    private int watchlistId;
    private boolean result;

    public WatchlistRename(Fragment fragment, long accountId, int watchlistId) {
        super(fragment, null);
        this.accountId = accountId;
        this.watchlistId = watchlistId;
    }

    @Override
    public AccountWatchlist process(OrbisApp orbisApp, OrbisAPI orbisAPI, String... params) throws JSONException, ParseException, IOException {
        // params[0] is the new name; a missing argument throws ArrayIndexOutOfBoundsException
        // before any server call.
        result = orbisAPI.watchlistRename(watchlistId, params[0]);
        return orbisAPI.getAccountWatchList(accountId);
    }

    @Override
    public void processResult(AccountWatchlist accountWatchlist, Void unused, Fragment fragment, Throwable throwable) {
        Activity activity = fragment.getActivity();
        if(activity == null) {
            return;
        }

        OrbisApp orbisApp = (OrbisApp) activity.getApplication();
        if(orbisApp == null) {
            return;
        }

        // A false result fails the whole step even when the fetch returned a list, so the app
        // keeps its previous watchlists.
        if(throwable == null && result && (accountWatchlist != null)) {
            orbisApp.setAccountWatchlist(accountWatchlist);

            // Requests a quote update from QuoteService once the renamed list is installed.
            Intent intent = new Intent(activity, QuoteService.class);
            intent.setAction(QuoteService.UPDATE_QUOTE);
            activity.startService(intent);

            Toast.makeText(activity, activity.getString(R.string.watchlist_rename_dialog_rename_success_message), Toast.LENGTH_LONG).show();

            orbisApp.setFirstTimeLoadWatchlist(true);
            orbisApp.setWatchlistSheetCloseTag(true);
        } else {
            Toast.makeText(activity, activity.getString(R.string.watchlist_rename_dialog_rename_error_message), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int getErrorMessage() {
        return R.string.watchlist_rename_dialog_rename_error_message;
    }

    @Override
    public void preProcess() {

    }
}
