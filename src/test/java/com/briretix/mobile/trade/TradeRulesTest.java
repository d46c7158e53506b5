/*
 * Runs the two fill methods and the symbol formatter directly on bare EditText fields under
 * Robolectric, with no screen. Each fill call reads and writes the shared quantity, value, limit
 * and stop fields, so a test's earlier field settings carry into its later calls.
 */
package com.briretix.mobile.trade;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.briretix.api.OrderType;
import com.briretix.api.PutOrCall;
import com.briretix.api.Quote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.GregorianCalendar;

/** The rules the trade pages rest on: order value and quantity auto-fill, and the option symbol. */
@RunWith(RobolectricTestRunner.class)
public class TradeRulesTest {
    private final TradeAutoFillUp fill = new TradeAutoFillUp();
    /**
     * JUnit makes a new instance for each test, so all four fields start empty in every test.
     */
    private final EditText quantity = field(), value = field(), limit = field(), stop = field();

    private static EditText field() {
        return new EditText(RuntimeEnvironment.getApplication());
    }

    private static Quote quote(double last) {
        Quote quote = new Quote();
        quote.setLastPrice(last);
        return quote;
    }

    private String valueFor(OrderType type, String shares, boolean perContract) {
        quantity.setText(shares);
        // The last price is always 12.5; perContract chooses between a value per share and a value
        // per contract.
        fill.orderValueAutoInput(quote(12.5), type, quantity, value, limit, stop, perContract);
        return value.getText().toString();
    }

    private String quantityFor(OrderType type, String orderValue) {
        value.setText(orderValue);
        // The quantity is preset to "7", so a result of 7 shows that the fill left it untouched.
        quantity.setText("7");
        fill.quantityUpdate(quote(12.5), type, limit, stop, quantity, value);
        return quantity.getText().toString();
    }

    @Test
    public void orderValueIsPriceOfTheOrderTypeTimesQuantity() {
        limit.setText("10");
        stop.setText("11");
        // 3 × 12.5 = 37.50; per contract the value is a hundred times that, 3750.00.
        assertEquals("37.50", valueFor(OrderType.MARKET, "3", false));
        assertEquals("3750.00", valueFor(OrderType.MARKET, "3", true));
        // Limit and stop-limit orders are priced at the limit, 4 × 10 = 40.00; a stop order at the
        // stop, 4 × 11 = 44.00.
        assertEquals("40.00", valueFor(OrderType.LIMIT, "4", false));
        assertEquals("40.00", valueFor(OrderType.STOP_LIMIT, "4", false));
        assertEquals("44.00", valueFor(OrderType.STOP, "4", false));
        // An empty quantity, or an empty price for the order type, leaves the value empty.
        assertEquals("", valueFor(OrderType.LIMIT, "", false));
        limit.setText("");
        assertEquals("", valueFor(OrderType.LIMIT, "4", false));
    }

    @Test
    public void quantityIsOrderValueOverThePriceOnceThatPriceIsGiven() {
        // 1000 / 12.5 = 80. Then 12 / 12.5 = 0.96 is below one share, and the quantity is emptied.
        assertEquals("80", quantityFor(OrderType.MARKET, "1000"));
        assertEquals("", quantityFor(OrderType.MARKET, "12"));
        // Without a limit or stop price, the fill leaves the quantity at its preset 7.
        assertEquals("7", quantityFor(OrderType.LIMIT, "1000"));
        assertEquals("7", quantityFor(OrderType.STOP, "1000"));
        limit.setText("33");
        // 1000 / 33 ≈ 30.3 gives 30. Stop-limit also uses the limit, while a stop order still has
        // no price.
        assertEquals("30", quantityFor(OrderType.LIMIT, "1000"));
        assertEquals("30", quantityFor(OrderType.STOP_LIMIT, "1000"));
        assertEquals("7", quantityFor(OrderType.STOP, "1000"));
        stop.setText("40");
        // 1000 / 40 = 25.
        assertEquals("25", quantityFor(OrderType.STOP, "1000"));
    }

    @Test
    public void optionSymbolIsUnderlyingExpiryPutOrCallAndStrike() {
        Quote call = new Quote();
        call.setOption(true);
        call.setUnderlyingSymbol("AAPL");
        // Calendar months count from 0, so 8 is September, written 0918 in the symbol.
        call.setExpirationDate(new GregorianCalendar(2015, 8, 18).getTime());
        call.setPutOrCall(PutOrCall.Call);
        call.setStrikePrice(560);
        // The underlying is padded to six characters, followed by the yymmdd expiry, C or P, and
        // the strike times 1000 in eight digits.
        assertEquals("AAPL  150918C00560000", OptionSymbolFormat.format(call));
        call.setUnderlyingSymbol("GOOGLE");
        call.setPutOrCall(PutOrCall.Put);
        call.setStrikePrice(12.5);
        assertEquals("GOOGLE150918P00012500", OptionSymbolFormat.format(call));
        call.setStrikePrice(8.12);  // 8119.99... once times 1000
        // The expected digits show that the strike is rounded, not cut down.
        assertEquals("GOOGLE150918P00008120", OptionSymbolFormat.format(call));
        call.setOption(false);
        // A quote that is not an option, or no quote at all, gives an empty symbol.
        assertEquals("", OptionSymbolFormat.format(call));
        assertEquals("", OptionSymbolFormat.format(null));
    }
}
