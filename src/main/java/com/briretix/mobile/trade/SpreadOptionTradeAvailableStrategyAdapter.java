/*
 * Lists available spread strategies as RecyclerView rows, where each strategy is a pair of buy and
 * sell option quotes. onCreateViewHolder records the parent's context and inflates the row.
 * ViewHolder looks up the symbol field and the buy and sell detail fields, and onBindViewHolder
 * writes a symbol taken from the pair at the given position. The item list is held by reference
 * and read at bind time; it may be null, and then no rows are shown.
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

import com.briretix.api.Quote;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class SpreadOptionTradeAvailableStrategyAdapter extends RecyclerView.Adapter<SpreadOptionTradeAvailableStrategyAdapter.ViewHolder>{

    /**
     * The constructor configures these two formats: one with no decimals and one with exactly two
     * decimals.
     */
    private final NumberFormat df0 = DecimalFormat.getInstance();
    private final NumberFormat df2 = DecimalFormat.getInstance();

    /**
     * Captured from the parent in onCreateViewHolder; binding is skipped while it is still null.
     */
    private Context spreadOptionTradeAvailableStrategyDialogFragmentContext;
    private List<SpreadOptionTradeAvailableStrategyItem> spreadOptionTradeAvailableStrategyItems;
    /**
     * Medium-length date format for the default locale.
     */
    private DateFormat maturityDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

    /**
     * Constructor
     *
     * @param spreadOptionTradeAvailableStrategyItems the available strategy items.
     */
    SpreadOptionTradeAvailableStrategyAdapter(List<SpreadOptionTradeAvailableStrategyItem> spreadOptionTradeAvailableStrategyItems) {
        this.spreadOptionTradeAvailableStrategyItems = spreadOptionTradeAvailableStrategyItems;
        df0.setMaximumFractionDigits(0);
        df0.setMinimumFractionDigits(0);
        df2.setMaximumFractionDigits(2);
        df2.setMinimumFractionDigits(2);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        spreadOptionTradeAvailableStrategyDialogFragmentContext = parent.getContext();
        // Inflated without attaching to the parent, because RecyclerView attaches rows itself.
        View view = LayoutInflater.from(spreadOptionTradeAvailableStrategyDialogFragmentContext).inflate(
                R.layout.option_trade_open_order_dialog_item,
                parent,
                false
        );

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Rows are bound only after a view holder has set the context.
        if (spreadOptionTradeAvailableStrategyDialogFragmentContext == null) {
            return;
        }

        Activity activity = scanForActivity(spreadOptionTradeAvailableStrategyDialogFragmentContext);
        OrbisApp orbisApp = (OrbisApp) activity.getApplication();
        if (orbisApp == null) {
            return;
        }

        // A position outside the list is ignored, which leaves the row as it was.
        if (position < 0 || position >= spreadOptionTradeAvailableStrategyItems.size()) {
            return;
        }

        SpreadOptionTradeAvailableStrategyItem item = spreadOptionTradeAvailableStrategyItems.get(position);
        if (item == null) {
            return;
        }

        // Either leg may be null; when both are null the symbol text is cleared.
        Quote buyQuote = item.getBuyQuote();
        Quote sellQuote = item.getSellQuote();

        // Clearing matters because holders are recycled; without it, a row could keep the previous
        // item's symbol.
        if (buyQuote == null && sellQuote == null && holder.spreadOptionTradeAvailableStrategySymbol != null) {
            holder.spreadOptionTradeAvailableStrategySymbol.setText("");
        }

        // The three checks run in order, so when both legs exist the sell symbol overwrites the
        // buy one: buy X and sell Y shows Y.
        if (buyQuote != null && holder.spreadOptionTradeAvailableStrategySymbol != null) {
            holder.spreadOptionTradeAvailableStrategySymbol.setText(buyQuote.getSymbol());
        }

        if (sellQuote != null && holder.spreadOptionTradeAvailableStrategySymbol != null) {
            holder.spreadOptionTradeAvailableStrategySymbol.setText(sellQuote.getSymbol());
        }

    }

    @Override
    public int getItemCount() {
        // A null list means zero rows, so onBindViewHolder is never called on a null list.
        return spreadOptionTradeAvailableStrategyItems == null ? 0 : spreadOptionTradeAvailableStrategyItems.size();
    }

    /**
     * The view holder class.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Receives the symbol chosen in onBindViewHolder.
         */
        private TextView spreadOptionTradeAvailableStrategySymbol;

        /**
         * Buy
         */
        private TextView spreadOptionTradeAvailableStrategyBuyOrderMaturityDate;
        private TextView spreadOptionTradeAvailableStrateryBuyOrderStrikePrice;
        private TextView spreadOptionTradeAvailableStrateryBuyOrderCost;
        private TextView spreadOptionTradeAvailableStrateryBuyOrderQuantity;

        /**
         * Sell
         */
        private TextView spreadOptionTradeAvailableStraterySellOrderMaturityDate;
        private TextView spreadOptionTradeAvailableStraterySellOrderStrikePrice;
        private TextView spreadOptionTradeAvailableStraterySellOrderCost;
        private TextView spreadOptionTradeAvailableStraterySellOrderQuantity;


        /**
         * The ViewHolder constructor.
         * @param itemView the item view.
         */
        public ViewHolder(View itemView) {
            // Each lookup yields null if the row layout has no view with that id, which is why
            // binding checks the field before using it.
            super(itemView);
            spreadOptionTradeAvailableStrategySymbol = itemView.findViewById(R.id.spread_option_trade_available_strategy_symbol);

            spreadOptionTradeAvailableStrategyBuyOrderMaturityDate = itemView.findViewById(R.id.spread_option_trade_available_strategy_buy_order_maturity_date);
            spreadOptionTradeAvailableStrateryBuyOrderStrikePrice = itemView.findViewById(R.id.spread_option_trade_available_strategy_buy_order_strike_price);
            spreadOptionTradeAvailableStrateryBuyOrderCost = itemView.findViewById(R.id.spread_option_trade_available_strategy_buy_order_cost);
            spreadOptionTradeAvailableStrateryBuyOrderQuantity = itemView.findViewById(R.id.spread_option_trade_available_strategy_buy_order_quantity);

            spreadOptionTradeAvailableStraterySellOrderMaturityDate = itemView.findViewById(R.id.spread_option_trade_available_strategy_sell_order_maturity_date);
            spreadOptionTradeAvailableStraterySellOrderStrikePrice = itemView.findViewById(R.id.spread_option_trade_available_strategy_sell_order_strike_price);
            spreadOptionTradeAvailableStraterySellOrderCost = itemView.findViewById(R.id.spread_option_trade_available_strategy_sell_order_cost);
            spreadOptionTradeAvailableStraterySellOrderQuantity = itemView.findViewById(R.id.spread_option_trade_available_strategy_sell_order_quantity);
        }
    }

    /**
     * Scans for an Activity from a View context.
     *
     * @param context the context.
     * @return the activity, null if the context is null.
     */
    private Activity scanForActivity(Context context) {
        // Recursively unwraps ContextWrapper base contexts until it finds an Activity; a null
        // context ends the search with null.
        if (context == null) {
            return null;
        }
        return context instanceof Activity ? (Activity) context
                : scanForActivity(((ContextWrapper) context).getBaseContext());
    }
}
