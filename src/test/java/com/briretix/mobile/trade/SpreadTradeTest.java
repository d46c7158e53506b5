/*
 * Drives the spread page of the Trade screen for bob. Once an underlying is typed, each leg takes
 * a contract from its option chain. The test moves both legs to the last expiry, raises the sell
 * leg's strike, checks the form's refusals and places a debit call spread through the confirm
 * dialog. Leg symbols are read from their text views by fixed offsets: 0 to 6 is the padded
 * underlying, 6 to 12 the expiry, 12 the put/call letter, and the full symbol is 21 characters.
 */
package com.briretix.mobile.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import com.briretix.host.Host;
import com.briretix.mobile.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class SpreadTradeTest extends TradeScreens {

    /** An underlying gives both legs; a debit call spread on the last expiry is checked, previewed, confirmed and placed. */
    @Test
    public void debitCallSpreadIsPreviewedConfirmedAndPlaced() throws Exception {
        openTrade(login("bob"));
        selectTab(R.id.tradePagerTabStrip, 1);
        selectTab(R.id.option_trade_pager_tab_strip, 1);
        type(R.id.spread_option_trade_symbol_edit_text, "AAPL");
        // Continue before the legs' chains have come is refused
        type(R.id.spread_option_trade_quantity, "1");
        click(R.id.spread_option_trade_continue_action);
        assertEquals(activity().getString(R.string.tradeSubmissionError) + activity().getString(R.string.tradeNoQuoteInformation),
                ShadowToast.getTextOfLatestToast());
        // The quantity is cleared again so that the later continue can show the quantity refusal.
        type(R.id.spread_option_trade_quantity, "");
        await(() -> text(R.id.spread_option_trade_buy_occ_symbol).startsWith("AAPL  ")
                && text(R.id.spread_option_trade_sell_occ_symbol).startsWith("AAPL  "));
        // Each leg's chain comes more than once (the page's load and each expiry's own); the last sets the strike.
        Host.run(2000);
        // These are the expiry digits of the buy leg's first symbol, used to tell when both legs
        // have moved off it.
        String first = text(R.id.spread_option_trade_buy_occ_symbol).substring(6, 12);
        for (int spinner : new int[]{R.id.spread_option_trade_buy_expire_data_spinner, R.id.spread_option_trade_sell_expire_data_spinner}) {
            Spinner expiries = activity().findViewById(spinner);
            // The last expiry must differ from the first, or the wait below never ends.
            expiries.setSelection(expiries.getCount() - 1);
        }
        await(() -> !text(R.id.spread_option_trade_buy_occ_symbol).startsWith(first, 6)
                && !text(R.id.spread_option_trade_sell_occ_symbol).startsWith(first, 6));
        click(R.id.sell_spread_option_trade_strike_price_up_action_image_view);
        String buy = text(R.id.spread_option_trade_buy_occ_symbol).substring(0, 21);
        String sell = text(R.id.spread_option_trade_sell_occ_symbol).substring(0, 21);
        // Both legs share underlying and expiry, so a greater sell string means a greater put/call
        // letter or, with the same letter, a higher zero-padded strike.
        assertTrue(buy.charAt(12) == 'C' && sell.compareTo(buy) > 0);

        click(R.id.spread_option_trade_continue_action);
        assertEquals("Please enter a quantity.", ShadowToast.getTextOfLatestToast());
        type(R.id.spread_option_trade_quantity, "1");
        click(R.id.spread_option_trade_order_type_debit_radio_button);
        click(R.id.spread_option_trade_continue_action);
        assertEquals("Please enter a spread price.", ShadowToast.getTextOfLatestToast());
        type(R.id.spread_option_trade_spread_price, "3.50");
        click(R.id.spread_option_trade_continue_action);

        await(() -> dialog() instanceof SpreadOptionTradeOrderConfirmDialog && dialog().getView() != null
                || ShadowToast.getTextOfLatestToast().startsWith("Could not"));
        // The latest toast is the assert's message, so a refused preview reports its own text.
        assertTrue(ShadowToast.getTextOfLatestToast(), dialog() instanceof SpreadOptionTradeOrderConfirmDialog);
        View confirm = dialog().getView();
        List<String> shown = texts(confirm);
        // The confirm dialog must show both full leg symbols.
        assertTrue(shown.contains(buy) && shown.contains(sell));
        confirm.findViewById(R.id.spread_option_trade_confirm_order_action).performClick();
        awaitToast("Order placed: ");

        // a new symbol drops the legs of the old one until its own chains come
        type(R.id.spread_option_trade_symbol_edit_text, "MSFT");
        // Quantity and spread price are given, so only MSFT's missing quotes can cause the
        // refusal.
        type(R.id.spread_option_trade_quantity, "1");
        type(R.id.spread_option_trade_spread_price, "3.50");
        click(R.id.spread_option_trade_continue_action);
        assertEquals(activity().getString(R.string.tradeSubmissionError) + activity().getString(R.string.tradeNoQuoteInformation),
                ShadowToast.getTextOfLatestToast());
    }
}
