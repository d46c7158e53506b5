/*
 * Binds a list of open option orders to rows that show symbol, quantity, action, order type and
 * expected price. The list is held by reference, so the owner edits it in place and then calls a
 * notify method. The context of the parent seen in onCreateViewHolder is stored and unwrapped to
 * an activity during binding, to read strings, colours and the application.
 */
package com.briretix.mobile.trade;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briretix.api.Order;
import com.briretix.api.OrderType;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

public class OptionTradeOpenOrderAdapter extends RecyclerView.Adapter<OptionTradeOpenOrderAdapter.ViewHolder> {

    private List<Order> openOrderList;
    /**
     * Quantity format with no fraction digits in the default locale: 10.0 shows "10" and 12.6
     * shows "13".
     */
    private final NumberFormat df0 = DecimalFormat.getInstance();
    /**
     * Price format fixed at two fraction digits: 1.5 shows "1.50" and 1234.567 shows "1,234.57" in
     * a US locale.
     */
    private final NumberFormat df2 = DecimalFormat.getInstance(); // rounded price
    private Context optionTradeOpenOrderContext;

    OptionTradeOpenOrderAdapter(List<Order> openOrderList) {
        df0.setMaximumFractionDigits(0);
        df0.setMinimumFractionDigits(0);
        df2.setMaximumFractionDigits(2);
        df2.setMinimumFractionDigits(2);
        this.openOrderList = openOrderList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // onBindViewHolder relies on this stored context, so binding does nothing until a holder
        // has been created.
        optionTradeOpenOrderContext = parent.getContext();
        final View optionOpenOrderView = LayoutInflater.from(optionTradeOpenOrderContext).inflate(R.layout.option_trade_open_order_dialog_item, parent, false);
        return new ViewHolder(optionOpenOrderView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (optionTradeOpenOrderContext == null) {
            return;
        }

        // The parent's context may be a wrapper, so it is unwrapped to reach the activity and its
        // application.
        Activity optionTradeOpenOrderActivity = scanForActivity(optionTradeOpenOrderContext);
        OrbisApp orbisApp = (OrbisApp) optionTradeOpenOrderActivity.getApplication();
        if (orbisApp == null) {
            return;
        }

        // Guards against positions outside the list, for example after the owner shrank it without
        // notifying.
        if (position < 0 || position >= openOrderList.size()) {
            return;
        }

        final Order openOrder = openOrderList.get(position);
        if (openOrder != null) {
            if (holder.optionTradeOpenOrderSymbol != null) {
                holder.optionTradeOpenOrderSymbol.setText(openOrder.getSymbol());
            }

            if (holder.optionTradeOpenOrderQuantity != null) {
                holder.optionTradeOpenOrderQuantity.setText(df0.format(openOrder.getQuantity()));
            }

            // Both buy actions share one text colour and both sell actions share the other.
            if (holder.optionTradeOpenOrderAction != null && openOrder.getActualTransaction() != null) {
                switch (openOrder.getActualTransaction()) {
                    case BUY_TO_OPEN:
                        holder.optionTradeOpenOrderAction.setText(optionTradeOpenOrderActivity.getString(R.string.option_trade_buy_to_open));
                        holder.optionTradeOpenOrderAction.setTextColor(ContextCompat.getColor(optionTradeOpenOrderActivity, R.color.open_pirce));
                        break;
                    case SELL_TO_CLOSE:
                        holder.optionTradeOpenOrderAction.setText(optionTradeOpenOrderActivity.getString(R.string.option_trade_sell_to_close));
                        holder.optionTradeOpenOrderAction.setTextColor(ContextCompat.getColor(optionTradeOpenOrderActivity, R.color.close_pirce));
                        break;
                    case SELL_TO_OPEN:
                        holder.optionTradeOpenOrderAction.setText(optionTradeOpenOrderActivity.getString(R.string.option_trade_sell_to_open));
                        holder.optionTradeOpenOrderAction.setTextColor(ContextCompat.getColor(optionTradeOpenOrderActivity, R.color.close_pirce));
                        break;
                    case BUY_TO_CLOSE:
                        holder.optionTradeOpenOrderAction.setText(optionTradeOpenOrderActivity.getString(R.string.option_trade_buy_to_close));
                        holder.optionTradeOpenOrderAction.setTextColor(ContextCompat.getColor(optionTradeOpenOrderActivity, R.color.open_pirce));
                        break;
                }
            }

            if (holder.optionTradeOpenOrderOrderType != null) {
                final OrderType orderType = openOrder.getOrderType();
                if (orderType != null) {
                    holder.optionTradeOpenOrderOrderType.setText(orderType.name);
                }
            }

            if (holder.optionTradeOpenOrderExpectedPrice != null) {
                holder.optionTradeOpenOrderExpectedPrice.setText(df2.format(openOrder.getExpectedPx()));
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return openOrderList == null ? 0 : openOrderList.size();
    }

    /**
     * Get activity
     * @param cont original context
     * @return the activity the context wraps, or null
     */
    private Activity scanForActivity(Context cont) {
        // Follows the ContextWrapper chain through getBaseContext until it reaches an Activity. It
        // returns null when the chain ends at null. A context that is neither an Activity nor a
        // ContextWrapper makes the cast throw ClassCastException.
        if (cont == null)
            return null;
        else if (cont instanceof Activity)
            return (Activity) cont;

        return scanForActivity(((ContextWrapper) cont).getBaseContext());
    }

    /**
     * view holder.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView optionTradeOpenOrderSymbol;
        private TextView optionTradeOpenOrderQuantity;
        private TextView optionTradeOpenOrderAction;
        private TextView optionTradeOpenOrderOrderType;
        private TextView optionTradeOpenOrderExpectedPrice;

        ViewHolder(View view) {
            super(view);
            // A lookup returns null when the layout lacks the id; the bind method checks each view
            // before use.
            optionTradeOpenOrderSymbol = view.findViewById(R.id.option_trade_open_order_symbol);
            optionTradeOpenOrderQuantity = view.findViewById(R.id.option_trade_open_order_quantity);
            optionTradeOpenOrderAction = view.findViewById(R.id.option_trade_open_order_action);
            optionTradeOpenOrderOrderType = view.findViewById(R.id.option_trade_open_order_type);
            optionTradeOpenOrderExpectedPrice = view.findViewById(R.id.option_trade_open_order_expected_price);
        }
    }
}
