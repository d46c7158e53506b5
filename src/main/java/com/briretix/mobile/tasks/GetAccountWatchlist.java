package com.briretix.mobile.tasks;

import android.app.Activity;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.briretix.api.AccountWatchlist;
import com.briretix.api.OrbisAPI;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;

/**
 * Task to obtain user watchlist information
 */
public class GetAccountWatchlist extends AsyncTaskTemplate<AccountWatchlist, Void> {
    /**
     * Account whose watchlist is fetched.
     */
    private long accountId;

    // set variables
    public GetAccountWatchlist(Fragment fragment, long accountId) {
        super(fragment, null);
        this.accountId = accountId;
    }

    @Override
    public void preProcess() {
    }

    @Override
    public AccountWatchlist process(OrbisApp orbisApp, OrbisAPI orbisAPI, String... params) throws JSONException, ParseException, IOException {
        return orbisAPI.getAccountWatchList(accountId);
    }

    @Override
    public void processResult(AccountWatchlist accountWatchlist, Void unused, Fragment fragment, Throwable err) {
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }

        OrbisApp orbisApp = (OrbisApp) activity.getApplication();
        if (orbisApp == null) {
            return;
        }

        if (err == null && accountWatchlist != null) {

            // set account watchlist in orbis app
            orbisApp.setAccountWatchlist(accountWatchlist);

            // if account watchlist default tag is not set populate to use from the default tag from api
            if (orbisApp.getAccountWatchlistDefaultTag() == null) {
                // A default tag already set in the app is kept. The API's default only fills an
                // empty one.
                orbisApp.setAccountWatchlistDefaultTag(accountWatchlist.getDefaultTag());
            }

            // Set only after the watchlist and default tag are stored.
            orbisApp.setFirstTimeLoadWatchlist(true);
        } else {
            // delay for a bit if we are unable to get any watchlist
            new CountDownTimer(3000, 1000) {
                @Override
                public void onTick(long arg0) {
                }

                @Override
                public void onFinish() {
                    // If user watch list throws an error
                    Toast.makeText(activity, activity.getString(R.string.quoteGetWatchListErrorMessage), Toast.LENGTH_LONG).show();
                }

            }.start();
        }
    }

    @Override
    public int getErrorMessage() {
        return R.string.quoteGetWatchListErrorMessage;
    }
}
