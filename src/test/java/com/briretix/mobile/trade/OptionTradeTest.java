/*
 * Drives the option page of the Trade screen for bob from end to end. It finds an option he holds
 * and selects that contract through the symbol, expiry and strike controls. It checks the form's
 * refusals and its quantity auto-fill, then places a sell-to-close limit order through the confirm
 * dialog. A second order for the same contract goes straight through the API, so the open-order
 * dialog holds the two rows that the shared swipe-and-cancel helper needs. Each step waits on the
 * screen's text, except where a chain is known to arrive twice.
 */
package com.briretix.mobile.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.Spinner;

import com.briretix.api.FillType;
import com.briretix.api.OptionOrder;
import com.briretix.api.OrderType;
import com.briretix.api.PortfolioEntry;
import com.briretix.api.Quote;
import com.briretix.api.Transaction;
import com.briretix.api.Validity;
import com.briretix.host.Host;
import com.briretix.mobile.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;

public class OptionTradeTest extends TradeScreens {

    /** The held call is found by underlying, expiry and strike, sold to close through preview and confirm; its boxes open their dialogs. */
    @Test
    public void heldCallIsSoldToCloseAndShownInItsBoxes() throws Exception {
        openTrade(login("bob"));
        PortfolioEntry held = null;
        // The last option entry in the portfolio is kept, so the test needs bob to hold at least
        // one option.
        for (PortfolioEntry entry : app().getPortfolio()) {
            if (entry.isOption()) {
                held = entry;
            }
        }
        Quote option = held.getQuote();
        selectTab(R.id.tradePagerTabStrip, 1);
        type(R.id.regular_option_trade_symbol_edit_text, "AAPL");
        Spinner expiries = activity().findViewById(R.id.regular_option_expiration_date_spinner);
        Spinner strikes = activity().findViewById(R.id.regular_option_strike_price_spinner);
        await(() -> strikes.getCount() > 0);
        // The first expiry's chain comes twice (the page's load and the spinner's); the held expiry is picked after both.
        Host.run(2000);
        // The expiry is formatted in the default locale's medium date style so that it can equal a
        // spinner item's text exactly.
        String expiry = DateFormat.getDateInstance(DateFormat.MEDIUM).format(option.getExpirationDate());
        for (int i = 0; i < expiries.getCount(); i++) {
            if (expiries.getItemAtPosition(i).equals(expiry)) {
                expiries.setSelection(i);
            }
        }
        String occ = held.getSymbol();
        // The first 13 characters are the padded underlying, the expiry and the put/call letter,
        // as in the format TradeRulesTest checks. Matching them means the held expiry's chain has
        // come, even before the strike is chosen.
        await(() -> text(R.id.option_trade_header_quote_information).startsWith(occ.substring(0, 13)));
        for (int i = 0; i < strikes.getCount(); i++) {
            if (strikes.getItemAtPosition(i).equals("190.00")) {
                strikes.setSelection(i);
            }
        }
        // A match on the whole symbol means the held contract itself, and not just its chain, is
        // now selected.
        await(() -> text(R.id.option_trade_header_quote_information).startsWith(occ));

        click(R.id.regular_option_trade_sell_to_close);
        assertEquals("Please enter a quantity.", ShadowToast.getTextOfLatestToast());
        // With a market order, typing an order value and sending a key-up on its field fills the
        // quantity from the value over the price. The assert only asks for a positive whole
        // number.
        click(R.id.regular_option_order_type_market);
        type(R.id.regular_option_order_value, "100000");
        activity().findViewById(R.id.regular_option_order_value).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0));
        assertTrue(text(R.id.regular_option_quantity).matches("[1-9][0-9]*"));
        // Switching to limit with a quantity of 1 leaves the limit price empty, which the next
        // click must refuse.
        click(R.id.regular_option_order_type_limit);
        type(R.id.regular_option_quantity, "1");
        click(R.id.regular_option_trade_sell_to_close);
        assertEquals("Please enter a limit price.", ShadowToast.getTextOfLatestToast());
        type(R.id.regular_option_limit_price, "500");
        click(R.id.regular_option_trade_sell_to_close);

        await(() -> activity().getFragmentManager().findFragmentByTag("RegularOptionTradeFragment") != null);
        // This confirm dialog is a framework DialogFragment, so it is found by tag on the
        // framework fragment manager and not through the support dialog() helper.
        DialogFragment confirm = (DialogFragment) activity().getFragmentManager().findFragmentByTag("RegularOptionTradeFragment");
        assertTrue(texts(confirm.getView()).contains("Sell to close"));
        confirm.getView().findViewById(R.id.trade_order_confirm_dialog_place_order_test_view).performClick();
        awaitToast("Order placed: ");
        await(() -> text(R.id.option_trade_open_order_number).equals("Open: 1 in 1 order(s)"));

        click(R.id.option_trade_portfolio_box);
        RecyclerView positions = dialogList(R.id.option_trade_portfolio_item_recycler_view);
        await(() -> positions.getChildCount() == 1);
        assertEquals(occ, texts(positions.getChildAt(0)).get(0));
        // The position row's second text is its quantity, which must read 2.
        assertEquals("2", texts(positions.getChildAt(0)).get(1));
        closeDialog();

        // A second order for the same contract at 600 is placed through the API. The open-order
        // dialog then shows the UI's order at 500 and this one, the two rows the cancel helper
        // requires.
        placeSellToClose(option, 600);
        click(R.id.option_trade_open_order_box);
        cancelBySwipeThenElsewhere(dialogList(R.id.option_trade_open_order_item_recycler_view), "600.00");
    }

    /**
     * Builds a one-contract day limit sell-to-close order with the contract fields copied from the
     * quote, and places it for the current account; API failures propagate as exceptions.
     */
    private static void placeSellToClose(Quote option, double limit) throws Exception {
        OptionOrder order = new OptionOrder();
        order.setSymbol(option.getSymbol());
        order.setUnderlyingSymbol(option.getUnderlyingSymbol());
        order.setExpirationDate(option.getExpirationDate());
        order.setStrikePrice(option.getStrikePrice());
        order.setQuantity(1);
        order.setOrderType(OrderType.LIMIT);
        order.setLimitPrice(limit);
        order.setTransaction(Transaction.SELL_TO_CLOSE);
        order.setValidity(Validity.DAY);
        order.setFillType(FillType.ANY);
        app().createAPI().placeOption(order, app().getCurrentAccount().getAccountId());
    }
}
