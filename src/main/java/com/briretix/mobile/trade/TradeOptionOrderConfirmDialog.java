/*
 * Shows a read-only summary of an option order, passed in the fragment arguments under
 * OptionOrderObject, and lets the user go back or place it. onCreateView reads the order and the
 * app's current account, then setConfirmOrder fills the quote, order and region views and wires
 * both buttons. Placing the order shows a blocking spinner and hands the order, account id,
 * spinner and the fragment given to setBaseFragment to PlaceOptionOrder. One shared instance lives
 * in a static field that onDestroyView clears and getInstance recreates.
 */
package com.briretix.mobile.trade;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.briretix.api.OptionOrder;
import com.briretix.api.Quote;
import com.briretix.api.QuoteType;
import com.briretix.api.RegionalMarketCode;
import com.briretix.api.User;
import com.briretix.api.UserAccount;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.tasks.PlaceOptionOrder;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class TradeOptionOrderConfirmDialog extends DialogFragment {
    /**
     * Created eagerly. onDestroyView sets it to null, and the next getInstance call replaces it
     * with a new fragment.
     */
    private static TradeOptionOrderConfirmDialog instance = new TradeOptionOrderConfirmDialog();

    /**
     * Argument key. String.valueOf on a Class gives "class " plus the full class name, so the key
     * is tied to this dialog class.
     */
    public static final String OptionOrderObject = String.valueOf(TradeOptionOrderConfirmDialog.class) + "OptionOrderObject";

    private final DateFormat displayDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    /**
     * Default-locale formats whose fraction digits are fixed in setConfirmOrder: df0 none, df2
     * two, df3 three, df4 four. Grouping stays on, so in an English locale a quantity of 1500
     * shows as "1,500".
     */
    private final NumberFormat df0 = DecimalFormat.getInstance();
    private final NumberFormat df2 = DecimalFormat.getInstance();
    private final NumberFormat df3 = DecimalFormat.getInstance();
    private final NumberFormat df4 = DecimalFormat.getInstance();

    private UserAccount acc;
    private Fragment baseFragment;
    private ProgressDialog progress;

    public TradeOptionOrderConfirmDialog() {
        // Required empty public constructor
    }

    public static TradeOptionOrderConfirmDialog getInstance() {
        if (instance == null) {
            instance = new TradeOptionOrderConfirmDialog();
        }
        return instance;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getDialog() == null) {
            setShowsDialog(false);//设为非对话框，返回一个在父容器中的view
        }

        // Closes this dialog when the shared instance has been cleared by an onDestroyView and not
        // yet replaced through getInstance.
        if (instance == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup view,
                             Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager attaches the returned view. The
        // view comes back unfilled when there is no activity, app or order argument.
        View v = inflater.inflate(R.layout.trade_order_confirm_dialog, view, false);
        final Activity activity = getActivity();

        if (activity == null) {
            return v;
        }

        OrbisApp orbisApp = ((OrbisApp) activity.getApplication());
        if (orbisApp == null) {
            return v;
        }

        final Bundle fragments = getArguments();
        if (fragments != null && fragments.containsKey(OptionOrderObject)) {
            final OptionOrder order = (OptionOrder) fragments.get(OptionOrderObject);
            acc = orbisApp.getCurrentAccount();

            Dialog dialog = getDialog();
            if (dialog != null) {
                Window window = dialog.getWindow();
                if (window != null) {
                    // The dialog's content view is set only after onCreateView, so this request
                    // still comes before any content is added, as requestFeature needs.
                    window.requestFeature(Window.FEATURE_NO_TITLE);// hide the title bar
                }
            }

            setConfirmOrder(v, order);
        }
        return v;
    }

    /**
     * Fills each view the layout provides and skips any that is missing. Nothing is filled when
     * the activity, view, order, app or current user is absent.
     */
    private void setConfirmOrder(View v, final OptionOrder order) {
        Activity activity = getActivity();

        if (activity == null || v == null || order == null) {
            return;
        }

        OrbisApp orbisApp = (OrbisApp) activity.getApplication();
        if (orbisApp == null) {
            return;
        }

        User u = orbisApp.getCurrentUser();
        if (u == null) {
            return;
        }

        TextView symbolView = (TextView) v.findViewById(R.id.trade_order_confirm_dialog_symbol);
        TextView companyNameView = (TextView) v.findViewById(R.id.trade_order_confirm_dialog_company_name);
        TextView lastPriceView = (TextView) v.findViewById(R.id.trade_order_confirm_dialog_last_price);
        TextView changeView = (TextView) v.findViewById(R.id.trade_order_confirm_dialog_change);
        TextView bidPriceView = (TextView) v.findViewById(R.id.trade_order_confirm_dialog_bid_price);
        TextView askPriceView = (TextView) v.findViewById(R.id.trade_order_confirm_dialog_ask_price);
        TextView actionView = (TextView) v.findViewById(R.id.trade_order_confirm_dialog_action);
        TextView quantityView = (TextView) v.findViewById(R.id.trade_order_confirm_dialog_quantity);
        TextView typeView = (TextView) v.findViewById(R.id.trade_order_confirm_dialog_type);
        TextView expectedPriceView = (TextView) v.findViewById(R.id.trade_order_confirm_dialog_expected_price);
        TextView durationView = (TextView) v.findViewById(R.id.trade_order_confirm_dialog_duration);
        TextView fillTypeView = (TextView) v.findViewById(R.id.trade_order_confirm_dialog_fill_type);

        TextView bidRegionView = (TextView) v.findViewById(R.id.trade_order_confirm_dialog_bid_region);
        TextView askRegionView = (TextView) v.findViewById(R.id.trade_order_confirm_dialog_ask_region);
        TextView tradeRegionView = (TextView) v.findViewById(R.id.trade_order_confirm_dialog_trade_region);

        String action = "";

        df4.setMaximumFractionDigits(4);
        df4.setMinimumFractionDigits(4);

        df3.setMaximumFractionDigits(3);
        df3.setMinimumFractionDigits(3);

        df2.setMaximumFractionDigits(2);
        df2.setMinimumFractionDigits(2);

        df0.setMaximumFractionDigits(0);
        df0.setMinimumFractionDigits(0);

        NumberFormat pricePointFormat;
        // A precision of 4 shows prices with four decimals and any other precision with two. For
        // example, 0.0525 appears as "0.0525" or as "0.05".
        if (order.getQuote().getPrecision() == 4) {
            pricePointFormat = df4;
        } else {
            pricePointFormat = df2;
        }

        if (symbolView != null) {
            // The strike always uses three decimals, e.g. 42.5 becomes "42.500", and the expiry
            // uses the locale's medium date style.
            symbolView.setText(getString(R.string.tradeOptionSymbol, order.getUnderlyingSymbol(), df3.format(order.getStrikePrice()), displayDateFormat.format(order.getExpirationDate())));
        }

        if (companyNameView != null) {
            companyNameView.setText(order.getQuote().getCompanyName());
        }

        if (lastPriceView != null) {
            lastPriceView.setText(pricePointFormat.format(order.getQuote().getLastPrice()));
        }

        if (changeView != null) {
            changeView.setText(getString(R.string.tradeOptionChange, df2.format(order.getQuote().getChange()), pricePointFormat.format(order.getQuote().getChangePercent())));
        }

        if (bidPriceView != null && askPriceView != null) {
            Quote quote = order.getQuote();
            if (quote != null) {
                bidPriceView.setText(pricePointFormat.format(quote.getBid()));
                askPriceView.setText(pricePointFormat.format(quote.getAsk()));
            }
            // For delayed-quote users, "---" overwrites the bid and ask values just written.
            if (u.getQuoteType() == QuoteType.DELAYED) {
                bidPriceView.setText("---");
                askPriceView.setText("---");
            }
        }

        // Any transaction outside these cases leaves the action text empty.
        switch (order.getTransaction()) {
            case BUY:
                action = getString(R.string.buy);
                break;
            case SELL:
                action = getString(R.string.sell);
                break;
            case SHORT_SELL:
                action = getString(R.string.short_sell);
                break;
            case BUY_TO_COVER:
                action = getString(R.string.buy_to_cover);
                break;
            case BUY_TO_OPEN:
                action = getString(R.string.trade_option_buy_to_open);
                break;
            case SELL_TO_CLOSE:
                action = getString(R.string.trade_option_sell_to_close);
                break;
            case SELL_TO_OPEN:
                action = getString(R.string.trade_option_sell_to_open);
                break;
            case BUY_TO_CLOSE:
                action = getString(R.string.trade_option_buy_to_close);
                break;
        }

        if (actionView != null) {
            actionView.setText(action);
        }

        if (quantityView != null) {
            quantityView.setText(df0.format(order.getQuantity()));

            // The order type label is set only inside the quantity view check. For types outside
            // these cases the label keeps its layout text.
            switch (order.getOrderType()) {
                case MARKET:
                    typeView.setText(getString(R.string.MARKET));
                    break;
                case LIMIT:
                    typeView.setText(getString(R.string.LIMIT));
                    break;
                case STOP:
                    typeView.setText(getString(R.string.STOP));
                    break;
                case STOP_LIMIT:
                    typeView.setText(getString(R.string.STOP_LIMIT));
                    break;
                default:
                    break;
            }
        }

        if (expectedPriceView != null) {
            expectedPriceView.setText(pricePointFormat.format(order.getExpectedPx()));
        }

        if (durationView != null) {
            durationView.setText(order.getValidity().toString());
        }

        if (fillTypeView != null) {
            fillTypeView.setText(order.getFillType().toString());
        }

        final Quote quote = order.getQuote();

        // A rising change uses riseText and a falling change uses failText. No change uses the
        // theme's editTextColor, falling back to 0 if that attribute is absent, and the TypedArray
        // is recycled once read.
        if (changeView != null && quote != null) {
            if (order.getQuote().getChange() > 0) {
                changeView.setTextColor(ContextCompat.getColor(activity, R.color.riseText));
            } else if (order.getQuote().getChange() < 0) {
                changeView.setTextColor(ContextCompat.getColor(activity, R.color.failText));
            } else {
                TypedArray typedArray = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.editTextColor});
                changeView.setTextColor(typedArray.getColor(0, 0));
                typedArray.recycle();
            }
        }

        // Each region label is set only when both its view and its code exist, so a missing code
        // leaves the layout's text in place.
        if (quote != null) {
            RegionalMarketCode bidCode = quote.getBidRegionCode();
            if (bidRegionView != null && bidCode != null) {
                bidRegionView.setText(bidCode.getDescription());
            }

            RegionalMarketCode askCode = quote.getAskRegionCode();
            if (askRegionView != null && askCode != null) {
                askRegionView.setText(askCode.getDescription());
            }

            RegionalMarketCode tradeCode = quote.getTradeRegionCode();
            if (tradeRegionView != null && tradeCode != null) {
                tradeRegionView.setText(tradeCode.getDescription());
            }
        }

        AppCompatButton goBackBtn = (AppCompatButton) v.findViewById(R.id.trade_order_confirm_dialog_go_back_text_view);
        if (goBackBtn != null) {
            goBackBtn.setOnClickListener((View view) -> {
                dismiss();
            });
        }

        AppCompatButton placeBtn = (AppCompatButton) v.findViewById(R.id.trade_order_confirm_dialog_place_order_test_view);
        if (placeBtn != null) {
            // Passes the account field filled in onCreateView, then closes the dialog right after
            // starting the order.
            placeBtn.setOnClickListener((View v1) -> {
                placeOrder(order, acc);
                dismiss();
            });
        }
    }

    /**
     * Does nothing unless the activity, order and account are all present. The user cannot cancel
     * the spinner. It is handed to PlaceOptionOrder together with baseFragment, which stays null
     * unless setBaseFragment was called.
     */
    private void placeOrder(final OptionOrder order, final UserAccount acc) {
        Activity activity = getActivity();
        if (activity != null && order != null && acc != null) {
            progress = new ProgressDialog(activity);
            progress.setCancelable(false);
            progress.setMessage(getString(R.string.tradeOrderConfirmProcessingText));
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.show();

            PlaceOptionOrder placeOption = new PlaceOptionOrder(baseFragment, order, acc.getAccountId(), progress);
            placeOption.execute();
        }
    }

    public void setBaseFragment(Fragment parentFragment) { // Set BaseFragment
        baseFragment = parentFragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the shared instance so that the next getInstance call builds a new fragment.
        instance = null;
    }
}
