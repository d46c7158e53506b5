/*
 * Shows portfolio entries as rows of a RecyclerView list, with one row per entry in the list
 * passed to the constructor. onCreateViewHolder inflates a row layout and records the parent's
 * context. ViewHolder caches the row's five TextViews, and onBindViewHolder fills them from the
 * entry at the given position using two shared number formats. The adapter keeps the caller's list
 * reference rather than a copy, so a caller that edits that list must call notifyDataSetChanged
 * for the rows to follow.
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

public class OptionTradePortfolioAdapter extends RecyclerView.Adapter<OptionTradePortfolioAdapter.ViewHolder> {

    /**
     * Whole-number format used for quantities; the constructor sets its fraction digits.
     */
    private final NumberFormat df0 = DecimalFormat.getInstance();
    /**
     * Fixed two-decimal format for money values; grouping separators follow the default locale.
     */
    private final NumberFormat df2 = DecimalFormat.getInstance();

    /**
     * Set on each onCreateViewHolder from the RecyclerView parent; onBindViewHolder does nothing
     * until it has been set.
     */
    private Context optionTradePortfolioAdapterContext;
    private List<PortfolioEntry> portfolioEntryList;

    /**
     * Constructor.
     *
     * @param portfolioEntryList The portfolio entry list.
     */
    OptionTradePortfolioAdapter(List<PortfolioEntry> portfolioEntryList) {
        // With both limits at 0, a quantity of 12.6 prints as 13. With both limits at 2, a value
        // of 1234.5 prints as 1,234.50 in an English locale.
        df0.setMaximumFractionDigits(0);
        df0.setMinimumFractionDigits(0);
        df2.setMaximumFractionDigits(2);
        df2.setMinimumFractionDigits(2);
        this.portfolioEntryList = portfolioEntryList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        optionTradePortfolioAdapterContext = parent.getContext();
        View view = LayoutInflater.from(optionTradePortfolioAdapterContext).inflate(
                R.layout.option_trade_portfolio_dialog_item,
                parent,
                false
        );

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Returns early when no row has been created yet, because the activity lookup below needs
        // a context.
        if (optionTradePortfolioAdapterContext == null) {
            return;
        }

        Activity activity = scanForActivity(optionTradePortfolioAdapterContext);
        OrbisApp orbisApp = (OrbisApp) activity.getApplication();
        if (orbisApp == null) {
            return;
        }

        // A stale position outside the list is skipped, which leaves the row's previous text in
        // place.
        if (position < 0 || position >= portfolioEntryList.size()) {
            return;
        }

        PortfolioEntry entry = portfolioEntryList.get(position);
        if (entry == null) {
            return;
        }

        // Each TextView is checked because findViewById yields null when the inflated layout lacks
        // that id; a missing view simply isn't filled.
        if (holder.optionTradePortfolioSymbol != null) {
            holder.optionTradePortfolioSymbol.setText(entry.getSymbol());
        }

        if (holder.optionTradePortfolioQuantity != null) {
            holder.optionTradePortfolioQuantity.setText(
                    df0.format(entry.getQuantity())
            );
        }

        // The price column shows the entry's days value, not its cost.
        if (holder.optionTradePortfolioPrice != null) {
            holder.optionTradePortfolioPrice.setText(
                    df2.format(entry.getDaysValue())
            );
        }

        if (holder.optionTradePortfolioCost != null) {
            holder.optionTradePortfolioCost.setText(
                    df2.format(entry.getCost())
            );
        }

        if (holder.optionTradePortfolioGain != null) {
            holder.optionTradePortfolioGain.setText(
                    df2.format(entry.getGain())
            );
        }

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        return portfolioEntryList == null ? 0 : portfolioEntryList.size();
    }

    /**
     * The view holder class.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView optionTradePortfolioSymbol;
        private TextView optionTradePortfolioQuantity;
        private TextView optionTradePortfolioPrice;
        private TextView optionTradePortfolioCost;
        private TextView optionTradePortfolioGain;

        /**
         * The ViewHolder constructor.
         * @param itemView the item view.
         */
        ViewHolder(View itemView) {
            // Views are looked up once here, so binding does not search the row's view tree again.
            super(itemView);
            optionTradePortfolioSymbol = itemView.findViewById(R.id.option_trade_portfolio_symbol);
            optionTradePortfolioQuantity = itemView.findViewById(R.id.option_trade_portfolio_quantity);
            optionTradePortfolioCost = itemView.findViewById(R.id.option_trade_portfolio_cost);
            optionTradePortfolioPrice = itemView.findViewById(R.id.option_trade_portfolio_price);
            optionTradePortfolioGain = itemView.findViewById(R.id.option_trade_portfolio_gain);
        }
    }

    /**
     * Scans for an Activity from a View context.
     *
     * @param context the context.
     * @return the activity, null if the context is null.
     */
    private Activity scanForActivity(Context context) {
        // Walks the ContextWrapper chain through getBaseContext until it reaches an Activity; for
        // example, a ContextThemeWrapper around an Activity is unwrapped one level. Returns null
        // once the chain ends in null.
        if (context == null) {
            return null;
        }
        return context instanceof Activity ? (Activity) context
                : scanForActivity(((ContextWrapper) context).getBaseContext());
    }
}
