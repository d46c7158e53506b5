/*
 * Loads the option expiry dates for the symbol given as the first execute argument and stores them
 * in OrbisApp together with their first date. On failure it warns only users allowed to trade
 * options; others get no message.
 */
package com.briretix.mobile.tasks;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.briretix.api.OptionChainDate;
import com.briretix.api.OrbisAPI;
import com.briretix.api.User;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;

/**
 * Task to obtain option chain date information for an underlying ticker symbol
 */
public class GetOptionChainDate extends AsyncTaskTemplate<OptionChainDate, Void> {
    // set variables
    public GetOptionChainDate(Fragment fragment) {
        super(fragment, null);
    }

    @Override
    public void preProcess() {
    }

    @Override
    public OptionChainDate process(OrbisApp orbisApp, OrbisAPI orbisAPI, String... params) throws JSONException, ParseException, IOException {
        // execute must be given at least one argument, or params[0] throws
        // ArrayIndexOutOfBoundsException, which the base class does not catch.
        return orbisAPI.getOptionChainDate(params[0]);
    }

    @Override
    public void processResult(OptionChainDate optionChainDate, Void unused, Fragment fragment, Throwable err) {
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }

        OrbisApp orbisApp = (OrbisApp) activity.getApplication();
        if (orbisApp == null) {
            return;
        }

        // Both values are written together, so the stored first date matches the stored chain.
        if (err == null && optionChainDate != null) {
            // set the option chain date in the orbis app
            orbisApp.setOptionChainDate(optionChainDate);

            // set the first date
            orbisApp.setFirstDate(optionChainDate.getFirst());
        } else {
            // display error message if user can trade options
            User user = orbisApp.getCurrentUser();
            if (user != null) {
                // With no current user, or a user without option trading, a failed lookup stays
                // silent.
                if (user.isOptionTrading()) {
                    Toast.makeText(activity, activity.getString(R.string.quoteOptionChainGetOptionDateErrorMessage), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public int getErrorMessage() {
        return R.string.quoteOptionChainGetOptionDateErrorMessage;
    }

}
