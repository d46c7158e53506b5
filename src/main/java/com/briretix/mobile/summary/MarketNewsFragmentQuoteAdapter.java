/*
 * Binds each related quote to a row showing its symbol, outlined as rising or falling by the sign
 * of its change. It reads the list it was constructed with directly, so items added to that list
 * by the owner appear once the adapter is notified.
 */
package com.briretix.mobile.summary;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briretix.api.Quote;
import com.briretix.mobile.R;

import java.util.List;

/**
 * This adapter is use for binding market news related quote.
 *
 */
public class MarketNewsFragmentQuoteAdapter extends RecyclerView.Adapter<MarketNewsFragmentQuoteAdapter.ViewHolder> {

    /**
     * Same list instance the fragment passes in, not a copy.
     */
    private List<Quote> quotes;

    /**
     * Captured from the parent when the first row is created and reused for drawables in later
     * binds.
     */
    private Context marketNewsFragmentQuoteAdapterContext;
    /**
     * View holder for a news related quote symbol
     *
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView summaryNewsQuoteSymbol;

        ViewHolder(View view) {

            super(view);
            summaryNewsQuoteSymbol = view.findViewById((R.id.summary_news_quote_symbol));
        }
    }

    MarketNewsFragmentQuoteAdapter(List<Quote> quotes) {
        this.quotes = quotes;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.summary_news_quote_row, parent, false);

        marketNewsFragmentQuoteAdapterContext = parent.getContext();
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Binding before any row was created has no context for drawables, so the row is left as
        // is.
        if (marketNewsFragmentQuoteAdapterContext == null) {
            return;
        }

        if (position >= 0 && position < quotes.size()) {

            // Zero counts as rising: a change of 0.0 gets the rise outline, -0.5 the fail outline.
            if (quotes.get(position).getChange() >= 0) {
                holder.summaryNewsQuoteSymbol.setBackground(ContextCompat.getDrawable(marketNewsFragmentQuoteAdapterContext, R.drawable.market_news_quote_rise_outline));
            } else {
                holder.summaryNewsQuoteSymbol.setBackground(ContextCompat.getDrawable(marketNewsFragmentQuoteAdapterContext, R.drawable.market_news_quote_fail_outline));
            }

            holder.summaryNewsQuoteSymbol.setText(quotes.get(position).getSymbol());
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports no rows instead of throwing.
        if (quotes == null) {
            return 0;
        } else {
            return quotes.size();
        }
    }
}
