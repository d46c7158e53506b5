/*
 * Checks the three dialogs that the equity trade screen opens from its boxes: portfolio, open
 * orders and quote. Setup places two MSFT limit buys directly through the API. The portfolio box
 * must list the held position with its value and cost, the open-order box must let an order be
 * cancelled, and a long press on the quote box must open a dialog whose chart has points. Opening
 * the screen, typing, clicking and closing dialogs are done through methods inherited from
 * TradeScreens.
 */
package com.briretix.mobile.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.briretix.api.EquityOrder;
import com.briretix.api.FillType;
import com.briretix.api.OrderType;
import com.briretix.api.PortfolioEntry;
import com.briretix.api.Transaction;
import com.briretix.api.Validity;
import com.briretix.mobile.R;
import com.github.mikephil.charting.charts.LineChart;

import org.junit.Test;

import java.util.Arrays;

public class EquityTradeDialogsTest extends TradeScreens {

    /** The portfolio box lists the position, the open-order box lists the orders to cancel, the quote box opens its chart. */
    @Test
    public void portfolioOpenOrderAndQuoteDialogs() throws Exception {
        // Bob is expected to hold 40 MSFT.
        openTrade(login("bob"));
        // Two limit buys of 2 and 3 shares give the expected "Open: 5 in 2 order(s)".
        placeLimitBuy(2);
        placeLimitBuy(3);
        type(R.id.equity_trade_symbol_edit_text, "MSFT");
        await(() -> text(R.id.equity_trade_open_order_number).equals("Open: 5 in 2 order(s)"));

        click(R.id.equity_trade_portfolio_box);
        RecyclerView positions = dialogList(R.id.equity_trade_portfolio_item_recycler_view);
        await(() -> positions.getChildCount() == 1);
        assertEquals("MSFT", texts(positions.getChildAt(0)).get(0));
        assertEquals("40", texts(positions.getChildAt(0)).get(1));
        // The app's MSFT position is formatted with "%,.2f", so a value of 12345.6 should appear
        // as "12,345.60".
        for (PortfolioEntry held : app().getPortfolio()) {
            if (held.getSymbol().equals("MSFT")) {  // price, then cost
                assertEquals(Arrays.asList(String.format("%,.2f", held.getDaysValue()), String.format("%,.2f", held.getCost())),
                        texts(positions.getChildAt(0)).subList(2, 4));
            }
        }
        closeDialog();

        click(R.id.equity_trade_open_order_box);
        // The limit price of 300 appears in the list as "300.00".
        cancelBySwipeThenElsewhere(dialogList(R.id.equity_trade_open_order_item_recycler_view), "300.00");
        closeDialog();

        // The quote dialog opens on a long click, not a plain click.
        activity().findViewById(R.id.equity_trade_quote_box).performLongClick();
        await(() -> quoteDialog() != null && quoteDialog().getView() != null);
        View quote = quoteDialog().getView();
        LineChart chart = quote.findViewById(R.id.trade_quote_box_chart);
        await(() -> chart.getData() != null && chart.getData().getDataSetByIndex(0).getEntryCount() > 0);
        assertTrue(texts(quote).contains("Microsoft Corporation"));
    }

    /**
     * Scans the activity's framework fragments and returns the first quote dialog, or null while
     * none is added, so await can poll it.
     */
    private static Fragment quoteDialog() {
        for (Fragment f : activity().getFragmentManager().getFragments()) {
            if (f instanceof TradeQuoteDialogFragment) {
                return f;
            }
        }
        return null;
    }

    /**
     * Places the order straight through the API for the current account, without the trade form,
     * so the open-order count and box have content to show.
     */
    private static void placeLimitBuy(long quantity) throws Exception {
        EquityOrder order = new EquityOrder();
        order.setSymbol("MSFT");
        order.setQuantity(quantity);
        order.setOrderType(OrderType.LIMIT);
        order.setLimitPrice(300);
        order.setTransaction(Transaction.BUY);
        order.setValidity(Validity.DAY);
        order.setFillType(FillType.ANY);
        app().createAPI().placeEquity(order, app().getCurrentAccount().getAccountId());
    }
}
