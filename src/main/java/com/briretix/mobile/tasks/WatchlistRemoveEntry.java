/*
 * Removes one entry from a watchlist on the server, then fetches the account's watchlists again.
 * On success it stores the new list in the app, lowers a stored entry count and asks for fresh
 * quotes. process makes both server calls and keeps the removal's boolean outcome in result.
 * processResult reads that field, so it depends on process having run first on the same instance.
 * Success needs no throwable, a true result and a non-null watchlist; anything else shows the
 * error toast.
 */
package com.briretix.mobile.tasks;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.Toast;

import com.briretix.api.AccountWatchlist;
import com.briretix.api.OrbisAPI;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.quote.QuoteFragment;
import com.briretix.mobile.service.QuoteService;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;

public class WatchlistRemoveEntry extends AsyncTaskTemplate<AccountWatchlist, Void> {

    private long accountId;
    private int tag;
    private boolean result;

    public WatchlistRemoveEntry(Fragment fragment, long accountId, int tag) {
        super(fragment, null);
        this.accountId = accountId;
        this.tag = tag;
    }

    @Override
    public AccountWatchlist process(OrbisApp orbisApp, OrbisAPI orbisAPI, String... params) throws JSONException, ParseException, IOException {
        // params[0] is the entry to remove from the watchlist identified by tag, and an empty
        // params array throws ArrayIndexOutOfBoundsException. The list is fetched again even when
        // the removal reports false.
        result = orbisAPI.watchlistRemoveEntry(tag, params[0]);
        return orbisAPI.getAccountWatchList(accountId);
    }

    @Override
    public void processResult(AccountWatchlist accountWatchlist, Void unused, Fragment fragment, Throwable throwable) {
        Activity activity = fragment.getActivity();
        // A missing activity or app skips all feedback, including the error toast.
        if(activity == null) {
            return;
        }

        OrbisApp orbisApp = (OrbisApp) activity.getApplication();
        if(orbisApp == null) {
            return;
        }

        if(throwable == null && result && (accountWatchlist != null)) {
            // The same key names both the preferences file and the stored int. The count is
            // lowered with no floor, so a stored 0 becomes -1.
            SharedPreferences barStatus = activity.getSharedPreferences(QuoteFragment.WatchlistCount, 0);
            SharedPreferences.Editor barEditor = barStatus.edit();
            int count = barStatus.getInt(QuoteFragment.WatchlistCount, 0);
            barEditor.putInt(QuoteFragment.WatchlistCount, count - 1);
            barEditor.apply();

            orbisApp.setAccountWatchlist(accountWatchlist);

            Intent intent = new Intent(activity, QuoteService.class);
            intent.setAction(QuoteService.UPDATE_QUOTE);
            activity.startService(intent);

            Toast.makeText(activity, activity.getString(R.string.watchlist_direct_remove_quote_success_message), Toast.LENGTH_LONG).show();

            orbisApp.setFirstTimeLoadWatchlist(true);
            orbisApp.setWatchlistSheetCloseTag(true);

            // Unticks the favorite checkbox in the hosting activity's layout when that view is
            // present, matching the removed entry.
            CheckBox quoteChoiceCheckbox = (CheckBox) activity.findViewById(R.id.quote_favorite_check_box);
            if(quoteChoiceCheckbox != null) {
                quoteChoiceCheckbox.setChecked(false);
            }
        } else {
            Toast.makeText(activity, activity.getString(R.string.watchlist_direct_remove_quote_error_message), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int getErrorMessage() {
        return R.string.watchlist_direct_remove_quote_error_message;
    }

    @Override
    public void preProcess() {

    }
}
