/*
 * After sign-in, fetches the user and the agreements through a new API object and stores the user
 * on the application. It then fills each account's balance with one request per account and sets
 * the preferred account as current. Every error is logged and swallowed, so onPostExecute always
 * passes null to processFinish. The callback therefore cannot tell success from failure by its
 * argument.
 */
package com.briretix.mobile.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.briretix.api.OrbisAPI;
import com.briretix.api.User;
import com.briretix.api.UserAccount;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.aggreements.Agreement;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Loads the user's info, account balances and agreements in the background after login.
 */
public class LoginProcess extends AsyncTask<Void, Void, Void> {
    /**
     * Held weakly, so a running task does not by itself keep the application object reachable.
     */
    private WeakReference<OrbisApp> orbisApp;
    private AsyncTaskResponse<Void> asyncTaskResponse;

    public LoginProcess(WeakReference<OrbisApp> orbisApp, AsyncTaskResponse<Void> asyncTaskResponse) {
        this.orbisApp = orbisApp;
        this.asyncTaskResponse = asyncTaskResponse;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            OrbisApp app;
            OrbisAPI api;
            if (orbisApp != null) {
                app = orbisApp.get();
                api = app.createAPI();
                User user = api.getUserInfo();
                // Agreements are requested even when the user comes back null. They are attached
                // only to a non-null user.
                List<Agreement> agreements = api.getAgreements();
                if (user != null) {
                    app.setUser(user);
                    for (UserAccount account : user.getAccounts()) {
                        // Balances are fetched one at a time, and any single failure ends the
                        // remaining steps through the catch below.
                        account.setBalance(api.getAccountBalance(account.getAccountId()));
                    }
                    // Runs after the loop, so every account's balance is filled before the current
                    // account is set.
                    app.setCurrentAccount(user.getPreferredAccount());
                    user.setAgreements(agreements);
                }
            }
        } catch (Throwable t) {
            Log.e(getClass().getSimpleName(), "Error logging in: ", t);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void params) {
        asyncTaskResponse.processFinish(params);
    }
}
