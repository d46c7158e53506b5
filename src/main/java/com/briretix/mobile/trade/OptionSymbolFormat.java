package com.briretix.mobile.trade;

import com.briretix.api.Quote;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class OptionSymbolFormat {
    /**
     * yyMMdd gives six digits, e.g. 18 Sep 2015 becomes "150918".
     */
    private final static String optionDateFormatPatterns = "yyMMdd";
    private final static SimpleDateFormat optionDateFormat = new SimpleDateFormat(optionDateFormatPatterns, Locale.US);
    /**
     * Builds the option symbol of a quote.
     * <p>
     * Symbol dissection of "AAPL  150918C00560000", for example, is:<br/><br/>
     * <table border="1">
     * <tr><td>AAPL  </td><td>Stock Symbol (padded with trailing spaces to 6 characters)</td></tr>
     * <tr><td>150918</td><td>Expiration Date (6 digits, YYMMDD)</td></tr>
     * <tr><td>C</td><td>Call Option (with P for put Option)</td></tr>
     * <tr><td>00560000</td><td>Strike Price ($560, with leading zeros)</td></tr>
     * <tr><td>(no decimal)</td><td>--</td></tr>
     * </table>
     *
     * @param quote option quote
     * @return option symbol, or an empty string if the quote is not a complete option
     */
    public static String format(Quote quote) {
        StringBuilder optionSymbolBuffer = new StringBuilder();
        // Returns "" for a null quote, a non-option quote, or a missing underlying symbol or
        // expiration date.
        if (quote == null || !quote.isOption() || quote.getUnderlyingSymbol() == null || quote.getExpirationDate() == null) {
            return "";
        }

        StringBuilder symbolBuffer = new StringBuilder(quote.getUnderlyingSymbol());
        // Pads to 6 characters, e.g. "AAPL" becomes "AAPL  ". Longer symbols are not truncated.
        while (symbolBuffer.length() < 6) {
            symbolBuffer.append(" ");
        }

        final String expirationDateFormat = optionDateFormat.format(quote.getExpirationDate());

        // The strike is scaled by 1000 and rounded to the nearest whole number, then left-padded to 8 digits.
        // For example, 560.0 gives "00560000" and 12.5 gives "00012500". Values of 8 or more
        // digits are not padded.
        StringBuilder priceBuffer = new StringBuilder(String.valueOf(Math.round(quote.getStrikePrice() * 1000.0)));
        while (priceBuffer.length() < 8) {
            priceBuffer.insert(0, "0");
        }

        optionSymbolBuffer.append(symbolBuffer)
                .append(expirationDateFormat)
                .append(quote.getPutOrCall().getCode())
                .append(priceBuffer);

        return optionSymbolBuffer.toString();
    }
}
