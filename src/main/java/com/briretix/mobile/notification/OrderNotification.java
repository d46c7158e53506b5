/*
 * Holds one order-execution notification and turns it into a localized title, message lines and a
 * time for display. create fills every field from a JSON payload, leaving absent keys as null,
 * zero or false, and it must run before the text methods because they only read fields. The title
 * and both message builders branch on whether the remaining quantity is exactly zero, choosing
 * full-fill or partial-fill wording. The option flag decides whether the message is one equity
 * line or an option line followed by a detail line with type, strike and maturity.
 */
package com.briretix.mobile.notification;

import android.content.Context;

import com.briretix.api.OptionType;
import com.briretix.api.Transaction;
import com.briretix.mobile.R;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides the four NotificationItem methods (getTitle, getMessage, getTime, create), so the same
 * object is filled once from a payload and then read for display.
 */
class OrderNotification implements NotificationItem
{
    private String symbol;
    private String ourRef;
    private int legRef;
    /**
     * Quantities are doubles so fractional amounts from the payload survive; orderQty is the full
     * order size and remQty the part still open, so the filled amount is orderQty - remQty.
     */
    private double orderQty;
    private double remQty;
    private Transaction transaction;
    private double execPrice;
    /**
     * Null when the payload has no ExecTime, and getTime then returns null as well.
     */
    private Date execTime;

    /**
     * Chooses the option branch in getMessage; the option fields below are read only on that
     * branch.
     */
    private boolean option;
    private String underlyingSymbol;
    private double strikePrice;
    private OptionType optionType;
    private Date maturityDate;

    /**
     * @return the symbol
     */
    public String getSymbol()
    {
        return this.symbol;
    }

    /**
     * @param symbol the symbol to set
     */
    public void setSymbol(String symbol)
    {
        this.symbol = symbol;
    }

    /**
     * @return the ourRef
     */
    public String getOurRef()
    {
        return this.ourRef;
    }

    /**
     * @param ourRef the ourRef to set
     */
    public void setOurRef(String ourRef)
    {
        this.ourRef = ourRef;
    }

    /**
     * @return the legRef
     */
    public int getLegRef()
    {
        return this.legRef;
    }

    /**
     * @param legRef the legRef to set
     */
    public void setLegRef(int legRef)
    {
        this.legRef = legRef;
    }

    /**
     * @return the transaction
     */
    public Transaction getTransaction()
    {
        return this.transaction;
    }

    /**
     * @param transaction the transaction to set
     */
    public void setTransaction(Transaction transaction)
    {
        this.transaction = transaction;
    }

    /**
     * @return the execPrice
     */
    public double getExecPrice()
    {
        return this.execPrice;
    }

    /**
     * @param execPrice the execPrice to set
     */
    public void setExecPrice(double execPrice)
    {
        this.execPrice = execPrice;
    }

    /**
     * @return the execTime
     */
    public Date getExecTime()
    {
        return this.execTime;
    }

    /**
     * @param execTime the execTime to set
     */
    public void setExecTime(Date execTime)
    {
        this.execTime = execTime;
    }

    /**
     * @return the orderQty
     */
    public double getOrderQty()
    {
        return this.orderQty;
    }

    /**
     * @param quantity the orderQty to set
     */
    public void setOrderQty(long quantity)
    {
        // The long argument widens to double, so a quantity set through this setter is always
        // whole; fractional quantities come in only through create.
        this.orderQty = quantity;
    }

    /**
     * @return the remQty
     */
    public double getRemQty()
    {
        return this.remQty;
    }

    /**
     * @param quantity the remQty to set
     */
    public void setRemQty(long quantity)
    {
        // Same widening as setOrderQty; a value of 0 here makes the notification read as fully
        // filled.
        this.remQty = quantity;
    }

    /**
     * @return the isOption
     */
    public boolean isOption()
    {
        return this.option;
    }

    /**
     * @param option the isOption to set
     */
    public void setOption(boolean option)
    {
        this.option = option;
    }

    /**
     * @return the underlyingSymbol
     */
    public String getUnderlyingSymbol()
    {
        return this.underlyingSymbol;
    }

    /**
     * @param underlyingSymbol the underlyingSymbol to set
     */
    public void setUnderlyingSymbol(String underlyingSymbol)
    {
        this.underlyingSymbol = underlyingSymbol;
    }

    /**
     * @return the strikePrice
     */
    public double getStrikePrice()
    {
        return this.strikePrice;
    }

    /**
     * @param strikePrice the strikePrice to set
     */
    public void setStrikePrice(double strikePrice)
    {
        this.strikePrice = strikePrice;
    }

    /**
     * @return the maturityDate
     */
    public Date getMaturityDate()
    {
        return this.maturityDate;
    }

    /**
     * @param maturityDate the maturityDate to set
     */
    public void setMaturityDate(Date maturityDate)
    {
        this.maturityDate = maturityDate;
    }

    /**
     * @param optionType the optionType to set
     */
    public void setOptionType(OptionType optionType)
    {
        this.optionType = optionType;
    }

    /**
     * @return the optionType
     */
    public OptionType getOptionType()
    {
        return this.optionType;
    }

    /**
     * Compares remQty to zero exactly: RemQty 0 or no RemQty key gives the full-fill title, and
     * any other value, even a leftover of 0.0001, gives the partial title.
     */
    @Override
    public String getTitle(Context context)
    {
        return context.getString(
            this.remQty == 0 ? R.string.notification_order_submit_title : R.string.notification_order_submit_partial_title);
    }

    @Override
    public String[] getMessage(Context context)
    {
        // The equity path returns a one-element array and the option path a two-element array, so
        // callers get either length.
        return this.option ? this.getOptionMessage(context) : this.getEquityMessage(context);
    }

    private String[] getEquityMessage(Context context)
    {
        // Whole-number quantity format by default, so 100 prints as "100".
        NumberFormat qtyFormat = NumberFormat.getInstance();
        qtyFormat.setMaximumFractionDigits(0);
        qtyFormat.setMinimumFractionDigits(0);

        // Prices always show two decimals, so 12.5 prints as "12.50"; grouping and decimal marks
        // follow the default locale.
        NumberFormat valueFormat = NumberFormat.getInstance();
        valueFormat.setMaximumFractionDigits(2);
        valueFormat.setMinimumFractionDigits(2);

        // A null transaction, or one that is neither BUY nor SELL, leaves the action word empty,
        // and the string resource still receives that empty argument in its place.
        String activity = "";
        if (this.transaction != null)
        switch (this.transaction)
        {
            case BUY:
                activity = context.getString(R.string.notification_order_buy_action);
                break;
            case SELL:
                activity = context.getString(R.string.notification_order_sell_action);
                break;
            default:
                activity = "";
        }

        // Switches to five decimals when the order quantity has a fraction: for 10.5 the cast
        // gives 10, which differs, so it prints as "10.50000". The same format is then used for
        // the filled amount too.
        if (this.orderQty != (long)this.orderQty)
        {
            qtyFormat = NumberFormat.getInstance();
            qtyFormat.setMaximumFractionDigits(5);
            qtyFormat.setMinimumFractionDigits(5);
        }

        if (this.remQty == 0)
        {
            // Full fill: the resource gets action, total quantity, price and symbol in that order.
            return new String[] {
                context.getString(
                    R.string.notification_order_equity_body, activity, qtyFormat.format(this.orderQty), valueFormat.format(this.execPrice), this.symbol)
            };
        }
        else
        {
            // Partial fill: the filled amount is derived, so OrderQty 100 with RemQty 40 gives
            // "60" followed by the total "100".
            return new String[] {
                context.getString(
                    R.string.notification_order_partial_equity_body, activity, qtyFormat.format(this.orderQty - this.remQty),
                    qtyFormat.format(this.orderQty), valueFormat.format(this.execPrice), this.symbol)
            };
        }
    }

    /**
     * Builds two lines: the first mirrors the equity text but names the underlying symbol, the
     * second lists call or put, strike price and maturity date. Here quantities always use the
     * whole-number format, so a fractional quantity prints rounded rather than switching to five
     * decimals.
     */
    private String[] getOptionMessage(Context context)
    {
        NumberFormat qtyFormat = NumberFormat.getInstance();
        qtyFormat.setMaximumFractionDigits(0);
        qtyFormat.setMinimumFractionDigits(0);

        NumberFormat valueFormat = NumberFormat.getInstance();
        valueFormat.setMaximumFractionDigits(2);
        valueFormat.setMinimumFractionDigits(2);

        String activity = "";
        if (this.transaction != null)
        switch (this.transaction)
        {
            case BUY:
                activity = context.getString(R.string.notification_order_buy_action);
                break;
            case SELL:
                activity = context.getString(R.string.notification_order_sell_action);
                break;
            default:
                activity = "";
        }

        // Stays an empty string when OptionType is absent or is neither CALL nor PUT.
        String optionTypeFormat = "";
        if (this.optionType != null)
        switch (this.optionType)
        {
            case CALL:
                optionTypeFormat = context.getString(R.string.call);
                break;
            case PUT:
                optionTypeFormat = context.getString(R.string.put);
                break;
            default:
                break;
        }

        // SHORT date style in the default locale, so the maturity prints in the compact numeric
        // form of that locale.
        DateFormat maturityDateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

        // The detail line is the same in both branches; only the first line differs between full
        // and partial fill.
        if (this.remQty == 0)
        {
            return new String[] {
                context.getString(
                    R.string.notification_order_option_body, activity, qtyFormat.format(this.orderQty), valueFormat.format(this.execPrice),
                    this.underlyingSymbol),
                context.getString(
                    R.string.notification_order_option_detail_body, optionTypeFormat, valueFormat.format(this.strikePrice),
                    maturityDateFormat.format(this.maturityDate))
            };
        }
        else
        {
            return new String[] {
                context.getString(
                    R.string.notification_order_partial_option_body, activity, qtyFormat.format(this.orderQty - this.remQty),
                    qtyFormat.format(this.orderQty), valueFormat.format(this.execPrice), this.underlyingSymbol),
                context.getString(
                    R.string.notification_order_option_detail_body, optionTypeFormat, valueFormat.format(this.strikePrice),
                    maturityDateFormat.format(this.maturityDate))
            };
        }
    }

    @Override
    public Date getTime(Context context)
    {
        // Reports the execution time from the payload, not when the notification arrived; the
        // context is not used.
        return this.execTime;
    }

    /**
     * Every key is optional: a missing string becomes null, a missing number 0 and a missing
     * OptionFlag false. ExecTime and MaturityDate are read as strings holding epoch milliseconds,
     * so "1000" means one second after the epoch, and a non-numeric value throws
     * NumberFormatException. A value that cannot be read as the requested type throws
     * JSONException from the getter.
     */
    @Override
    public void create(JSONObject data) throws JSONException
    {
        this.ourRef = data.has("OurRef") ? data.getString("OurRef") : null;
        this.symbol = data.has("Symbol") ? data.getString("Symbol") : null;
        this.orderQty = data.has("OrderQty") ? data.getDouble("OrderQty") : 0d;
        this.remQty = data.has("RemQty") ? data.getDouble("RemQty") : 0d;
        this.execPrice = data.has("ExecPrice") ? data.getDouble("ExecPrice") : 0d;
        // Transaction and OptionType codes are turned into enums by their own fromNotification and
        // fromCode helpers.
        this.transaction = data.has("Transaction") ? Transaction.fromNotification(data.getString("Transaction")) : null;
        this.execTime = data.has("ExecTime") ? new Date(Long.parseLong(data.getString("ExecTime"))) : null;

        this.option = data.has("OptionFlag") && data.getBoolean("OptionFlag");
        this.optionType = data.has("OptionType") ? OptionType.fromCode(data.getString("OptionType")) : null;
        this.underlyingSymbol = data.has("UnderlyingSymbol") ? data.getString("UnderlyingSymbol") : null;
        this.strikePrice = data.has("StrikePrice") ? data.getDouble("StrikePrice") : 0d;
        this.maturityDate = data.has("MaturityDate") ? new Date(Long.parseLong(data.getString("MaturityDate"))) : null;
    }
}
