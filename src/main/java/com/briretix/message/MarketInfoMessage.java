/*
 * Turns a QuoteType into the localized provider message shown to the user. It looks up one string
 * resource per known type through the given Context, and a null or unlisted type yields an empty
 * string.
 */
package com.briretix.message;

import android.content.Context;

import com.briretix.api.QuoteType;
import com.briretix.mobile.R;

public class MarketInfoMessage implements QuoteProviderMessage {

    private QuoteType quoteType;
    private Context context;

    public MarketInfoMessage(Context context, QuoteType quoteType) {
        this.quoteType = quoteType;
        this.context = context;
    }

    @Override
    public String displayMessage() {
        // Null is checked first because a switch on a null enum throws NullPointerException.
        if(quoteType == null) {
            return "";
        }
        switch (quoteType) {
            case REALTIME:
                return context.getString(R.string.quote_provider_message_real_time);

            case DELAYED:
                return context.getString(R.string.quote_provider_message_20_min_delay);

            case BATS:
                return context.getString(R.string.quote_provider_message_real_time_BATS);

            case CBOE1:
                return context.getString(R.string.quote_provider_message_real_time_CBOE);

            default:
                return "";
        }
    }
}
