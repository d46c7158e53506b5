/*
 * Requests the user's position for the symbol in the first execute argument, for the given
 * account, with the option flag set to true. A position with no error goes to setPortfolioLayout;
 * otherwise a toast shows the error message followed by the error.
 */
package com.briretix.mobile.tasks;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.briretix.api.OrbisAPI;
import com.briretix.api.UserPosition;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;

/**
 * Task to obtain option portfolio position information
 */
public class GetOptionPortfolioPosition extends AsyncTaskTemplate<UserPosition, Void> {
    private long accountId;

    // set variables
    public GetOptionPortfolioPosition(Fragment fragment, long accountId) {
        super(fragment, null);
        this.accountId = accountId;
    }

    @Override
    public void preProcess() {
    }

    @Override
    public UserPosition process(OrbisApp orbisApp, OrbisAPI orbisAPI, String... params) throws JSONException, ParseException, IOException {
        // The true flag is what separates this request from GetQuotePositionInformation, which
        // passes false to the same call.
        return orbisAPI.getUserPosition(params[0], true, accountId);
    }

    @Override
    public void processResult(UserPosition userPosition, Void unused, Fragment fragment, Throwable err) {
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }

        OrbisApp orbisApp = (OrbisApp) activity.getApplication();
        if (orbisApp == null) {
            return;
        }

        if (err == null && userPosition != null) {
            setPortfolioLayout(activity, userPosition);
        } else {
            // String concatenation appends err as is, so a null position returned without an
            // exception shows the word null after the message.
            Toast.makeText(activity, activity.getString(R.string.tradeCanNotGetUserPositionErrorMessage) + err, Toast.LENGTH_LONG).show();
        }
    }

    private void setPortfolioLayout(Activity activity, UserPosition position) {
    }

    @Override
    public int getErrorMessage() {
        return R.string.tradeCanNotGetUserPositionErrorMessage;
    }
}
