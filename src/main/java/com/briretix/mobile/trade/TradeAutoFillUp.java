/*
 * Keeps an order form's share count and order value in step. quantityUpdate derives a whole share
 * count from order value divided by price, and orderValueUpdate derives order value from shares
 * times price. Both choose the price by order type through getOrderValueNumber and read each box
 * through locale-aware parsers that turn blank or unreadable text into 0. The update methods
 * decide whether a recompute is due, and the AutoInput methods do the work, clearing a box rather
 * than showing zero.
 */
package com.briretix.mobile.trade;

import android.util.Log;
import android.widget.EditText;

import com.briretix.api.OrderType;
import com.briretix.api.Quote;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

class TradeAutoFillUp {
    /**
     * Shared by the three input parsers, each of which turns grouping off before parsing. It
     * follows the device locale, so where a comma is the decimal mark, "1,5" reads as 1.5.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
    private DecimalFormat nf2 = new DecimalFormat("#.00"); //格式化到小数点后两位
    /**
     * Writes the share count as a bare integer with no grouping, e.g. 1500 becomes "1500".
     */
    private DecimalFormat nf0 = new DecimalFormat("#");

    /**
     * Divides the parsed order value by the type's price and writes the result, truncated, to the
     * share box. Example: value 1000 at price 30 gives 33.33, written as 33. A price of 0 clears
     * the box before any division can happen. A result of 0, from a blank value or a value below
     * one share's price, also clears it.
     */
    void quantityAutoInput(final Quote quote, final OrderType type, final EditText shareEditText, final EditText orderValueEditText, final EditText limitPriceEditText, final EditText stopPriceEditText) throws NumberFormatException {
        if (type != null && quote != null && orderValueEditText != null) {
            double orderValue = formatInputOrderValue(orderValueEditText.getText().toString());
            double orderValueNumber = getOrderValueNumber(quote, type, limitPriceEditText, stopPriceEditText);
            if (shareEditText != null) {
                if (orderValueNumber == 0.0) { //价格为0的时候清空数量
                    shareEditText.setText(null);
                } else {
                    long quantity = calculateQuantity(orderValue, orderValueNumber);

                    if (quantity > 0) {
                        shareEditText.setText(nf0.format(quantity));
                    } else {
                        shareEditText.setText(null);
                    }
                }
            }
        }
    }

    /**
     * Recomputes the share count only when the price that the type depends on is filled in. type
     * must not be null, because switching on a null enum throws NullPointerException.
     */
    void quantityUpdate(final Quote quote, final OrderType type, final EditText limitPriceEditText, final EditText stopPriceEditText, final EditText shareEditText, final EditText orderValueEditText) throws NumberFormatException {
        boolean flag = false;

        switch (type) {
            // LIMIT and STOP_LIMIT wait until the limit price holds text, STOP until the stop
            // price does, and MARKET or any other type recomputes at once.
            case LIMIT:
                if (limitPriceEditText != null && !limitPriceEditText.getText().toString().equals("")) {
                    flag = true;
                }
                break;
            case STOP:
                if (stopPriceEditText != null && !stopPriceEditText.getText().toString().equals("")) {
                    flag = true;
                }
                break;
            case STOP_LIMIT:
                if (limitPriceEditText != null && !limitPriceEditText.getText().toString().equals("")) {
                    flag = true;
                }
                break;
            default:
                flag = true;
        }

        if(flag){
            quantityAutoInput(quote, type, shareEditText, orderValueEditText, limitPriceEditText, stopPriceEditText);
        }
    }

    /**
     * For STOP, LIMIT and STOP_LIMIT, recomputes the order value only once the share box holds
     * text; for any other type it recomputes at once. It always asks for the display form, scaled
     * by 100. type must not be null for the switch.
     */
    void orderValueUpdate(final Quote quote, final OrderType type, final EditText shareEditText, final EditText orderValueEditText, final EditText limitPriceEditText, final EditText stopPriceEditText) throws NumberFormatException {
        boolean flag = false;

        switch (type) {
            case STOP:
                if (shareEditText != null && !shareEditText.getText().toString().equals("")) {
                    flag = true;
                }
                break;
            case LIMIT:
                if (shareEditText != null && !shareEditText.getText().toString().equals("")) {
                    flag = true;
                }
                break;
            case STOP_LIMIT:
                if (shareEditText != null && !shareEditText.getText().toString().equals("")) {
                    flag = true;
                }
                break;
            default:
                flag = true;
        }

        if(flag){
            orderValueAutoInput(quote, type, shareEditText, orderValueEditText, limitPriceEditText, stopPriceEditText, true);
        }
    }

    /**
     * Multiplies the parsed share count by the type's price and writes the product with two
     * decimals. A null quote, type or share box leaves everything untouched. With isDisplayNumber,
     * 3 shares at 1.25 give 3.75, shown as "375.00". The "#.00" pattern prints a value under 1
     * without a leading zero, e.g. ".50".
     */
    void orderValueAutoInput(final Quote quote, final OrderType type, final EditText shareEditText, final EditText orderValueEditText, final EditText limitPriceEditText, final EditText stopPriceEditText, boolean isDisplayNumber) throws NumberFormatException {
        if (quote == null || type == null || shareEditText == null) {
            return;
        }

        int share = formatInputShare(shareEditText.getText().toString());
        double orderValueNumber = getOrderValueNumber(quote, type, limitPriceEditText, stopPriceEditText);
        if (orderValueNumber == 0.0) {    //orderValueNumber 为0的时候orderValue也应该为0
            if (orderValueEditText != null) {
                orderValueEditText.setText(null);
            }
        } else {
            double orderValue = calculateOrderValueNumber(orderValueNumber, share);
            if (isDisplayNumber) { //显示的时候扩大100倍
                orderValue *= 100;
            }

            if (orderValueEditText != null) {
                if (orderValue == 0.0) { //orderValue 为0的时候显示 null
                    orderValueEditText.setText(null);
                } else {
                    orderValueEditText.setText(nf2.format(orderValue));
                }
            }
        }
    }

    /**
     * Returns the quote's last price for MARKET, the parsed limit box for LIMIT and STOP_LIMIT,
     * and the parsed stop box for STOP. It returns 0 for any other type, a missing box, or a null
     * quote or type, and callers treat 0 as "no price".
     */
    private double getOrderValueNumber(final Quote quote, final OrderType type, final EditText limitPriceEditText, final EditText stopPriceEditText) {
        if (quote == null || type == null) {
            return 0.0;
        }

        switch (type) {
            case MARKET:
                if (quote.getAsk() == 0.0) {
                    return quote.getLastPrice();
                }
                return quote.getLastPrice();
            case LIMIT:
                if (limitPriceEditText != null) {
                    return formatInputPrice(limitPriceEditText.getText().toString());
                }
                return 0.0;
            case STOP_LIMIT:
                if (limitPriceEditText != null) {
                    return formatInputPrice(limitPriceEditText.getText().toString());
                }
                return 0.0;
            case STOP:
                if (stopPriceEditText != null) {
                    return formatInputPrice(stopPriceEditText.getText().toString());
                }
                return 0.0;
            default:
                return 0.0;
        }

    }

    /**
     * Truncates to int, so "12.9" gives 12. Blank text, a lone space or a lone dot return 0
     * without parsing, and unparsable text is logged and returns 0. Parsing reads the leading
     * number and ignores what follows, so "12abc" gives 12.
     */
    private int formatInputShare(String input) { //处理数量框内的输入字符
        numberFormat.setGroupingUsed(false);
        try {
            if (input.isEmpty() || input.equals(" ") || input.equals(".") || numberFormat.parse(input).intValue() == 0) {
                return 0;
            } else {
                return numberFormat.parse(input).intValue();
            }
        } catch (ParseException e) {
            Log.e(getClass().getSimpleName(), "Share error: ", e);
        }
        return 0;
    }

    /**
     * Follows formatInputShare's rules but keeps the fraction. A non-zero value is parsed twice,
     * once for the zero check and once for the result.
     */
    private double formatInputOrderValue(String input) { //处理金额框内的输入字符
        numberFormat.setGroupingUsed(false);
        try {
            if (input.isEmpty() || input.equals(" ") || input.equals(".") || numberFormat.parse(input).doubleValue() == 0.0) {
                return 0;
            } else {
                return numberFormat.parse(input).doubleValue();
            }
        } catch (ParseException e) {
            Log.e(getClass().getSimpleName(), "order value error: ", e);
        }
        return 0;
    }

    /**
     * Applies the same rules as formatInputOrderValue to the limit or stop price box.
     */
    private double formatInputPrice(String input) { //处理价格框内的输入字符
        numberFormat.setGroupingUsed(false);
        try {
            if (input.isEmpty() || input.equals(" ") || input.equals(".") || numberFormat.parse(input).doubleValue() == 0.0) {
                return 0;
            } else {
                return numberFormat.parse(input).doubleValue();
            }
        } catch (ParseException e) {
            Log.e(getClass().getSimpleName(), "price error: ", e);
        }
        return 0;
    }

    private double calculateOrderValueNumber(double price, int number) {
        return price * number;
    }

    /**
     * The long cast truncates toward zero. Callers check beforehand that the divisor is not 0.
     */
    private long calculateQuantity(double orderValue, double orderValueNumber) {
        return (long) (orderValue / orderValueNumber);
    }
}
