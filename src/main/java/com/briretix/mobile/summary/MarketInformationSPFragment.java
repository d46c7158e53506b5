/*
 * Shows the market summary for ticker "I:SPX", titled with the SP500 string resource.
 */
package com.briretix.mobile.summary;

import com.briretix.mobile.R;

public class MarketInformationSPFragment extends MarketInfoFragment {

    public static final String SP = "I:SPX";

    @Override
    public String getTicker() {
        return SP;
    }

    @Override
    public int getResourceId() {
        return R.string.SP500;
    }
}
