/*
 * Binds open orders into RecyclerView rows: symbol, whole-number quantity, a colored action label,
 * order type name and expected price with two decimals. The list is held by reference, so the
 * owner changes it and notifies the adapter instead of building a new one. onCreateViewHolder
 * stores the parent's context, and onBindViewHolder needs that context before it binds anything.
 * The bind step unwraps that context to reach the Activity used for strings and colors. Each field
 * is set only when its view exists in the row layout.
 */
package com.briretix.mobile.trade;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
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

public class EquityTradeOpenOrderAdapter extends RecyclerView.Adapter<EquityTradeOpenOrderAdapter.ViewHolder> {

    /**
     * Set each time a view holder is created; it stays null until onCreateViewHolder has run once.
     */
    private Context equityTradeOpenOrderContext;
    private List<Order> openOrderList;
    /**
     * df0 prints quantities with no decimals and df2 prints prices with exactly two, both using
     * the default locale's grouping. For example, 1234.5 gives 1,234 from df0 (half-even rounding)
     * and 1,234.50 from df2 in an English locale.
     */
    private final NumberFormat df0 = DecimalFormat.getInstance();
    private final NumberFormat df2 = DecimalFormat.getInstance();

    EquityTradeOpenOrderAdapter(List<Order> openOrderList) {
        df0.setMaximumFractionDigits(0);
        df0.setMinimumFractionDigits(0);
        df2.setMaximumFractionDigits(2);
        df2.setMinimumFractionDigits(2);
        // The list is assigned, not copied, so the caller's later edits show up after a notify
        // call.
        this.openOrderList = openOrderList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        equityTradeOpenOrderContext = parent.getContext();
        View view = LayoutInflater.from(equityTradeOpenOrderContext).inflate(R.layout.equity_trade_open_order_dialog_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // With no view holder created there is no context for strings and colors, so the row is
        // left as it is.
        if(equityTradeOpenOrderContext == null) {
            return;
        }

        Activity equityTradeOpenOrderActivity = scanForActivity(equityTradeOpenOrderContext);
        OrbisApp orbisApp = (OrbisApp) equityTradeOpenOrderActivity.getApplication();
        if(orbisApp == null) {
            return;
        }

        // Guards against positions outside the list, for example a bind after the list shrank but
        // before a notify.
        if(position < 0 || position >= openOrderList.size()) {
            return;
        }

        Order order = openOrderList.get(position);
        if(order == null) {
            return;
        }

        if(holder.equityTradeOpenOrderSymbol != null) {
            holder.equityTradeOpenOrderSymbol.setText(order.getSymbol());
        }

        if(holder.equityTradeOpenOrderQuantity != null) {
            holder.equityTradeOpenOrderQuantity.setText(df0.format(order.getQuantity()));
        }

        // BUY and BUY_TO_COVER use the open_pirce color, while SELL and SHORT_SELL use
        // close_pirce. Any other value, or a null transaction, leaves the text and color the row
        // already had, which a recycled holder may carry over from another order.
        if(holder.equityTradeOpenOrderAction != null) {
            if(order.getActualTransaction() != null) {
                switch (order.getActualTransaction()) {
                    case BUY:
                        holder.equityTradeOpenOrderAction.setText(equityTradeOpenOrderActivity.getString(R.string.equity_trade_buy));
                        holder.equityTradeOpenOrderAction.setTextColor(ContextCompat.getColor(equityTradeOpenOrderActivity, R.color.open_pirce));
                        break;
                    case SELL:
                        holder.equityTradeOpenOrderAction.setText(equityTradeOpenOrderActivity.getString(R.string.equity_trade_sell));
                        holder.equityTradeOpenOrderAction.setTextColor(ContextCompat.getColor(equityTradeOpenOrderActivity, R.color.close_pirce));
                        break;
                    case SHORT_SELL:
                        holder.equityTradeOpenOrderAction.setText(equityTradeOpenOrderActivity.getString(R.string.equity_trade_short_sell));
                        holder.equityTradeOpenOrderAction.setTextColor(ContextCompat.getColor(equityTradeOpenOrderActivity, R.color.close_pirce));
                        break;
                    case BUY_TO_COVER:
                        holder.equityTradeOpenOrderAction.setText(equityTradeOpenOrderActivity.getString(R.string.equity_trade_buy_to_cover));
                        holder.equityTradeOpenOrderAction.setTextColor(ContextCompat.getColor(equityTradeOpenOrderActivity, R.color.open_pirce));
                        break;
                    default:
                        break;
                }
            }
        }

        if(holder.equityTradeOpenOrderOrderType != null) {
            // Shows the name field of the order type. A null type leaves the earlier text in
            // place.
            OrderType orderType = order.getOrderType();
            if(orderType != null) {
                holder.equityTradeOpenOrderOrderType.setText(orderType.name);
            }
        }

        if(holder.equityTradeOpenOrderExpectedPrice != null) {
            holder.equityTradeOpenOrderExpectedPrice.setText(df2.format(order.getExpectedPx()));
        }
    }

    @Override
    public int getItemCount() {
        return openOrderList == null ? 0 : openOrderList.size();
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found, so a themed wrapper around an
     * Activity returns that Activity after one step. A null input gives null, and a context that
     * is neither an Activity nor a ContextWrapper throws ClassCastException.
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
     * Looks up the five text views once per inflated row. Any id missing from the layout leaves
     * that field null, which the bind step checks.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView equityTradeOpenOrderSymbol;
        private TextView equityTradeOpenOrderQuantity;
        private TextView equityTradeOpenOrderAction;
        private TextView equityTradeOpenOrderOrderType;
        private TextView equityTradeOpenOrderExpectedPrice;

        ViewHolder(View view) {
            super(view);

            equityTradeOpenOrderSymbol = (TextView) view.findViewById(R.id.equity_trade_open_order_symbol);
            equityTradeOpenOrderQuantity = (TextView) view.findViewById(R.id.equity_trade_open_order_quantity);
            equityTradeOpenOrderAction = (TextView) view.findViewById(R.id.equity_trade_open_order_action);
            equityTradeOpenOrderOrderType = (TextView) view.findViewById(R.id.equity_trade_open_order_type);
            equityTradeOpenOrderExpectedPrice = (TextView) view.findViewById(R.id.equity_trade_open_order_expected_price);
        }
    }
}
