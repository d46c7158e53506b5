/*
 * Binds portfolio entries into RecyclerView rows showing symbol, quantity with no decimals, and
 * day value, cost and gain with two decimals each. The entry list is kept by reference, so the
 * owner refreshes rows by changing it and notifying the adapter. onCreateViewHolder records the
 * parent's context, which onBindViewHolder requires before binding. The Activity is found by
 * unwrapping that context, and missing row views are skipped field by field.
 */
package com.briretix.mobile.trade;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briretix.api.PortfolioEntry;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

public class EquityTradePortfolioAdapter extends RecyclerView.Adapter<EquityTradePortfolioAdapter.ViewHolder> {

    private Context equityTradePortfolioAdapterContext;
    private List<PortfolioEntry> portfolioEntryList;
    /**
     * df0 rounds to whole units and df2 always shows two decimals, so 12.3 becomes 12.30 and
     * -0.456 becomes -0.46 under df2.
     */
    private final NumberFormat df0 = DecimalFormat.getInstance();
    private final NumberFormat df2 = DecimalFormat.getInstance();

    EquityTradePortfolioAdapter(List<PortfolioEntry> portfolioEntryList) {
        df0.setMaximumFractionDigits(0);
        df0.setMinimumFractionDigits(0);
        df2.setMaximumFractionDigits(2);
        df2.setMinimumFractionDigits(2);
        // The list is assigned, not copied, so changes made by the caller appear after a notify
        // call.
        this.portfolioEntryList = portfolioEntryList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        equityTradePortfolioAdapterContext = parent.getContext();
        View view = LayoutInflater.from(equityTradePortfolioAdapterContext).inflate(R.layout.equity_trade_portfolio_dialog_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // No context yet means no view holder was created, so nothing is bound.
        if(equityTradePortfolioAdapterContext == null) {
            return;
        }

        Activity equityTradePortfolioActivity = scanForActivity(equityTradePortfolioAdapterContext);
        OrbisApp orbisApp = (OrbisApp) equityTradePortfolioActivity.getApplication();
        if(orbisApp == null) {
            return;
        }

        // Positions out of range, such as a bind after the list shrank but before a notify, leave
        // the row untouched.
        if(position < 0 || position >= portfolioEntryList.size()) {
            return;
        }

        PortfolioEntry portfolioEntry = portfolioEntryList.get(position);
        if(portfolioEntry == null) {
            return;
        }

        if(holder.equityTradePortfolioSymbol != null) {
            holder.equityTradePortfolioSymbol.setText(portfolioEntry.getSymbol());
        }

        if(holder.equityTradePortfolioQuantity != null) {
            holder.equityTradePortfolioQuantity.setText(df0.format(portfolioEntry.getQuantity()));
        }

        // The view with the price id shows the entry's getDaysValue.
        if(holder.equityTradePortfolioPrice != null) {
            holder.equityTradePortfolioPrice.setText(df2.format(portfolioEntry.getDaysValue()));
        }

        if(holder.equityTradePortfolioCost != null) {
            holder.equityTradePortfolioCost.setText(df2.format(portfolioEntry.getCost()));
        }

        if(holder.equityTradePortfolioGain != null) {
            holder.equityTradePortfolioGain.setText(df2.format(portfolioEntry.getGain()));
        }
    }

    @Override
    public int getItemCount() {
        return portfolioEntryList == null ? 0 : portfolioEntryList.size();
    }

    /**
     * Walks ContextWrapper base contexts until an Activity is reached. A null input gives null,
     * and a context that is neither an Activity nor a ContextWrapper throws ClassCastException.
     */
    private Activity scanForActivity(Context context) {
        if(context == null) {
            return null;
        }

        if (context instanceof Activity) {
            return (Activity) context;
        }

        return scanForActivity(((ContextWrapper) context).getBaseContext());
    }

    /**
     * Resolves the five text views once per inflated row, so binding does not search the layout
     * each time. Ids absent from the layout stay null and are skipped when binding.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView equityTradePortfolioSymbol;
        private TextView equityTradePortfolioQuantity;
        private TextView equityTradePortfolioCost;
        private TextView equityTradePortfolioPrice;
        private TextView equityTradePortfolioGain;

        ViewHolder(View view) {
            super(view);

            equityTradePortfolioSymbol = (TextView) view.findViewById(R.id.equity_trade_portfolio_symbol);
            equityTradePortfolioQuantity = (TextView) view.findViewById(R.id.equity_trade_portfolio_quantity);
            equityTradePortfolioCost = (TextView) view.findViewById(R.id.equity_trade_portfolio_cost);
            equityTradePortfolioPrice = (TextView) view.findViewById(R.id.equity_trade_portfolio_price);
            equityTradePortfolioGain = (TextView) view.findViewById(R.id.equity_trade_portfolio_gain);
        }
    }
}
