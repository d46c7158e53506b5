/*
 * Trades MSFT as bob on the equity trade screen. It checks the quote, position and buying power
 * shown for a typed symbol. It then runs the short-sell form's checks, where each missing field
 * gives a toast, and the two-way link between order value and quantity. Finally it goes through
 * the confirm dialog to place the order and checks the resulting open order and the empty-symbol
 * check.
 */
package com.briretix.mobile.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.view.KeyEvent;

import com.briretix.api.Order;
import com.briretix.mobile.R;
import com.briretix.mobile.order.OrderListType;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

public class EquityTradeTest extends TradeScreens {

    /** A typed symbol shows its quote, position and buying power; a short sell is checked, previewed, confirmed and placed. */
    @Test
    public void typedSymbolIsTradedThroughPreviewAndConfirm() throws Exception {
        openTrade(login("bob"));
        type(R.id.equity_trade_symbol_edit_text, "MSFT");
        // The company name and position are read only after the last price arrives, since they
        // load with the quote.
        await(() -> !text(R.id.equity_trade_last_price).isEmpty());
        assertEquals("Microsoft Corporation", text(R.id.equity_trade_company_name));
        await(() -> text(R.id.equity_trade_portfolio_number).equals("Long 40"));
        assertEquals("Buying power: 100,000.00", text(R.id.equity_trade_buying_power));

        // Submitting before a quantity is entered must be refused with a toast.
        click(R.id.doShortSell);
        assertEquals("Please enter a quantity.", ShadowToast.getTextOfLatestToast());
        type(R.id.equity_trade_limit_price, "500");
        type(R.id.equity_trade_order_value, "1500");
        // Quantity is recalculated from the order value on key-up: 1500 / 500 gives 3.
        activity().findViewById(R.id.equity_trade_order_value).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0));
        assertEquals("3", text(R.id.equity_trade_quantity));
        // the on-screen keyboard sends no key events
        activity().findViewById(R.id.equity_trade_quantity).requestFocus();
        // With the quantity field focused, typing 4 gives an order value of 4 × 500 = "2000.00".
        type(R.id.equity_trade_quantity, "4");
        assertEquals("2000.00", text(R.id.equity_trade_order_value));
        type(R.id.equity_trade_quantity, "3");
        // A stop-limit order also requires a stop price, which is why the next submit fails.
        click(R.id.equity_trade_order_type_stop_limit);
        click(R.id.doShortSell);
        assertEquals("Please enter a limit price and a stop price.", ShadowToast.getTextOfLatestToast());
        type(R.id.equity_trade_stop_price, "510");
        // These switches turn the duration into GTC and the fill type into AON, as the confirm
        // dialog then shows.
        click(R.id.equity_trade_duration_switch);
        click(R.id.equity_trade_fill_type_switch);
        click(R.id.doShortSell);

        // The confirm dialog is found by the tag "EquityTradeFragment", not by its own class.
        await(() -> activity().getFragmentManager().findFragmentByTag("EquityTradeFragment") != null);
        DialogFragment confirm = (DialogFragment) activity().getFragmentManager().findFragmentByTag("EquityTradeFragment");
        assertTrue(texts(confirm.getView()).containsAll(Arrays.asList("MSFT", "Short sell", "3", "Stop limit", "500.00", "GTC", "AON")));
        confirm.getView().findViewById(R.id.trade_order_confirm_dialog_place_order_test_view).performClick();
        awaitToast("Order placed: ");
        // The placed order adds 3 shares in one open order.
        await(() -> text(R.id.equity_trade_open_order_number).equals("Open: 3 in 1 order(s)"));
        List<Order> open = app().getOrderList(OrderListType.OPEN);
        assertEquals(1, open.size());
        assertEquals("GTC", open.get(0).getValidity());
        // The stored order has validity "GTC", and its all-or-none flag is stored as 1.
        assertEquals(1, open.get(0).getAon());

        // Clearing the symbol makes a buy fail the symbol check before any other field is checked.
        type(R.id.equity_trade_symbol_edit_text, "");
        click(R.id.doBuy);
        assertEquals("Please enter a symbol.", ShadowToast.getTextOfLatestToast());
    }
}
