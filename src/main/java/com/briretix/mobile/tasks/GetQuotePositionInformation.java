/*
 * Loads the user's position, with the option flag false, in the symbol given as the first execute
 * argument for one account. It then writes a long and short summary into the trade screen's
 * portfolio text view and ticks its checkbox when any position exists. An error or a null position
 * shows a toast with the error appended.
 */
package com.briretix.mobile.tasks;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.briretix.api.OrbisAPI;
import com.briretix.api.UserPosition;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

import org.json.JSONException;

/**
 * Task to obtain position information for a quote
 */
public class GetQuotePositionInformation extends AsyncTaskTemplate<UserPosition, Void> {
    private long accountId;

    // set variables
    public GetQuotePositionInformation(Fragment fragment, long accountId) {
        super(fragment, null);
        this.accountId = accountId;
    }

    @Override
    public void preProcess() {
    }

    @Override
    public UserPosition process(OrbisApp orbisApp, OrbisAPI orbisAPI, String... params) throws JSONException, ParseException, IOException {
        return orbisAPI.getUserPosition(params[0], false, accountId);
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
            Toast.makeText(activity, activity.getString(R.string.tradeCanNotGetUserPositionErrorMessage) + err, Toast.LENGTH_LONG).show();
        }
    }

    private void setPortfolioLayout(Activity activity, UserPosition position) {
        // we want to display the statement if there is a long/short position otherwise dont display
        TextView portfolioNumberTextView = (TextView) activity.findViewById(R.id.equity_trade_portfolio_number);
        CheckBox portfolioCheckBox = (CheckBox) activity.findViewById(R.id.equity_trade_portfolio_check_box);

        // If either view is missing, the trade layout isn't on screen, so nothing is changed.
        if (portfolioCheckBox == null || portfolioNumberTextView == null) {
            return;
        }
        // Whole numbers only, with the locale's grouping; for example, 1500 becomes 1,500 in an
        // English locale.
        NumberFormat formatter = DecimalFormat.getInstance();
        formatter.setMaximumFractionDigits(0);
        formatter.setMinimumFractionDigits(0);
        // Cash and margin longs are summed; for example, 100 cash plus 50 margin gives a long of
        // 150.
        long totalLongAmount = position.getTotalLongCash() + position.getTotalLongMargin();
        // Negated before formatting, so a getTotalShort of -200 shows as 200, and 200 would show
        // as -200.
        long totalShortAmount = -position.getTotalShort();

        String longString = formatter.format(totalLongAmount);
        String shortString = formatter.format(totalShortAmount);

        String portfolioNumberString = null;
        // Three cases: both zero clears the text and unticks the box, exactly one non-zero shows
        // just that side, and both non-zero shows the long text, a space, then the short text.
        if (totalLongAmount == 0 || totalShortAmount == 0) {
            if (totalLongAmount == 0 && totalShortAmount == 0) {
                portfolioNumberString = null;
                portfolioCheckBox.setChecked(false);
            }

            // In this branch at most one of the two amounts is non-zero, so at most one of these
            // two ifs can fire.
            if (totalLongAmount != 0) {
                portfolioNumberString = activity.getString(R.string.tradeUserLongPositionText, longString);
                portfolioCheckBox.setChecked(true);
            }

            if (totalShortAmount != 0) {
                portfolioNumberString = activity.getString(R.string.tradeUserShortPositionText, shortString);
                portfolioCheckBox.setChecked(true);
            }
        } else {
            portfolioNumberString = activity.getString(R.string.tradeUserLongPositionText, longString) + " " + activity.getString(R.string.tradeUserShortPositionText, shortString);
            portfolioCheckBox.setChecked(true);
        }
        // A null string blanks the text view when there is no position.
        portfolioNumberTextView.setText(portfolioNumberString);
    }

    @Override
    public int getErrorMessage() {
        return R.string.tradeCanNotGetUserPositionErrorMessage;
    }
}
