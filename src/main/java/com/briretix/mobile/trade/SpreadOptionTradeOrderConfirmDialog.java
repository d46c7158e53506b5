/*
 * Shows a confirmation screen for a two-leg spread option order and, when the user confirms, sends
 * the order for placement. A caller gets an instance from getInstance and passes a quote, a
 * SpreadOrderPreviewResponse and a spread price as arguments under the three key constants. The
 * caller may also set a base fragment. onCreateView reads those arguments, fills the buy-leg,
 * sell-leg and order-detail views from the preview's two sides, and wires two buttons. One button
 * only closes the dialog; the other turns the preview into a SpreadOptionTraderOrderItem, shows a
 * progress spinner, and hands the item, the spinner and the base fragment to
 * PlaceSpreadOptionTrade.
 */
package com.briretix.mobile.trade;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.briretix.api.MarketRegion;
import com.briretix.api.Quote;
import com.briretix.api.QuoteType;
import com.briretix.api.User;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.tasks.PlaceSpreadOptionTrade;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class SpreadOptionTradeOrderConfirmDialog extends DialogFragment {

    /**
     * Each key is built from String.valueOf of the class, which yields "class " followed by the
     * fully qualified name, so every key carries that prefix; all three must be present before
     * onCreateView fills any view.
     */
    public static final String SPREAD_OPTION_TRADE_QUOTE =
            String.valueOf(SpreadOptionTradeOrderConfirmDialog.class) + "SPREAD_OPTION_TRADE_QUOTE";
    public static final String SPREAD_OPTION_TRADE_PREVIEW_RESPONSE_ITEM =
            String.valueOf(SpreadOptionTradeOrderConfirmDialog.class) + ".SPREAD_OPTION_TRADE_PREVIEW_RESPONSE_ITEM";
    public static final String SPREAD_OPTION_TRADE_SPREAD_PRICE =
            String.valueOf(SpreadOptionTradeOrderConfirmDialog.class) + ".SPREAD_OPTION_TRADE_SPREAD_PRICE";
    /**
     * Read from the arguments in onCreateView and kept here because the confirm button's handler
     * builds the order from it later.
     */
    private SpreadOrderPreviewResponse spreadOrderPreviewResponse;
    /**
     * Both formatters are configured in onCreate and use the device's default locale, so grouping
     * and decimal separators follow that locale.
     */
    private final NumberFormat df0 = DecimalFormat.getInstance();
    private final NumberFormat df2 = DecimalFormat.getInstance();
    /**
     * Passed unchanged to PlaceSpreadOptionTrade; it stays null unless setBaseFragment is called
     * before the confirm button is pressed.
     */
    private Fragment baseFragment;
    /**
     * Created in setSpreadOrderTradeOrderItem and then handed to PlaceSpreadOptionTrade in
     * placeOrder, so the spinner shown while validating is the one the task receives.
     */
    private ProgressDialog progress;
    /**
     * Taken from the arguments rather than recomputed, so the order carries the price passed in,
     * not the live value that getCurrentSpreadPrice shows.
     */
    private double spreadPrice;

    /**
     * Returns a new object on each call, so arguments and the base fragment set by one caller do
     * not carry over to the next.
     */
    public static SpreadOptionTradeOrderConfirmDialog getInstance() {
        return new SpreadOptionTradeOrderConfirmDialog();
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        // When there is no dialog, the fragment is shown embedded; turning off dialog mode before
        // super runs keeps the base class from trying to attach the view to a dialog.
        if (getDialog() == null)
            setShowsDialog(false);
        super.onActivityCreated(arg0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // df0 shows whole numbers only; df2 always shows two decimals, so 3 becomes 3.00 and 1.456
        // becomes 1.46.
        df0.setMaximumFractionDigits(0);
        df0.setMinimumFractionDigits(0);
        df2.setMaximumFractionDigits(2);
        df2.setMinimumFractionDigits(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.spread_option_trade_order_confirm_dialog, container, false);

        final Activity a = getActivity();
        // If the activity, the application, the arguments or any of the three keys is missing, the
        // method returns the inflated layout unfilled and with no button handlers.
        if (a == null) {
            return v;
        }
        OrbisApp app = (OrbisApp) a.getApplication();
        if (app == null) {
            return v;
        }
        Bundle b = this.getArguments();
        if (b == null) {
            return v;
        }
        if (!b.containsKey(SPREAD_OPTION_TRADE_QUOTE)) {
            return v;
        }
        if (!b.containsKey(SPREAD_OPTION_TRADE_PREVIEW_RESPONSE_ITEM)) {
            return v;
        }
        if (!b.containsKey(SPREAD_OPTION_TRADE_SPREAD_PRICE)) {
            return v;
        }
        // The preview response and the quote come back through Bundle.get and a cast, so they must
        // have been stored as values of these types; any other type fails here with a
        // ClassCastException.
        spreadOrderPreviewResponse = (SpreadOrderPreviewResponse) b.get(SPREAD_OPTION_TRADE_PREVIEW_RESPONSE_ITEM);
        final Quote quote = (Quote) b.get(SPREAD_OPTION_TRADE_QUOTE);
        spreadPrice = b.getDouble(SPREAD_OPTION_TRADE_SPREAD_PRICE);

        // The no-title feature is requested while the view is being built, before the dialog's
        // content is set, because a window accepts feature requests only before its content
        // exists.
        final Dialog d = getDialog();
        if (d != null) {
            final Window w = d.getWindow();
            if (w != null) {
                w.requestFeature(Window.FEATURE_NO_TITLE);
            }
        }

        // If filling the views returns early, the buttons below are still wired and work on
        // whatever preview response was read.
        setConfirmOrder(v, quote, spreadOrderPreviewResponse);

        Button reviewOrder = (Button) v.findViewById(R.id.spread_option_trade_review_order_action);
        if (reviewOrder != null) {
            // Review closes the captured dialog without placing anything; when the fragment is
            // embedded, d is null and the click does nothing.
            reviewOrder.setOnClickListener((View view) -> {

                if (d != null) {
                    d.dismiss();
                }
            });
        }
        Button confirmOrder = (Button) v.findViewById(R.id.spread_option_trade_confirm_order_action);
        if (confirmOrder != null) {
            confirmOrder.setOnClickListener((View view) -> {
                // The order item is built at click time from the stored preview;
                // setSpreadOrderTradeOrderItem also shows the progress spinner, so it must run
                // before placeOrder, which passes that spinner on.
                SpreadOptionTraderOrderItem spreadTradeOrderItem = new SpreadOptionTraderOrderItem();
                setSpreadOrderTradeOrderItem(spreadTradeOrderItem, spreadOrderPreviewResponse);
                placeOrder(spreadTradeOrderItem);
                // The confirmation closes right after the trade task is started; the progress
                // spinner is a separate dialog and stays up.
                dismiss();
            });
        }
        return v;
    }

    /**
     * Returns before touching any view if the activity, view, quote, preview, application, current
     * user, either side or either side's quote is null. Otherwise it fills the buy leg, then the
     * sell leg, then order-wide details taken from the buy side.
     */
    private void setConfirmOrder(View v, Quote quote, SpreadOrderPreviewResponse spreadOrderPreviewResponse) {
        Activity a = getActivity();
        if (a == null) {
            return;
        }

        if (v == null) {
            return;
        }

        if (quote == null) {
            return;
        }
        if (spreadOrderPreviewResponse == null) {
            return;
        }
        OrbisApp app = (OrbisApp) a.getApplication();
        if (app == null) {
            return;
        }
        User user = app.getCurrentUser();
        if (user == null) {
            return;
        }

        OrderSide buySide = spreadOrderPreviewResponse.getBuySide();
        OrderSide sellSide = spreadOrderPreviewResponse.getSellSide();
        if (buySide == null || sellSide == null) {
            return;
        }

        final Quote buyQuote = buySide.getQuote();
        final Quote sellQuote = sellSide.getQuote();

        if (buyQuote == null || sellQuote == null) {
            return;
        }

        TextView symbol = (TextView) v.findViewById(R.id.spread_option_trade_order_confirm_dialog_buy_option_quote_symbol);
        if (symbol != null) {
            symbol.setText(buyQuote.getSymbol());
        }

        TextView lastPrice = (TextView) v.findViewById(R.id.spread_option_trade_order_confirm_dialog_buy_option_quote_last_price);
        if (lastPrice != null) {
            lastPrice.setText(getString(R.string.option_trade_order_confirm_last_price,
                    df2.format(buyQuote.getLastPrice()), df2.format(buyQuote.getChange()), df2.format(buyQuote.getChangePercent())));
            // A change of exactly zero counts as rising and gets the rise colour.
            if (buyQuote.getChange() >= 0) {
                lastPrice.setTextColor(ContextCompat.getColor(a, R.color.riseText));
            } else {
                lastPrice.setTextColor(ContextCompat.getColor(a, R.color.failText));
            }
        }

        TextView bidAskPrice = (TextView) v.findViewById(R.id.spread_option_trade_order_confirm_dialog_buy_option_quote_bid_ask_price);
        if (bidAskPrice != null) {
            bidAskPrice.setText(getString(R.string.option_trade_order_confirm_bid_ask_price,
                    df2.format(buyQuote.getBid()), df2.format(buyQuote.getAsk())));
            // For users on delayed quotes the formatted bid and ask text is set first and then
            // replaced with "---".
            if (user.getQuoteType() == QuoteType.DELAYED) {
                bidAskPrice.setText("---");
            }
        }

        TextView action = (TextView) v.findViewById(R.id.spread_option_trade_order_confirm_dialog_buy_option_quote_action);
        String actionText = "";
        // Maps the leg's transaction to its label; any value not listed leaves the action text
        // empty.
        switch (buySide.getTransaction()) {
            case BUY:
                actionText = getString(R.string.buy);
                break;
            case SELL:
                actionText = getString(R.string.sell);
                break;
            case SHORT_SELL:
                actionText = getString(R.string.short_sell);
                break;
            case BUY_TO_COVER:
                actionText = getString(R.string.buy_to_cover);
                break;
            case BUY_TO_OPEN:
                actionText = getString(R.string.trade_option_buy_to_open);
                break;
            case SELL_TO_CLOSE:
                actionText = getString(R.string.trade_option_sell_to_close);
                break;
            case SELL_TO_OPEN:
                actionText = getString(R.string.trade_option_sell_to_open);
                break;
            case BUY_TO_CLOSE:
                actionText = getString(R.string.trade_option_buy_to_close);
                break;
            default:
        }

        if (action != null) {
            action.setText(actionText);
        }

        symbol = (TextView) v.findViewById(R.id.spread_option_trade_order_confirm_dialog_sell_option_quote_symbol);
        if (symbol != null) {
            symbol.setText(sellQuote.getSymbol());
        }

        lastPrice = (TextView) v.findViewById(R.id.spread_option_trade_order_confirm_dialog_sell_option_quote_last_price);
        if (lastPrice != null) {
            lastPrice.setText(getString(R.string.option_trade_order_confirm_last_price,
                    df2.format(sellQuote.getLastPrice()), df2.format(sellQuote.getChange()), df2.format(sellQuote.getChangePercent())));
            if (sellQuote.getChange() >= 0) {
                lastPrice.setTextColor(ContextCompat.getColor(a, R.color.riseText));
            } else {
                lastPrice.setTextColor(ContextCompat.getColor(a, R.color.failText));
            }
        }

        bidAskPrice = (TextView) v.findViewById(R.id.spread_option_trade_order_confirm_dialog_sell_option_quote_bid_ask_price);
        if (bidAskPrice != null) {
            bidAskPrice.setText(getString(R.string.option_trade_order_confirm_bid_ask_price,
                    df2.format(sellQuote.getBid()), df2.format(sellQuote.getAsk())));
            if (user.getQuoteType() == QuoteType.DELAYED) {
                bidAskPrice.setText("---");
            }
        }
        action = (TextView) v.findViewById(R.id.spread_option_trade_order_confirm_dialog_sell_option_quote_action);
        actionText = "";
        switch (sellSide.getTransaction()) {
            case BUY:
                actionText = getString(R.string.buy);
                break;
            case SELL:
                actionText = getString(R.string.sell);
                break;
            case SHORT_SELL:
                actionText = getString(R.string.short_sell);
                break;
            case BUY_TO_COVER:
                actionText = getString(R.string.buy_to_cover);
                break;
            case BUY_TO_OPEN:
                actionText = getString(R.string.trade_option_buy_to_open);
                break;
            case SELL_TO_CLOSE:
                actionText = getString(R.string.trade_option_sell_to_close);
                break;
            case SELL_TO_OPEN:
                actionText = getString(R.string.trade_option_sell_to_open);
                break;
            case BUY_TO_CLOSE:
                actionText = getString(R.string.trade_option_buy_to_close);
                break;
            default:
        }
        if (action != null) {
            action.setText(actionText);
        }

        // Order type, quantity and duration come from the buy side only; the sell side's values
        // are not shown.
        actionText = "";
        switch (buySide.getOrderType()) {
            case MARKET:
                actionText = getString(R.string.spread_option_trade_order_type_market);
                break;
            case LIMIT:
                actionText = getString(R.string.spread_option_trade_order_type_limit);
                break;
            case STOP:
                actionText = getString(R.string.spread_option_trade_order_type_stop);
                break;
            case STOP_LIMIT:
                actionText = getString(R.string.spread_option_trade_order_type_stop_limit);
                break;
            default:
        }
        TextView orderType = (TextView) v.findViewById(R.id.spread_option_trade_order_confirm_dialog_order_type);
        if (orderType != null) {
            orderType.setText(actionText);
        }

        TextView quantity = (TextView) v.findViewById(R.id.spread_option_trade_order_confirm_dialog_order_quantity);
        if (quantity != null) {
            // Quantity is formatted with df2, so a quantity of 5 shows as 5.00.
            quantity.setText(df2.format(buySide.getQuantity()));
        }

        TextView duration = (TextView) v.findViewById(R.id.spread_option_trade_order_confirm_dialog_order_duration);
        if (duration != null) {
            duration.setText(buySide.getValidity().name);
        }

        TextView currentSpreadPrice = (TextView) v.findViewById(R.id.spread_option_trade_order_confirm_dialog_order_current_spread_price);
        if (currentSpreadPrice != null) {
            // The displayed spread is computed from the live quotes, for example a buy bid of 2.50
            // and a sell ask of 1.10 give 1.40; it can differ from the spreadPrice that goes into
            // the order.
            currentSpreadPrice.setText(df2.format(getCurrentSpreadPrice(buyQuote, sellQuote)));
        }


        MarketRegion buyBidRegion = buyQuote.getBidRegion();
        MarketRegion buyAskRegion = buyQuote.getAskRegion();
        MarketRegion buyTradeRegion = buyQuote.getTradeRegion();

        TextView buyBidRegionTextView = (TextView) v.findViewById(R.id.spread_option_trade_order_confirm_dialog_buy_bid_region);
        // A region view keeps its layout text when the quote has no region for it.
        if (buyBidRegion != null && buyBidRegionTextView != null) {
            buyBidRegionTextView.setText(buyBidRegion.getDescription());
        }

        TextView buyAskRegionTextView = (TextView) v.findViewById(R.id.spread_option_trade_order_confirm_dialog_buy_ask_region);
        if (buyAskRegion != null && buyAskRegionTextView != null) {
            buyAskRegionTextView.setText(buyAskRegion.getDescription());
        }

        TextView buyTradeRegionTextView = (TextView) v.findViewById(R.id.spread_option_trade_order_confirm_dialog_buy_trade_region);
        if (buyTradeRegion != null && buyTradeRegionTextView != null) {
            buyTradeRegionTextView.setText(buyTradeRegion.getDescription());
        }

        MarketRegion sellBidRegion = sellQuote.getBidRegion();
        MarketRegion sellAskRegion = sellQuote.getAskRegion();
        MarketRegion sellTradeRegion = sellQuote.getTradeRegion();

        TextView sellBidRegionTextView = (TextView) v.findViewById(R.id.spread_option_trade_order_confirm_dialog_sell_bid_region);
        if (sellBidRegion != null && sellBidRegionTextView != null) {
            sellBidRegionTextView.setText(sellBidRegion.getDescription());
        }

        TextView sellAskRegionTextView = (TextView) v.findViewById(R.id.spread_option_trade_order_confirm_dialog_sell_ask_region);
        if (sellAskRegion != null && sellAskRegionTextView != null) {
            sellAskRegionTextView.setText(sellAskRegion.getDescription());
        }

        TextView sellTradeRegionTextView = (TextView) v.findViewById(R.id.spread_option_trade_order_confirm_dialog_sell_trade_region);
        if (sellTradeRegion != null && sellTradeRegionTextView != null) {
            sellTradeRegionTextView.setText(sellTradeRegion.getDescription());
        }
    }

    /**
     * Copies the preview into the order item: one leg per side with the buy leg first, each with
     * its side's quantity, order type, symbol and transaction, then the spread price from the
     * arguments and the validity from the buy side. An early return leaves the item's fields
     * unset.
     */
    private void setSpreadOrderTradeOrderItem(SpreadOptionTraderOrderItem spreadTraderOrderItem,
                                              SpreadOrderPreviewResponse previewResponse) {
        if (previewResponse == null) {
            return;
        }

        OrderSide buySide = previewResponse.getBuySide();
        OrderSide sellSide = previewResponse.getSellSide();

        if (buySide == null || sellSide == null) {
            return;
        }

        final Quote buyQuote = buySide.getQuote();
        final Quote sellQuote = sellSide.getQuote();

        if (buyQuote == null || sellQuote == null) {
            return;
        }

        final SpreadOptionTradeLegItemQuote buyOptionTradeItemQuote =
                new SpreadOptionTradeLegItemQuote(buyQuote.getSymbol());

        final SpreadOptionTradeLegItemQuote sellOptionTradeItemQuote =
                new SpreadOptionTradeLegItemQuote(sellQuote.getSymbol());

        final List<SpreadOptionTradeLegItem> legs =
                new ArrayList<SpreadOptionTradeLegItem>();

        final SpreadOptionTradeLegItem buyLegItem = new SpreadOptionTradeLegItem(
                buySide.getQuantity(), buySide.getOrderType(),
                buyOptionTradeItemQuote, buySide.getTransaction());

        final SpreadOptionTradeLegItem sellLegItem = new SpreadOptionTradeLegItem(
                sellSide.getQuantity(), sellSide.getOrderType(),
                sellOptionTradeItemQuote, sellSide.getTransaction());

        legs.add(buyLegItem);
        legs.add(sellLegItem);

        spreadTraderOrderItem.setLegs(legs);
        spreadTraderOrderItem.setSpreadPrice(spreadPrice);
        spreadTraderOrderItem.setValidity(buySide.getValidity());

        FragmentActivity a = getActivity();
        if (a == null) {
            return;
        }
        // The spinner is cancelable and is shown here, before the task starts; it is stored in the
        // field so placeOrder can pass it to the task.
        progress = new ProgressDialog(a);
        progress.setCancelable(true);
        progress.setMessage(getString(R.string.option_trade_validating));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.show();
    }

    /**
     * Uses the buy leg's bid and the sell leg's ask, each replaced by its last price when it is
     * exactly 0.0, and returns the absolute difference. For example, a buy bid of 0.0 with a last
     * price of 2.50 and a sell ask of 1.10 give |2.50 - 1.10| = 1.40; the result is the same
     * whichever side is larger.
     */
    public double getCurrentSpreadPrice(Quote buyQuote, Quote SellQuote) {
        double betWeen = 0.00;
        double buyQuoteBid = buyQuote.getBid() == 0.0 ? buyQuote.getLastPrice() : buyQuote.getBid();
        double sellQuoteAsk = SellQuote.getAsk() == 0.0 ? SellQuote.getLastPrice() : SellQuote.getAsk();
        betWeen = Math.abs(buyQuoteBid - sellQuoteAsk);
        return betWeen;
    }

    private void placeOrder(SpreadOptionTraderOrderItem spreadTradeOrderItem) {

        Activity a = getActivity();
        if (a == null) {
            return;
        }

        // The task receives the base fragment, the spinner from setSpreadOrderTradeOrderItem and
        // the finished order item; nothing is sent if the activity is gone.
        new PlaceSpreadOptionTrade(baseFragment, progress,
                spreadTradeOrderItem).execute();
    }

    /**
     * Each instance from getInstance starts without a base fragment until this is called.
     */
    public void setBaseFragment(Fragment baseFragment) {
        this.baseFragment = baseFragment;
    }

    /**
     * Fragment Lifecycle Overrides
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
}
