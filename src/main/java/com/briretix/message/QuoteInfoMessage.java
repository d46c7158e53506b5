/*
 * Turns a QuoteSource into two localized texts, a provider message and a source label, each read
 * from string resources through the stored Context. Both methods switch on the same four sources
 * and return an empty string for null or for any other value.
 */
package com.briretix.message;

import android.content.Context;

import com.briretix.api.QuoteSource;
import com.briretix.mobile.R;

public class QuoteInfoMessage implements QuoteProviderMessage, QuoteSourceMessage {

    private QuoteSource quoteSource;
    private Context context;

    public QuoteInfoMessage(Context context, QuoteSource quoteSource) {
        this.quoteSource = quoteSource;
        this.context = context;
    }

    @Override
    public String displayMessage() {
        // This guard is needed because a switch on a null enum throws NullPointerException.
        if(quoteSource == null) {
            return "";
        }
        switch (quoteSource) {
            case REALTIME:
                return context.getString(R.string.quote_provider_message_real_time);

            case DELAYED:
                return context.getString(R.string.quote_provider_message_20_min_delay);

            case BATS:
                // For BATS and CBOE1 the message comes from the quote_quote_ resources, not the
                // quote_provider_ ones that MarketInfoMessage uses for the same cases.
                return context.getString(R.string.quote_quote_message_real_time_BATS);

            case CBOE1:
                return context.getString(R.string.quote_quote_message_real_time_CBOE);

            default:
                return "";
        }
    }

    @Override
    public String displaySource() {
        if(quoteSource == null) {
            return "";
        }
        switch (quoteSource) {
            case REALTIME:
                return context.getString(R.string.quote_source_message_real_time);

            case DELAYED:
                return context.getString(R.string.quote_source_message_20_min_delay);

            case BATS:
                return context.getString(R.string.quote_source_message_real_time_BATS);

            case CBOE1:
                return context.getString(R.string.quote_source_message_real_time_CBOE);

            default:
                return "";
        }
    }
}
