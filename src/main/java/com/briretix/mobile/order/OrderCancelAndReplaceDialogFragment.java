/*
 * Lets the user edit a pending order's quantity, order value, limit price and stop price and
 * submit them as a replacement order. onCreateView reads the Order from the arguments, fills the
 * read-only details and edit fields, then attaches watchers that keep the cached numbers current
 * and cross-fill order value and quantity through a unit price chosen by order type. Confirm
 * checks the fields the order type needs, builds a ReplaceOrder from the cached numbers and hands
 * it to a background task together with the fragment given to setBaseFragment. A receiver
 * registered between onStart and onStop redraws the details on status updates, and Go back reopens
 * the order item page.
 */
package com.briretix.mobile.order;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.briretix.api.Order;
import com.briretix.api.OrderType;
import com.briretix.api.Quote;
import com.briretix.api.QuoteType;
import com.briretix.api.ReplaceOrder;
import com.briretix.api.User;
import com.briretix.api.UserAccount;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.UserInput;
import com.briretix.mobile.service.PlatformService;
import com.briretix.mobile.tasks.ReplaceCurrentOrder;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Runs either as a dialog or embedded in a layout, which is why onCreateView and onActivityCreated
 * check getDialog before touching a dialog.
 */
public class OrderCancelAndReplaceDialogFragment extends DialogFragment{

    /**
     * Default-locale format shared by the input parsers and by the numbers written back into the
     * edit fields. onCreateView turns grouping off, so 1250 is written as 1250 rather than 1,250,
     * which with grouping off would parse back as 1.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());

    private TextView orderCancelAndReplaceSymbol;
    private TextView orderCancelAndReplaceCompanyName;
    private TextView orderCancelAndReplaceLastPrice;
    private TextView orderCancelAndReplaceChange;
    private TextView orderCancelAndReplaceBuyingPower;

    /**
     * Set from the arguments and replaced by the app's current order on each status broadcast. The
     * watchers read its type and quote, and confirm reads its reference and type.
     */
    private Order currentOrder;
    private TextView orderCancelAndReplaceCurrentQuantity;
    private TextView orderCancelAndReplaceBidPrice;
    private TextView orderCancelAndReplaceAskPrice;
    private TextView orderCancelAndReplaceCurrentLimitPrice;
    private TextView orderCancelAndReplaceCurrentStopPrice;

    private TextView orderCancelAndReplaceCurrentLimitPriceText;
    private TextView orderCancelAndReplaceCurrentStopPriceText;

    private EditText orderCancelAndReplaceQuantity;
    private EditText orderCancelAndReplaceOrderValue;
    private LinearLayout orderCancelAndReplaceLimitPriceBox;
    private LinearLayout orderCancelAndReplaceStopPriceBox;
    private EditText orderCancelAndReplaceLimitPrice;
    private EditText orderCancelAndReplaceStopPrice;

    private Button orderCancelAndReplaceGoBack;
    private Button orderCancelAndReplaceConfirm;

    private TextView orderCancelAndReplaceOrderNumber;
    private TextView orderCancelAndReplaceAction;
    private TextView orderCancelAndReplaceFillType;
    private TextView orderCancelAndReplaceDuration;


    /**
     * These cached numbers, not the edit texts, are what the confirm handler puts into the
     * ReplaceOrder. The input watchers and setDefaultOrderDetail keep them in step with the fields.
     */
    private long orderCancelAndReplaceChangeQuantity;
    private double orderCancelAndReplaceChangeOrderValue;
    private double orderCancelAndReplaceChangeLimitPrice;
    private double orderCancelAndReplaceChangeStopPrice;

    /**
     * Stored by setBaseFragment and passed unchanged to ReplaceCurrentOrder, so it must be set
     * before the user confirms for the task to receive it.
     */
    private Fragment baseFragment;
    private LinearLayout orderCancelAndReplaceCurrentLimitAndStopPriceBox;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState){

        View view = inflater.inflate(R.layout.order_replace_dialog, parent, false);

        // Without an attached activity or app, the inflated view is returned unfilled and with no
        // listeners.
        Activity activity = getActivity();
        if(activity==null)
            return view;
        OrbisApp orbisApp = (OrbisApp)activity.getApplication();
        if(orbisApp==null)
            return view;

        // getDialog is null when the fragment is embedded. requestFeature must run before the
        // dialog's content is set, which DialogFragment does only after onCreateView returns.
        Dialog dialog = getDialog();
        if(dialog!=null){
            Window window = dialog.getWindow();
            if(window!=null){
                window.requestFeature(Window.FEATURE_NO_TITLE);
                // Pans the window so the focused edit field stays above the soft keyboard instead
                // of resizing the layout.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        }


        NumberFormat integerNumFmt = NumberFormat.getInstance();
        integerNumFmt.setMaximumFractionDigits(0);
        integerNumFmt.setMinimumFractionDigits(0);

        NumberFormat decimalNumFmt = NumberFormat.getInstance();
        decimalNumFmt.setMaximumFractionDigits(2);
        decimalNumFmt.setMinimumFractionDigits(2);

        // no comma for edit
        numberFormat.setGroupingUsed(false);

        orderCancelAndReplaceSymbol = (TextView)view.findViewById(R.id.orderCancelAndReplaceSymbol);
        orderCancelAndReplaceCompanyName = (TextView) view.findViewById(R.id.orderCancelAndReplaceCompanyName);
        orderCancelAndReplaceLastPrice = (TextView) view.findViewById(R.id.orderCancelAndReplaceLastPrice);
        orderCancelAndReplaceChange = (TextView) view.findViewById(R.id.orderCancelAndReplaceChange);
        orderCancelAndReplaceBuyingPower = (TextView)view.findViewById(R.id.orderCancelAndReplaceBuyingPower);
        orderCancelAndReplaceCurrentQuantity = (TextView)view.findViewById(R.id.orderCancelAndReplaceCurrentQuantity);
        orderCancelAndReplaceBidPrice = (TextView)view.findViewById(R.id.orderCancelAndReplaceBidPrice);
        orderCancelAndReplaceAskPrice = (TextView)view.findViewById(R.id.orderCancelAndReplaceAskPrice);
        orderCancelAndReplaceCurrentLimitPrice = (TextView)view.findViewById(R.id.orderCancelAndReplaceCurrentLimitPrice);
        orderCancelAndReplaceCurrentStopPrice = (TextView)view.findViewById(R.id.orderCancelAndReplaceCurrentStopPrice);

        orderCancelAndReplaceCurrentLimitPriceText = (TextView)view.findViewById(R.id.orderCancelAndReplaceCurrentLimitPriceText);
        orderCancelAndReplaceCurrentStopPriceText = (TextView)view.findViewById(R.id.orderCancelAndReplaceCurrentStopPriceText);

        orderCancelAndReplaceOrderNumber = (TextView)view.findViewById(R.id.orderCancelAndReplaceOrderNumber);
        orderCancelAndReplaceAction = (TextView)view.findViewById(R.id.orderCancelAndReplaceAction);
        orderCancelAndReplaceFillType = (TextView)view.findViewById(R.id.orderCancelAndReplaceFillType);
        orderCancelAndReplaceDuration = (TextView)view.findViewById(R.id.orderCancelAndReplaceDuration);

        orderCancelAndReplaceCurrentLimitAndStopPriceBox = (LinearLayout)view.findViewById(R.id.orderCancelAndReplaceCurrentLimitAndStopPriceBox);
        orderCancelAndReplaceQuantity = (EditText)view.findViewById(R.id.orderCancelAndReplaceQuantity);
        orderCancelAndReplaceOrderValue = (EditText)view.findViewById(R.id.orderCancelAndReplaceOrderValue);
        orderCancelAndReplaceLimitPriceBox = (LinearLayout)view.findViewById(R.id.orderCancelAndReplaceLimitPriceBox);
        orderCancelAndReplaceStopPriceBox = (LinearLayout)view.findViewById(R.id.orderCancelAndReplaceStopPriceBox);
        orderCancelAndReplaceLimitPrice = (EditText)view.findViewById(R.id.orderCancelAndReplaceLimitPrice);
        orderCancelAndReplaceStopPrice = (EditText)view.findViewById(R.id.orderCancelAndReplaceStopPrice);
        orderCancelAndReplaceGoBack = (Button)view.findViewById(R.id.orderCancelAndReplaceGoBack);
        orderCancelAndReplaceConfirm = (Button)view.findViewById(R.id.orderCancelAndReplaceConfirm);

        LinearLayout orderCancelAndReplaceLayout = (LinearLayout)view.findViewById(R.id.orderCancelAndReplaceLayout);
        ProgressBar orderCancelAndReplaceProgressBar = (ProgressBar)view.findViewById(R.id.orderCancelAndReplaceProgressBar);

        // The form is revealed, the progress bar hidden and the fields prefilled only when an
        // Order is found in the arguments. Otherwise both views keep their layout visibility and
        // the cached numbers stay 0.
        Bundle bundle = getArguments();
        if(bundle!=null){
            if(bundle.getSerializable(OrdersItemDialogFragment.CurrentOrder)!=null){
                currentOrder = (Order)bundle.getSerializable(OrdersItemDialogFragment.CurrentOrder);
                if(currentOrder!=null){
                    if(orderCancelAndReplaceLayout!=null)
                        orderCancelAndReplaceLayout.setVisibility(View.VISIBLE);
                    if(orderCancelAndReplaceProgressBar!=null)
                        orderCancelAndReplaceProgressBar.setVisibility(View.GONE);

                    if(currentOrder!=null){
                        // Runs before any watcher is attached below, so its setText calls fill the
                        // fields without reaching the cross-fill logic.
                        setDefaultOrderDetail(currentOrder);
                    }
                }
            }
        }

        // Each watcher is attached only when its field exists. In each one, the edited field
        // updates its cached number first, and the dependent field is then recomputed from the
        // cached values.
        if(orderCancelAndReplaceQuantity!=null){
            // Runs after each change the user makes to the field, typed on a hardware or a soft
            // keyboard.
            orderCancelAndReplaceQuantity.addTextChangedListener(new UserInput(orderCancelAndReplaceQuantity) {

                protected void onInput() {

                    if(orderCancelAndReplaceQuantity!=null) {
                        // Empty text caches 0; otherwise the parsed whole-share count is cached.
                        // The order value is then rewritten as unit price times this quantity,
                        // e.g. a LIMIT order at 12.50 with 100 typed shows 1250.
                        orderCancelAndReplaceChangeQuantity = orderCancelAndReplaceQuantity.getText().toString().equals("") ? 0
                                : formatInputShare(orderCancelAndReplaceQuantity.getText().toString());
                    }

                    if (currentOrder != null) {
                        orderValueAutoInput(currentOrder.getOrderType(), currentOrder.getQuote());
                    }
                }
            });

        }

        if(orderCancelAndReplaceOrderValue!=null) {
            orderCancelAndReplaceOrderValue.addTextChangedListener(new UserInput(orderCancelAndReplaceOrderValue) {

                protected void onInput() {

                    if(orderCancelAndReplaceOrderValue!=null) {
                        // The typed order value drives the quantity: with a limit of 12.50,
                        // entering 1010 gives 1010 / 12.5 = 80.8, which is truncated to 80 shares.
                        orderCancelAndReplaceChangeOrderValue = orderCancelAndReplaceOrderValue.getText().toString().equals("") ? 0
                                : formatInputOrderValue(orderCancelAndReplaceOrderValue.getText().toString());
                    }

                    if (currentOrder != null) {
                        quantityAutoInput(currentOrder.getOrderType(), currentOrder.getQuote());
                    }
                }
            });
        }

        if(orderCancelAndReplaceLimitPrice!=null) {
            orderCancelAndReplaceLimitPrice.addTextChangedListener(new UserInput(orderCancelAndReplaceLimitPrice) {

                protected void onInput() {

                    if(orderCancelAndReplaceLimitPrice!=null) {
                        // A new limit price changes the unit price, so the order value is
                        // recomputed from the cached quantity while the quantity field is left as
                        // it is.
                        orderCancelAndReplaceChangeLimitPrice = orderCancelAndReplaceLimitPrice.getText().toString().equals("") ? 0
                                : formatInputPrice(orderCancelAndReplaceLimitPrice.getText().toString());
                    }

                    if (currentOrder != null) {
                        orderValueAutoInput(currentOrder.getOrderType(), currentOrder.getQuote());
                    }
                }
            });
        }

        if(orderCancelAndReplaceStopPrice!=null) {
            orderCancelAndReplaceStopPrice.addTextChangedListener(new UserInput(orderCancelAndReplaceStopPrice) {

                protected void onInput() {
                    if(orderCancelAndReplaceStopPrice!=null) {
                        // Only STOP orders use the stop price as their unit price, so for
                        // STOP_LIMIT the recomputed order value stays priced at the limit.
                        orderCancelAndReplaceChangeStopPrice = orderCancelAndReplaceStopPrice.getText().toString().equals("") ? 0
                                : formatInputPrice(orderCancelAndReplaceStopPrice.getText().toString());
                    }

                    if (currentOrder != null) {
                        orderValueAutoInput(currentOrder.getOrderType(), currentOrder.getQuote());
                    }
                }
            });
        }

        if(orderCancelAndReplaceGoBack!=null){
            orderCancelAndReplaceGoBack.setOnClickListener((v)->{
                FragmentActivity mActivity = getActivity();
                if(mActivity==null)
                    return;
                OrbisApp orbisApp1 = (OrbisApp)mActivity.getApplication();
                if(orbisApp1==null)
                    return;
                // The page to reopen is built from the app's current order, not from this
                // fragment's currentOrder field.
                Order order = orbisApp1.getCurrentOrder();
                Dialog dialog1 = getDialog();
                if(dialog1!=null){
                    dialog1.dismiss(); // close dialog
                }

                // request a data update
                Intent serviceIntent = new Intent(mActivity, PlatformService.class);
                serviceIntent.setAction(PlatformService.UPDATE_DATA);
                mActivity.startService(serviceIntent);

                if(order!=null){ // reopen the order item page
                    Bundle bundle1 = new Bundle();
                    bundle1.putSerializable(OrdersItemDialogFragment.CurrentOrder,order);

                    // getInstance hands back a shared instance. Arguments are set and the page is
                    // swapped in only while it is not added, because an active fragment does not
                    // accept new arguments; a page that is already added is left in place.
                    OrdersItemDialogFragment ordersItemDialogFragment = OrdersItemDialogFragment.getInstance();
                    if(!ordersItemDialogFragment.isAdded()) {
                        ordersItemDialogFragment.setArguments(bundle1);
                        // replace removes whatever currently occupies main_content, including this
                        // fragment when it is embedded there.
                        mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.main_content,ordersItemDialogFragment).commit();
                    }
                }
            });
        }

        if(orderCancelAndReplaceConfirm!=null){

            orderCancelAndReplaceConfirm.setOnClickListener((v) -> {
                Activity mActivity = getActivity();
                if(mActivity==null)
                    return;
                // Does nothing, with no message, when the order or any edit field needed for the
                // checks below is missing.
                if(currentOrder==null || orderCancelAndReplaceQuantity==null || orderCancelAndReplaceLimitPrice==null || orderCancelAndReplaceStopPrice==null)
                    return;

                // One toast is built up front and reused for whichever check fails first.
                Toast toast = Toast.makeText(mActivity, null, Toast.LENGTH_SHORT);

                String quantity = orderCancelAndReplaceQuantity.getText().toString().trim();

                String limitPrice = orderCancelAndReplaceLimitPrice.getText().toString().trim();
                String stopPrice = orderCancelAndReplaceStopPrice.getText().toString().trim();

                // Checks only that the trimmed text is non-empty. Text such as 0 or abc passes
                // here and is sent as the cached number, which is 0 in both cases.
                if(quantity.equals("")) {
                    toast.setText(getString(R.string.orderCancelAndReplaceChangeQuantityError));
                    toast.show();
                    return;
                }

                // The required prices follow the order type: LIMIT needs the limit price, STOP the
                // stop price, and STOP_LIMIT both, checked limit first. MARKET and any other type
                // need none.
                switch (currentOrder.getOrderType()){
                    case LIMIT:
                        if (limitPrice.equals("")) {
                            toast.setText(getString(R.string.orderCancelAndReplaceChangeLimitPriceError));
                            toast.show();
                            return;
                        }
                        break;
                    case STOP:
                        if (stopPrice.equals("")) {
                            toast.setText(getString(R.string.orderCancelAndReplaceChangeStopPriceError));
                            toast.show();
                            return;
                        }
                        break;
                    case STOP_LIMIT:
                        if (limitPrice.equals("")) {
                            toast.setText(getString(R.string.orderCancelAndReplaceChangeLimitPriceError));
                            toast.show();
                            return;
                        }

                        if (stopPrice.equals("")) {
                            toast.setText(getString(R.string.orderCancelAndReplaceChangeStopPriceError));
                            toast.show();
                            return;
                        }

                        break;
                }

                // Filled from the cached numbers, not from the text checked above, and prices the
                // order type does not use are left unset.
                ReplaceOrder replaceOrder = new ReplaceOrder();
                replaceOrder.setOurRef(currentOrder.getOurRef());
                replaceOrder.setOrderType(currentOrder.getOrderType());

                switch (replaceOrder.getOrderType()){
                    case LIMIT:
                        replaceOrder.setLimitPrice(orderCancelAndReplaceChangeLimitPrice);
                        break;
                    case STOP:
                        replaceOrder.setStopPrice(orderCancelAndReplaceChangeStopPrice);
                        break;
                    case STOP_LIMIT:
                        replaceOrder.setLimitPrice(orderCancelAndReplaceChangeLimitPrice);
                        replaceOrder.setStopPrice(orderCancelAndReplaceChangeStopPrice);
                        break;
                }

                replaceOrder.setQuantity(orderCancelAndReplaceChangeQuantity);

                OrbisApp orbisApp2 = (OrbisApp)mActivity.getApplication();
                if(orbisApp2==null)
                    return;

                // replaceOrder returns without sending anything when no current account is set.
                UserAccount userAccount = orbisApp2.getCurrentAccount();

                replaceOrder(replaceOrder, userAccount);

            });

        }

       return view;
    }

    // when open OrderCancelAndReplaceDialogFragment
    private void setDefaultOrderDetail(Order order){
        // Seeds the cached numbers from the order so that confirm sends the original value for any
        // field the user leaves untouched. The quantity is cast to a whole number, so 150.0
        // becomes 150.
        Activity mActivity = getActivity();
        if(mActivity==null)
            return;
        orderCancelAndReplaceChangeQuantity = (long) order.getQuantity();
        orderCancelAndReplaceChangeLimitPrice = order.getLimitPx();
        orderCancelAndReplaceChangeStopPrice = order.getStopPx();

        if(orderCancelAndReplaceQuantity!=null){
            orderCancelAndReplaceQuantity.setText(numberFormat.format(orderCancelAndReplaceChangeQuantity));
        }

        if(orderCancelAndReplaceLimitPrice!=null){
            orderCancelAndReplaceLimitPrice.setText(numberFormat.format(orderCancelAndReplaceChangeLimitPrice));
        }

        if(orderCancelAndReplaceStopPrice!=null){
            orderCancelAndReplaceStopPrice.setText(numberFormat.format(orderCancelAndReplaceChangeStopPrice));
        }
        // The three-argument form prices the order with the order's own quantity, which is the
        // same truncated value just cached above.
        orderValueAutoInput(order.getOrderType(), order.getQuote(), Long.valueOf((long) order.getQuantity()));

        // Draws the read-only details and sets which price rows are visible.
        setOrderDetail(order);

    }

    // local server return order
    private BroadcastReceiver orderStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Activity mActivity = getActivity();
            // getActivity is null once the fragment is detached, so a late broadcast is ignored.
            if(intent==null || mActivity==null)
                return;

            OrbisApp orbisApp = (OrbisApp)mActivity.getApplication();
            if(orbisApp==null)
                return;

            final String action = intent.getAction();

            if(PlatformService.ORDER_STATUS_UPDATED.equals(action)){

                // Replaces the order that the watchers and confirm use, but only the read-only
                // details are redrawn. The edit fields and cached numbers keep the user's input.
                currentOrder = orbisApp.getCurrentOrder();
                if (currentOrder != null){
                    // put order detail
                    setOrderDetail(currentOrder);

                }

            }

        }
    };

    /**
     * Fills the read-only summary from the order and its quote. It returns before touching any
     * view when there is no current user or the order has no quote.
     */
    private void setOrderDetail(final Order order){
        Activity mActivity = getActivity();
        if(mActivity==null)
            return;

        OrbisApp orbisApp = (OrbisApp)mActivity.getApplication();
        if(orbisApp==null)
            return;

        User user = orbisApp.getCurrentUser();
        Quote quote = order.getQuote();
        if(user==null || quote==null) {
            return;
        }
        // decimal Format
        NumberFormat integerNumFmt = DecimalFormat.getInstance();
        // Prices show exactly two decimals and counts show none, both with the locale's grouping,
        // so 1234.5 shows as 1,234.50 in an English locale.
        NumberFormat decimalNumFmt = DecimalFormat.getInstance();
        integerNumFmt.setMaximumFractionDigits(0);
        decimalNumFmt.setMaximumFractionDigits(2);
        decimalNumFmt.setMinimumFractionDigits(2);

        // symbol
        if (orderCancelAndReplaceSymbol != null) {
            orderCancelAndReplaceSymbol.setText(order.getSymbol());
        }

        // company
        if (orderCancelAndReplaceCompanyName != null) {
            orderCancelAndReplaceCompanyName.setText(quote.getCompanyName());
        }

        // last price
        if (orderCancelAndReplaceLastPrice != null) {
            orderCancelAndReplaceLastPrice.setText(decimalNumFmt.format(quote.getLastPrice()));
        }

        // change
        if (orderCancelAndReplaceChange != null) {
            orderCancelAndReplaceChange.setText(getString(R.string.orderCancelAndReplaceChange, decimalNumFmt.format(quote.getChange()), decimalNumFmt.format(quote.getChangePercent())));
        }

        // buying power
        if(orderCancelAndReplaceBuyingPower!=null && orbisApp.getCurrentAccount()!=null){
            // The row shows the account's available cash and is left unchanged when there is no
            // current account.
            orderCancelAndReplaceBuyingPower.setText(getString(R.string.orderCancelAndReplaceBuyingPower, decimalNumFmt.format(orbisApp.getCurrentAccount().getBalance().getAvailableCash())));
        }

        // quantity
        if (orderCancelAndReplaceCurrentQuantity != null) {
            orderCancelAndReplaceCurrentQuantity.setText(integerNumFmt.format(order.getQuantity()));
        }



        // bid/ask price
        if (orderCancelAndReplaceBidPrice != null && orderCancelAndReplaceAskPrice != null) {
            orderCancelAndReplaceBidPrice.setText(getString(R.string.orderCancelAndReplaceBidPrice, decimalNumFmt.format(quote.getBid()), integerNumFmt.format(quote.getBidSize())));
            orderCancelAndReplaceAskPrice.setText(getString(R.string.orderCancelAndReplaceAskPrice, decimalNumFmt.format(quote.getAsk()), integerNumFmt.format(quote.getAskSize())));
            // For users on delayed quotes, the bid and ask just written are overwritten with
            // dashes.
            if(user.getQuoteType()==QuoteType.DELAYED){
                orderCancelAndReplaceBidPrice.setText("---");
                orderCancelAndReplaceAskPrice.setText("---");
            }
        }

        // limit price
        if (orderCancelAndReplaceCurrentLimitPrice != null) {
            orderCancelAndReplaceCurrentLimitPrice.setText(decimalNumFmt.format(order.getLimitPx()));
        }

        // stop price
        if (orderCancelAndReplaceCurrentStopPrice != null) {
            orderCancelAndReplaceCurrentStopPrice.setText(decimalNumFmt.format(order.getStopPx()));
        }

        // our ref
        if (orderCancelAndReplaceOrderNumber != null) {
            orderCancelAndReplaceOrderNumber.setText(order.getOurRef());
        }

        // action
        if (orderCancelAndReplaceAction != null) {

            // Buy-side actions get the up color and sell-side actions the down color. Any other
            // action shows its enum name and keeps its existing color.
            switch (order.getActualTransaction()) {
                case BUY:
                    orderCancelAndReplaceAction.setText(getString(R.string.buy));
                    orderCancelAndReplaceAction.setTextColor(ContextCompat.getColor(mActivity, R.color.order_price_up));
                    break;
                case SELL:
                    orderCancelAndReplaceAction.setText(getString(R.string.sell));
                    orderCancelAndReplaceAction.setTextColor(ContextCompat.getColor(mActivity, R.color.order_price_down));
                    break;
                case SHORT_SELL:
                    orderCancelAndReplaceAction.setText(getString(R.string.short_sell));
                    orderCancelAndReplaceAction.setTextColor(ContextCompat.getColor(mActivity, R.color.order_price_down));
                    break;
                case BUY_TO_COVER:
                    orderCancelAndReplaceAction.setText(getString(R.string.buy_to_cover));
                    orderCancelAndReplaceAction.setTextColor(ContextCompat.getColor(mActivity, R.color.order_price_up));
                    break;
                case BUY_TO_OPEN:
                    orderCancelAndReplaceAction.setText(getString(R.string.buyToOpen));
                    orderCancelAndReplaceAction.setTextColor(ContextCompat.getColor(mActivity, R.color.order_price_up));
                    break;
                case BUY_TO_CLOSE:
                    orderCancelAndReplaceAction.setText(getString(R.string.buyToClose));
                    orderCancelAndReplaceAction.setTextColor(ContextCompat.getColor(mActivity, R.color.order_price_up));
                    break;
                case SELL_TO_OPEN:
                    orderCancelAndReplaceAction.setText(getString(R.string.sellToOpen));
                    orderCancelAndReplaceAction.setTextColor(ContextCompat.getColor(mActivity, R.color.order_price_down));
                    break;
                case SELL_TO_CLOSE:
                    orderCancelAndReplaceAction.setText(getString(R.string.sellToClose));
                    orderCancelAndReplaceAction.setTextColor(ContextCompat.getColor(mActivity, R.color.order_price_down));
                    break;
                default:
                    orderCancelAndReplaceAction.setText(order.getActualTransaction().toString());
                    break;
            }
        }

        // fill type
        if (orderCancelAndReplaceFillType != null) {

            // A value of 0 shows the any string and 1 shows the aon string; any other value leaves
            // the text unchanged.
            switch (order.getAon()) {
                case 0:
                    orderCancelAndReplaceFillType.setText(getString(R.string.any));
                    break;
                case 1:
                    orderCancelAndReplaceFillType.setText(getString(R.string.aon));
                    break;
            }
        }

        // duration
        if (orderCancelAndReplaceDuration != null) {
            orderCancelAndReplaceDuration.setText(order.getValidity());

            // Price-row visibility is set only inside this null check, so without a duration view
            // the rows keep their layout state. MARKET hides every row. LIMIT and STOP each show
            // their own edit box and current value, and make the other's label and value INVISIBLE
            // so the row keeps its width. STOP_LIMIT shows everything, and other types change
            // nothing.
            switch (order.getOrderType()) {
                case MARKET:
                    setDefaultPageOrderType(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,View.GONE,View.GONE);
                    break;
                case LIMIT:
                    setDefaultPageOrderType(View.VISIBLE, View.GONE, View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE);
                    break;
                case STOP:
                    setDefaultPageOrderType(View.GONE, View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.VISIBLE);
                    break;
                case STOP_LIMIT:
                    setDefaultPageOrderType(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE);
                    break;
            }


        }

        // last price/change set color
        if (orderCancelAndReplaceLastPrice != null && orderCancelAndReplaceChange != null) {
            // A change of exactly 0 counts as up.
            if (quote.getChange() >= 0) {
                orderCancelAndReplaceLastPrice.setTextColor(ContextCompat.getColor(mActivity, R.color.order_price_up));
                orderCancelAndReplaceChange.setTextColor(ContextCompat.getColor(mActivity, R.color.order_price_up));
            }
            else {
                orderCancelAndReplaceLastPrice.setTextColor(ContextCompat.getColor(mActivity, R.color.order_price_down));
                orderCancelAndReplaceChange.setTextColor(ContextCompat.getColor(mActivity, R.color.order_price_down));
            }
        }


        // button visibility
        if(orderCancelAndReplaceGoBack!=null)
            orderCancelAndReplaceGoBack.setVisibility(View.VISIBLE);
        if(orderCancelAndReplaceConfirm!=null)
            orderCancelAndReplaceConfirm.setVisibility(View.VISIBLE);
    }

    /**
     * The arguments run in this order: limit edit box, stop edit box, current limit label, current
     * stop label, current limit value, current stop value, then the container of both current
     * rows. Labels and values are interleaved, so callers must keep that order.
     */
    private void setDefaultPageOrderType(int replaceLayoutLimitMode, int replaceLayoutStopMode,
                                         int limitPriceTextMode, int stopPriceTextMode,
                                         int limitPriceMode, int stopPriceMode, int limitAndStopPriceMode){

        // skip when any of the views is missing
        if(orderCancelAndReplaceCurrentLimitPriceText==null || orderCancelAndReplaceCurrentLimitPrice==null ||
                orderCancelAndReplaceCurrentStopPriceText==null || orderCancelAndReplaceCurrentStopPrice==null){
            return;
        }

        if(orderCancelAndReplaceLimitPriceBox==null || orderCancelAndReplaceStopPriceBox==null ||
                orderCancelAndReplaceCurrentLimitAndStopPriceBox==null){
            return;
        }

        orderCancelAndReplaceLimitPriceBox.setVisibility(replaceLayoutLimitMode);
        orderCancelAndReplaceStopPriceBox.setVisibility(replaceLayoutStopMode);

        orderCancelAndReplaceCurrentLimitPriceText.setVisibility(limitPriceTextMode);
        orderCancelAndReplaceCurrentLimitPrice.setVisibility(limitPriceMode);

        orderCancelAndReplaceCurrentStopPriceText.setVisibility(stopPriceTextMode);
        orderCancelAndReplaceCurrentStopPrice.setVisibility(stopPriceMode);
        orderCancelAndReplaceCurrentLimitAndStopPriceBox.setVisibility(limitAndStopPriceMode);

    }

    // order page -> Local server for orders
    private void replaceOrder(final ReplaceOrder replaceOrder, final UserAccount account){
        // Nothing is sent and no progress is shown when the activity or the account is missing.
        Activity mActivity = getActivity();
        if(mActivity==null || account==null)
            return;
        OrbisApp orbisApp = (OrbisApp)mActivity.getApplication();
        if(orbisApp==null)
            return;
        // The progress dialog belongs to the activity, so it stays on screen after this dialog is
        // dismissed below. The user cannot cancel it, it is handed to the task, and nothing in
        // this class closes it.
        ProgressDialog progressDialog = new ProgressDialog(mActivity);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.tradeOrderConfirmProcessingText));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        // The task gets the account's id and the base fragment. dismiss follows execute directly,
        // with no check here of how the request ends.
        ReplaceCurrentOrder replaceCurrentOrder = new ReplaceCurrentOrder(baseFragment, replaceOrder, account.getAccountId(), progressDialog);
        replaceCurrentOrder.execute();

        dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // When the fragment is embedded, showsDialog is turned off before super, so the base class
        // does not try to place the view into a dialog that does not exist.
        if (getDialog() == null) {
            setShowsDialog(false);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity mActivity = getActivity();
        // While the fragment is stopped, status broadcasts are missed, and the details are
        // refreshed only by the next update after onStart.
        if(mActivity!=null){
            // Registered on every onStart and unregistered in onStop.
            mActivity.registerReceiver(orderStatusReceiver, new IntentFilter(PlatformService.ORDER_STATUS_UPDATED));
        }
    }

    @Override
    public void onStop() {
        try{
            Activity mActivity = getActivity();
            if(mActivity!=null){
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered. The catch swallows that.
                mActivity.unregisterReceiver(orderStatusReceiver);
            }
        }catch(Throwable t){}
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setBaseFragment(Fragment baseFragment){
        this.baseFragment = baseFragment;
    }

    // get first input number return,if input empty return 0
    private long formatInputShare(String shareText){
        // NumberFormat.parse reads the longest leading number, so with a dot decimal separator
        // 12abc gives 12, and 12.9 gives 12 because the fraction is dropped. Text equal to a space
        // or a dot, or whose integer part is 0 such as 0.7, returns 0 before the second parse.
        // Text with no leading number, such as abc, throws ParseException, which is logged and
        // gives 0.
        long shareNumber = 0;
        try {

            if (shareText.isEmpty() || shareText.equals(" ") || shareText.equals(".") || numberFormat.parse(shareText).intValue() == 0 )
                return 0;
            shareNumber = numberFormat.parse(shareText).longValue();
        }catch (ParseException exception){
            Log.e(getClass().getSimpleName(),"Share error: "+exception);
            shareNumber = 0;
        }

        return shareNumber;
    }

    // get first input number return,if input empty return 0
    private double formatInputPrice(String priceText){
        // Uses the same checks as formatInputShare but keeps the fraction, so 12.75 gives 12.75.
        // Input of 0.00 or a dot gives 0, and unparsable text is logged and gives 0.
        double priceNumber = 0;
        try {

            if (priceText.isEmpty() || priceText.equals(" ") || priceText.equals(".") || numberFormat.parse(priceText).doubleValue() == 0 )
                return 0;
            priceNumber = numberFormat.parse(priceText).doubleValue();
        }catch (ParseException exception){
            Log.e(getClass().getSimpleName(),"price error: "+exception);
            priceNumber = 0;
        }
        return priceNumber;
    }

    // get first input number return,if input empty return 0
    private double formatInputOrderValue(String orderValueText){
        // Parsed like a price. Any text that parses to 0 or fails to parse yields 0, which
        // quantityAutoInput then turns into an empty quantity field.
        double orderValueNumber = 0;
        try {

            if (orderValueText.isEmpty() || orderValueText.equals(" ") || orderValueText.equals(".") || numberFormat.parse(orderValueText).doubleValue() == 0 )
                return 0;
            orderValueNumber = numberFormat.parse(orderValueText).doubleValue();
        }catch (ParseException exception){
            Log.e(getClass().getSimpleName(),"order value error: "+exception);
            orderValueNumber = 0;
        }
        return orderValueNumber;
    }

    // order value from the currently entered quantity
    private void orderValueAutoInput(OrderType orderType, Quote quote){
        // Writes unit price times the cached quantity into the order value field. It clears the
        // field when the unit price is 0, as for a STOP order whose stop field is empty. The
        // quantity itself is never changed here.
        final FragmentActivity mActivity = getActivity();
        if(mActivity==null || orderType==null || quote==null)
            return;
        double orderValue = getOrderValueNumber(orderType,quote);

        try {
            if (orderValue == 0)
                orderCancelAndReplaceOrderValue.setText(null);
            else {
                orderCancelAndReplaceOrderValue.setText(numberFormat.format(calculateOrderValueNumber(orderValue, orderCancelAndReplaceChangeQuantity)));
            }
        }catch (NumberFormatException nume){

            Toast.makeText(mActivity,"Err: "+nume,Toast.LENGTH_LONG).show();
            Log.e(getClass().getSimpleName(),"order value input error: "+nume);
        }

    }

    // for order init
    private void orderValueAutoInput(OrderType orderType, Quote quote, Long quantity){
        // Works like the two-argument form but multiplies by the given quantity instead of the
        // cached one; it is used while the form is first filled.
        final FragmentActivity mActivity = getActivity();
        if(mActivity==null || orderType==null || quote==null)
            return;
        double orderValue = getOrderValueNumber(orderType,quote);

        try {
            if (orderValue == 0)
                orderCancelAndReplaceOrderValue.setText(null);
            else {
                orderCancelAndReplaceOrderValue.setText(numberFormat.format(calculateOrderValueNumber(orderValue, quantity)));
            }
        }catch (NumberFormatException nume){

            Toast.makeText(mActivity,"Err: "+nume,Toast.LENGTH_LONG).show();
            Log.e(getClass().getSimpleName(),"order value input error: "+nume);
        }

    }

    // unit price used for the order value
    private double getOrderValueNumber(OrderType orderType, Quote quote){
        // MARKET uses the quote's ask and falls back to the last price when the ask is 0, so an
        // ask of 0 and a last price of 20.10 give 20.10. LIMIT and STOP_LIMIT use the cached limit
        // price and STOP the cached stop price. Other types and missing inputs give 0, which
        // callers treat as no price.
        Activity mActivity = getActivity();
        if(mActivity==null || orderType==null || quote==null)
            return 0;

        switch (orderType){
            case MARKET:
                return quote.getAsk()==0?quote.getLastPrice(): quote.getAsk();
            case LIMIT:
                return orderCancelAndReplaceChangeLimitPrice;
            case STOP:
                return orderCancelAndReplaceChangeStopPrice;
            case STOP_LIMIT:
                return orderCancelAndReplaceChangeLimitPrice;
        }
        return 0;
    }

    /**
     * With a nonzero unit price, quantity is order value divided by price, truncated: 500 at 12.50
     * gives 40, while 10 at 12.50 gives 0, which empties the field and caches 0. When the price is
     * 0, the field is cleared but the cached quantity keeps its last value.
     */
    private void quantityAutoInput(OrderType orderType, Quote quote){
        final FragmentActivity mActivity = getActivity();
        if(mActivity==null || orderType==null || quote==null)
            return;
        double orderValue = getOrderValueNumber(orderType,quote);

        try{
            if(orderValue==0)
                orderCancelAndReplaceQuantity.setText(null);
            else if(orderValue!=0){
                // quantity =  order value / price
                long quantity = calculateQuantity(orderCancelAndReplaceChangeOrderValue, orderValue);
                if(quantity>0)
                    orderCancelAndReplaceQuantity.setText(numberFormat.format(quantity));
                else
                    orderCancelAndReplaceQuantity.setText(null);

                orderCancelAndReplaceChangeQuantity = quantity;
            }
        }catch (NumberFormatException numberForEx){
            Toast.makeText(mActivity,"Err: "+numberForEx,Toast.LENGTH_LONG).show();
            Log.e(getClass().getSimpleName(),"quantity input error: "+numberForEx);
        }

    }

    /**
     * A plain product with no rounding, e.g. 12.5 and 3 give 37.5. The callers then format the
     * result through numberFormat.
     */
    private double calculateOrderValueNumber(double price, long quantity){
        return price * quantity;
    }

    private long calculateQuantity(double orderValue, double price) {
        // The cast truncates toward zero, so partial shares are dropped. The caller calls this
        // only with a nonzero price.
        return (long) (orderValue / price);
    }
}
