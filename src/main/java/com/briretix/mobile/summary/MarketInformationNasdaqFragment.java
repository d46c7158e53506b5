/*
 * Shows the market summary for ticker "QQQ", titled with the Nasdaq string resource.
 */
package com.briretix.mobile.summary;

import com.briretix.mobile.R;

public class MarketInformationNasdaqFragment extends MarketInfoFragment {

    public static final String NAS = "QQQ";

    @Override
    public String getTicker() {
        return NAS;
    }

    @Override
    public int getResourceId() {
        return R.string.Nasdaq;
    }
}
