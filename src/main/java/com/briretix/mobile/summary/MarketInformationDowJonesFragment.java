/*
 * Shows the market summary for ticker "I:DJI", titled with the DowJones string resource.
 */
package com.briretix.mobile.summary;

import com.briretix.mobile.R;

public class MarketInformationDowJonesFragment extends MarketInfoFragment {

    public static final String DOW = "I:DJI";

    @Override
    public String getTicker() {
        return DOW;
    }

    @Override
    public int getResourceId() {
        return R.string.DowJones;
    }
}
