/*
 * Builds and runs an equity order-entry screen. It fills the symbol, quantity and order type from
 * saved state or arguments, then keeps the quote, buying power, portfolio and open-order summaries
 * current from broadcasts it receives between onStart and onStop. Symbol typing is debounced by a
 * one-second countdown timer, which sets the shared symbol field and adds it to the application's
 * quote watch list. Quote broadcasts then read the watched quote for that symbol. Quantity, order
 * value and price edits go to a TradeAutoFillUp helper that derives one value from the others for
 * the selected order type. Order buttons go through setOrder, which checks inputs, builds an
 * EquityOrder and hands it with a progress dialog to a ValidateOrder task; showConfirmOrder shows
 * a validated order in a confirm dialog.
 */
package com.briretix.mobile.trade;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.briretix.api.AccountBalance;
import com.briretix.api.AccountClassification;
import com.briretix.api.EquityOrder;
import com.briretix.api.FillType;
import com.briretix.api.Order;
import com.briretix.api.OrderType;
import com.briretix.api.Portfolio;
import com.briretix.api.Quote;
import com.briretix.api.QuoteType;
import com.briretix.api.Transaction;
import com.briretix.api.User;
import com.briretix.api.UserAccount;
import com.briretix.api.Validity;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.UserInput;
import com.briretix.mobile.customized.boardcast.reveiver.AppBroadcastReceiver;
import com.briretix.mobile.order.OrderItem;
import com.briretix.mobile.order.OrderListType;
import com.briretix.mobile.portfolio.PortfolioOrderDialogFragment;
import com.briretix.mobile.portfolio.PortfolioOrderTransactionItem;
import com.briretix.mobile.quote.QuoteFragment;
import com.briretix.mobile.service.PlatformService;
import com.briretix.mobile.service.QuoteService;
import com.briretix.mobile.tasks.GetQuotePositionInformation;
import com.briretix.mobile.tasks.ValidateOrder;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * {@link EquityTradeFragment} is the container for the equity trade base page.
 */
public class EquityTradeFragment extends Fragment {

    /**
     * The key for saving the selected order type,{@link com.briretix.api.OrderType}
     */
    public static final String ORDER_TYPE = EquityTradeFragment.class + ".ORDER_TYPE";

    /**
     * These view references are assigned in onCreateView and hold views only after it has run past
     * its activity and application checks; setErrorMessage, setDefaultOrderTypeLayout and
     * setDefaultPageOrderType dereference them without checks.
     */
    private EditText equityTradeSymbol;
    private EditText equityTradeQuantity;
    private EditText equityTradeOrderValue;
    private TextInputLayout equityTradeLimitPriceLayout;
    private TextInputLayout equityTradeStopPriceLayout;
    private EditText equityTradeLimitPrice;
    private EditText equityTradeStopPrice;
    private RadioButton equityTradeMarket;
    private RadioButton equityTradeLimit;
    private RadioButton equityTradeStop;
    private RadioButton equityTradeStopLimit;
    /**
     * The selected order type. It is set by the radio buttons, by the LIMIT default, by saved
     * state or by a portfolio redirect item. It is saved in onSaveInstanceState and passed both to
     * the auto-fill helper and to the built order.
     */
    private OrderType equityTradeOrderType;
    /**
     * Mirrors the duration switch and starts true in onCreateView; setOrder maps true to DAY and
     * false to GTC.
     */
    private boolean equityTradeDurationDay;
    /**
     * Mirrors the fill type switch and starts true in onCreateView; setOrder maps true to ANY and
     * false to AON.
     */
    private boolean equityTradeFillTypeAny;
    /**
     * Host activity stored in onAttach and used as the Context for color lookups; setQuote does
     * nothing while it is null.
     */
    private FragmentActivity equityTradeFragmentContext;
    /**
     * Created for each order in setOrder and handed to ValidateOrder; showConfirmOrder dismisses
     * it when the confirm dialog is already added.
     */
    private ProgressDialog equityTradeProgressDialog;
    /**
     * Current trade symbol, shared by the receiver, the listeners and the auto-fill calls, most of
     * which skip their work while it is null. It comes from the arguments, a portfolio redirect
     * item, or the symbol text once the timer fires, and in that last case it can be an empty
     * string.
     */
    private String symbol;
    /**
     * df2 is set in onCreate to exactly two fraction digits, so 5 prints as "5.00" and 1234.5 as
     * "1,234.50" in an English locale; it is used for prices, cash and percentages.
     */
    private final NumberFormat df2 = DecimalFormat.getInstance();
    /**
     * df0 is set in onCreate to no fraction digits, so 12.6 prints as "13"; it is used for
     * quantities and order counts.
     */
    private final NumberFormat df0 = DecimalFormat.getInstance();
    //Quote object for color animation use
    private Quote preQuote;
    //The helper class for auto-fill up functionality
    private TradeAutoFillUp tradeAutoFillUp;
    //Broadcast receiver for app data updates
    private BroadcastReceiver appBroadcastReceiver = (BroadcastReceiver)
            new AppBroadcastReceiver(this) {
                // Each action refreshes one part of the page, and the action checks are
                // independent ifs, so an intent matches at most one of them.
                @Override
                protected void onReceived(@NonNull Fragment fragment, Context context, Intent intent) {
                    // The receiver can still fire while the fragment has no activity, so a missing
                    // activity, intent, action or application ends handling quietly.
                    Activity activity = getActivity();
                    if (activity == null || intent == null) {
                        return;
                    }
                    String action = intent.getAction();
                    if (action == null || action.isEmpty()) {
                        return;
                    }
                    OrbisApp application = (OrbisApp) activity.getApplication();
                    if (application == null) {
                        return;
                    }
                    //Quotes updated update EquityTradeFragment UI
                    if (action.equals(QuoteService.QUOTE_UPDATED)) {
                        // Only the watched quote for the current symbol is drawn, so quote updates
                        // for other symbols leave the page unchanged.
                        if (symbol != null && application.getWatchedQuote(symbol) != null) {
                            upDateUi(application.getWatchedQuote(symbol));
                        }
                    }
                    //User account balance updated, update buying power at EquityTradeFragment
                    if (action.equals(PlatformService.BALANCE_UPDATED)) {
                        // Buying power is read again from the application's current account
                        // balance rather than from the intent.
                        setBuyingPower();
                    }
                    //User account portfolio updated, update portfolio at EquityTradeFragment
                    if (action.equals(PlatformService.PORTFOLIO_UPDATED)) {
                        //Get equity trade page portfolio information
                        setPortfolio();
                        //Get equity trade page position check box information
                        if (symbol != null) {
                            // Position details for the current symbol are fetched by a
                            // GetQuotePositionInformation task for the active account's id; the
                            // task is given this fragment.
                            UserAccount activeAccount = application.getCurrentAccount();
                            if (activeAccount != null) {
                                GetQuotePositionInformation getQuotePositionInformation
                                        = new GetQuotePositionInformation(fragment, activeAccount.getAccountId());
                                getQuotePositionInformation.execute(symbol);
                            }
                        }
                    }
                    //User account open orders updated, update open orders and the check box
                    // for open orders page at EquityTradeFragment
                    if (action.equals(PlatformService.ORDERS_UPDATED)) {
                        //Get equity trade page open order information
                        User user = application.getCurrentUser();
                        if (symbol != null && user != null) {
                            // Every open order from the application is wrapped in an OrderItem.
                            // setOpenOrderLayout then keeps only those for the current symbol, and
                            // it returns without changes when the watched quote is still null.
                            List<OrderItem> openOrders = new ArrayList<>();
                            for (Order order : application.getOrderList(OrderListType.OPEN)) {
                                openOrders.add(new OrderItem(order));
                            }
                            setOpenOrderLayout(openOrders, application.getWatchedQuote(symbol));
                        }
                    }
                }
            };
    /**
     * Debounce timer built in onCreate. It runs 1000 ms with 500 ms ticks that do nothing, and on
     * finishing it calls updateQuoteFromTextInput. Each symbol edit cancels and restarts it, so
     * the lookup runs only after a full second without typing.
     */
    private CountDownTimer setQuoteCountDownTimer;

    public EquityTradeFragment() {
        //Empty constructor (required)
    }

    /**
     * Sets up the number formats, the auto-fill helper and the symbol timer before onCreateView
     * attaches the listeners that use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Equal minimum and maximum fraction digits make df0 always print whole numbers and df2
        // always print two decimals.
        df0.setMaximumFractionDigits(0);
        df0.setMinimumFractionDigits(0);
        df2.setMinimumFractionDigits(2);
        df2.setMaximumFractionDigits(2);
        tradeAutoFillUp = new TradeAutoFillUp(); //Helper class for auto-fill up functionality
        setQuoteCountDownTimer = new CountDownTimer(1000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            // Runs on the main thread when the second elapses, so updateQuoteFromTextInput can
            // touch views directly.
            @Override
            public void onFinish() {
                updateQuoteFromTextInput();
            }
        };
    }

    @Override
    public void onStart() {
        // Registering the same receiver once per action lets it receive all four; onStop removes
        // every one of these registrations with a single unregister call. Nothing is registered
        // when there is no activity.
        super.onStart();
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        //Application broadcast register in onStart for fragment back to front
        activity.registerReceiver(appBroadcastReceiver,
                new IntentFilter(QuoteService.QUOTE_UPDATED));
        activity.registerReceiver(appBroadcastReceiver,
                new IntentFilter(PlatformService.BALANCE_UPDATED));
        activity.registerReceiver(appBroadcastReceiver,
                new IntentFilter(PlatformService.PORTFOLIO_UPDATED));
        activity.registerReceiver(appBroadcastReceiver,
                new IntentFilter(PlatformService.ORDERS_UPDATED));
    }

    /**
     * Inflates the page, sends a data refresh request, and sets up the initial state from saved
     * state or arguments. It then attaches every listener and sets which order buttons show for
     * the account type; listeners are attached only after the initial text is set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.equity_trade_page, container, false);
        // Without an activity or application, the inflated view is returned with no view fields
        // assigned and no listeners attached.
        final Activity activity = getActivity();
        if (activity == null) {
            return view;
        }
        final OrbisApp application = (OrbisApp) activity.getApplication();
        if (application == null) {
            return view;
        }

        //Update data for current page, including quote and position, portfolio, open orders
        Intent i = new Intent(activity, PlatformService.class);
        // This asks for fresh quote, position, portfolio and order data. Results come back as
        // broadcasts to the receiver registered in onStart.
        i.setAction(PlatformService.UPDATE_DATA);
        activity.startService(i);

        //Pan the window so the focused input stays visible above the soft keyboard
        Window window = activity.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        //Find all UI resources for EquityTradeFragment
        equityTradeSymbol = view.findViewById(R.id.equity_trade_symbol_edit_text);
        //Make input symbol capital
        equityTradeSymbol.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        // These views must be found before the state block below, because
        // setDefaultOrderTypeLayout and setDefaultPageLayout use them.
        equityTradeQuantity = view.findViewById(R.id.equity_trade_quantity);
        equityTradeOrderValue = view.findViewById(R.id.equity_trade_order_value);
        equityTradeLimitPriceLayout = view.findViewById(R.id.equity_trade_limit_price_layout);
        equityTradeStopPriceLayout = view.findViewById(R.id.equity_trade_stop_price_layout);
        equityTradeLimitPrice = view.findViewById(R.id.equity_trade_limit_price);
        equityTradeStopPrice = view.findViewById(R.id.equity_trade_stop_price);
        equityTradeMarket = view.findViewById(R.id.equity_trade_order_type_market);
        equityTradeLimit = view.findViewById(R.id.equity_trade_order_type_limit);
        equityTradeStop = view.findViewById(R.id.equity_trade_order_type_stop);
        equityTradeStopLimit = view.findViewById(R.id.equity_trade_order_type_stop_limit);
        // The portfolio and open-order boxes are kept local because only their click listeners
        // below need them.
        LinearLayout equityTradePortfolioBox = view.findViewById(R.id.equity_trade_portfolio_box);
        LinearLayout equityTradeOpenOrderBox = view.findViewById(R.id.equity_trade_open_order_box);

        //Get bundle and get current quote symbol
        Bundle bundle = getArguments();
        //Check saved instance state, just load the order type
        if (savedInstanceState != null) {
            //Restore the saved order type
            if (savedInstanceState.containsKey(ORDER_TYPE)) {
                // Saved state takes precedence over the arguments, and only the order type is
                // restored from it; a missing or null type leaves the radio buttons as inflated.
                equityTradeOrderType = (OrderType) savedInstanceState.getSerializable(ORDER_TYPE);
                if (equityTradeOrderType != null) {
                    setDefaultPageLayout(equityTradeOrderType);
                }
            }
        } else if (bundle == null) {
            //If redirect to equity trade page without symbol
            setDefaultOrderTypeLayout();
        } else {
            //If a quote symbol is passed in
            if (bundle.getString(QuoteFragment.QUOTE_SYMBOL) != null) {
                // The symbol text is set before the symbol watcher is attached, so it does not
                // clear the quote or start the lookup timer; the quote is requested by adding a
                // watch instead.
                symbol = bundle.getString(QuoteFragment.QUOTE_SYMBOL);
                equityTradeSymbol.setText(symbol);
                application.addQuoteWatch(symbol);
                setDefaultOrderTypeLayout();
            }
            //If symbol is redirected by portfolio page
            if (bundle.getSerializable(PortfolioOrderDialogFragment.Portfolio_Order_Redirect_Item) != null) {
                //If equity trade tab page is redirected by portfolio
                if (equityTradeOrderType == null) {
                    // This applies the LIMIT default only when the quote-symbol branch above has
                    // not already set a type.
                    setDefaultOrderTypeLayout();
                }
                //Get symbol and quantity for autofill the page
                PortfolioOrderTransactionItem portfolioOrderTransactionItem =
                        (PortfolioOrderTransactionItem) bundle.getSerializable(PortfolioOrderDialogFragment.Portfolio_Order_Redirect_Item);
                if (portfolioOrderTransactionItem != null) {
                    symbol = portfolioOrderTransactionItem.getQuote().getSymbol();
                }
                String quoteQuantity = null;
                if (portfolioOrderTransactionItem != null) {
                    // The quantity is formatted as a whole number and every non-digit character is
                    // stripped, which drops grouping separators and any sign; for example 1500.4
                    // becomes "1,500" and then "1500".
                    quoteQuantity = df0.format(portfolioOrderTransactionItem.getQuantity())
                            .replaceAll("[^\\d]", "");
                }
                //Symbol and quantity autofill
                if (equityTradeSymbol != null && equityTradeQuantity != null) {
                    // As above, the auto-fill and symbol watchers are not attached yet, so these
                    // texts trigger no recomputation or lookup.
                    equityTradeSymbol.setText(symbol);
                    equityTradeQuantity.setText(quoteQuantity);
                }
                //Use the order type of the redirected item if it has one
                if (portfolioOrderTransactionItem != null && portfolioOrderTransactionItem.getOrderType() != null) {
                    // The redirected item's own order type replaces the LIMIT default.
                    // setDefaultPageLayout also runs the order value auto-fill, because the symbol
                    // is set by now.
                    equityTradeOrderType = portfolioOrderTransactionItem.getOrderType();
                    setDefaultPageLayout(equityTradeOrderType);
                }
                //Add the redirected quote to the watch list
                application.addQuoteWatch(symbol);
            }
        }

        TextView equityTradeAccount = view.findViewById(R.id.equity_trade_account);
        SwitchCompat equityTradeDuration = view.findViewById(R.id.equity_trade_duration_switch);
        SwitchCompat equityTradeFillType = view.findViewById(R.id.equity_trade_fill_type_switch);
        LinearLayout equityTradeQuoteBox = view.findViewById(R.id.equity_trade_quote_box);
        Button doBuy = view.findViewById(R.id.doBuy);
        Button doSell = view.findViewById(R.id.doSell);

        //Show the current account name and number
        final UserAccount currentAccount = application.getCurrentAccount();
        // Shows the account name and number through a format string from resources.
        if (currentAccount != null && equityTradeAccount != null) {
            equityTradeAccount.setText(getString(R.string.tradeOptionAccount,
                    currentAccount.getFullName(), currentAccount.getAccountNumber()));
        }
        //Switch the page layout when an order type is selected
        if (equityTradeMarket != null) {
            // Each radio button stores its type and calls setDefaultPageLayout. That call
            // re-checks the buttons, shows the matching price fields and recomputes the order
            // value.
            equityTradeMarket.setOnClickListener(v -> {
                equityTradeOrderType = OrderType.MARKET;
                setDefaultPageLayout(equityTradeOrderType);
            });
        }
        if (equityTradeLimit != null) {
            equityTradeLimit.setOnClickListener(v -> {
                equityTradeOrderType = OrderType.LIMIT;
                setDefaultPageLayout(equityTradeOrderType);
            });
        }
        if (equityTradeStop != null) {
            equityTradeStop.setOnClickListener(v -> {
                equityTradeOrderType = OrderType.STOP;
                setDefaultPageLayout(equityTradeOrderType);
            });
        }
        if (equityTradeStopLimit != null) {
            equityTradeStopLimit.setOnClickListener(v -> {
                equityTradeOrderType = OrderType.STOP_LIMIT;
                setDefaultPageLayout(equityTradeOrderType);
            });
        }
        // Duration defaults to checked, meaning DAY, and the listener keeps the boolean field in
        // step with the switch.
        if (equityTradeDuration != null) {
            //Set default duration is DAY
            equityTradeDuration.setChecked(true);
            equityTradeDurationDay = true;
            equityTradeDuration.setOnCheckedChangeListener((buttonView, isChecked)
                    -> equityTradeDurationDay = isChecked);
        }
        // Fill type defaults to checked, meaning ANY, and the listener keeps the boolean field in
        // step with the switch.
        if (equityTradeFillType != null) {
            //Set default fill type is ANY
            equityTradeFillType.setChecked(true);
            equityTradeFillTypeAny = true;
            equityTradeFillType.setOnCheckedChangeListener((buttonView, isChecked)
                    -> equityTradeFillTypeAny = isChecked);
        }
        //Set symbol text input watcher
        if (equityTradeSymbol != null) {
            equityTradeSymbol.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Any edit cancels a pending lookup and blanks the quote panel through
                    // setQuote(null), including the portfolio and open-order texts and check
                    // boxes. The order value is also cleared, because it was computed for the
                    // previous symbol.
                    setQuoteCountDownTimer.cancel();
                    setQuote(null);
                    equityTradeOrderValue.setText("");
                }

                @Override
                public void afterTextChanged(Editable s) {//Restart the delay before the quote is looked up
                    // Restarting here means that typing "ABC" quickly restarts the timer three
                    // times, and the lookup runs once, one second after the "C".
                    setQuoteCountDownTimer.start();
                }
            });
        }
        //Set quantity text input watcher
        if (equityTradeQuantity != null) {
            // Quantity changes ask the helper to recompute the order value from the watched quote,
            // the order type and the price fields.
            equityTradeQuantity.addTextChangedListener(new UserInput(equityTradeQuantity) {
                @Override
                protected void onInput() {
                    if (symbol != null) {
                        tradeAutoFillUp.orderValueAutoInput(application.getWatchedQuote(symbol),
                                equityTradeOrderType, equityTradeQuantity, equityTradeOrderValue,
                                equityTradeLimitPrice, equityTradeStopPrice, false);
                    }
                }
            });
        }
        //Set listener for quantity input on trade page
        if (equityTradeQuantity != null) {
            // Key events trigger the same recompute as text changes; returning false leaves the
            // key for the EditText to handle normally.
            equityTradeQuantity.setOnKeyListener((v, keyCode, event) -> {
                if (symbol != null) {
                    tradeAutoFillUp.orderValueAutoInput(application.getWatchedQuote(symbol),
                            equityTradeOrderType, equityTradeQuantity, equityTradeOrderValue,
                            equityTradeLimitPrice, equityTradeStopPrice, false);
                }
                return false;
            });
        }
        //Set listener for orderValue input on trade page
        if (equityTradeOrderValue != null) {
            // Order value edits go the other way: quantityUpdate derives the quantity, if the
            // price field the order type needs is filled.
            equityTradeOrderValue.addTextChangedListener(new UserInput(equityTradeOrderValue) {
                @Override
                protected void onInput() {
                    quantityUpdate(equityTradeOrderType);
                }
            });
            equityTradeOrderValue.setOnKeyListener((v, keyCode, event) -> {
                quantityUpdate(equityTradeOrderType);
                return false;
            });
        }
        //Set limit price input watcher
        if (equityTradeLimitPrice != null) {
            // A limit price change recomputes the order value, through orderValueUpdate, once the
            // edit is complete.
            equityTradeLimitPrice.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    orderValueUpdate(equityTradeOrderType);
                }
            });
        }
        //Set stop price input watcher
        if (equityTradeStopPrice != null) {
            // A stop price change recomputes the order value in the same way as the limit price.
            equityTradeStopPrice.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    orderValueUpdate(equityTradeOrderType);
                }
            });
        }
        //Set listener for portfolio detail information to check the specific position portfolio
        if (equityTradePortfolioBox != null) {
            equityTradePortfolioBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    if (symbol != null) {
                        // The dialog opens only for a watched quote with a nonzero last price;
                        // otherwise a toast says the quote does not exist, and with no symbol the
                        // tap does nothing beyond haptic feedback.
                        if (application.getWatchedQuote(symbol) != null
                                && application.getWatchedQuote(symbol).getLastPrice() != 0) {
                            Bundle bundle = new Bundle();
                            bundle.putString(EquityTradePortfolioDialogFragment.PORTFOLIO_DIALOG_SYMBOL, symbol);
                            EquityTradePortfolioDialogFragment equityTradePortfolioDialogFragment =
                                    new EquityTradePortfolioDialogFragment();
                            // The tag is this class's simple name. If a fragment with that tag is
                            // already in the support manager, the tap is ignored, so repeated taps
                            // do not stack dialogs.
                            if (((AppCompatActivity) activity).getSupportFragmentManager()
                                    .findFragmentByTag(getClass().getSimpleName()) != null) {
                                return;
                            }
                            // After show, pending transactions are executed at once, so the next
                            // tap's tag lookup already sees this dialog.
                            equityTradePortfolioDialogFragment.setArguments(bundle);
                            equityTradePortfolioDialogFragment.show(((AppCompatActivity) activity).getSupportFragmentManager(),
                                    getClass().getSimpleName());
                            ((AppCompatActivity) activity).getSupportFragmentManager().executePendingTransactions();
                        } else {
                            Toast.makeText(activity, getString(R.string.tradeQuoteNotExistMessage), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
        //Set listener for open order detail information if open order exists
        if (equityTradeOpenOrderBox != null) {
            equityTradeOpenOrderBox.setOnClickListener(this::showOpenOrder);
        }
        //Set listener for quote when long click on the quote layout
        if (equityTradeQuoteBox != null) {
            // Long-pressing the quote box opens a quote dialog through the activity's framework
            // fragment manager, using the same tag and nonzero-price rule as the portfolio box.
            equityTradeQuoteBox.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    if (symbol != null) {
                        if (application.getWatchedQuote(symbol) != null
                                && application.getWatchedQuote(symbol).getLastPrice() != 0) {
                            Bundle bundle = new Bundle();
                            bundle.putString(TradeQuoteDialogFragment.TRADE_QUOTE_DIALOG_SYMBOL,
                                    application.getWatchedQuote(symbol).getSymbol());
                            TradeQuoteDialogFragment quoteDialog =
                                    new TradeQuoteDialogFragment();
                            // Pending transactions are flushed before the tag lookup, so a dialog
                            // shown by an earlier long click is found.
                            activity.getFragmentManager().executePendingTransactions();
                            if (activity.getFragmentManager().findFragmentByTag(getClass().getSimpleName()) != null) {
                                return false;
                            }
                            quoteDialog.setArguments(bundle);
                            quoteDialog.show(activity.getFragmentManager(), getClass().getSimpleName());
                        } else {
                            Toast.makeText(activity, getString(R.string.tradeQuoteNotExistMessage), Toast.LENGTH_LONG).show();
                        }

                    }
                    // Every path returns false, reporting the long click as not consumed.
                    return false;
                }
            });
        }

        //Page layout will be different according to account type
        if (currentAccount != null) {
            //Page layout for short sell and buy to cover
            Button doShortSell = view.findViewById(R.id.doShortSell);
            // The short sell and buy-to-cover buttons are shown only for MARGIN accounts and
            // hidden for CASH accounts. Any other classification leaves them as the layout defines
            // them.
            Button doBuyToCover = view.findViewById(R.id.doBuyToCover);
            //Page layout will be different according to account type MARGIN
            if (currentAccount.getAccountClassification() == AccountClassification.MARGIN) {
                //Set order when user click short sell
                if (doShortSell != null && doBuyToCover != null) {
                    doShortSell.setVisibility(View.VISIBLE);
                    doBuyToCover.setVisibility(View.VISIBLE);
                    // The click handlers look up the activity, the application, the current
                    // account and the watched quote again at click time, instead of using the
                    // values captured when the view was built.
                    doShortSell.setOnClickListener(v -> {
                        Activity activity1 = getActivity();
                        if (activity1 == null) {
                            return;
                        }
                        OrbisApp activityApplication = (OrbisApp) activity1.getApplication();
                        if (activityApplication == null) {
                            return;
                        }
                        if (symbol != null) {
                            setOrder(Transaction.SHORT_SELL, activityApplication.getCurrentAccount(),
                                    activityApplication.getWatchedQuote(symbol));
                        }
                    });
                    doBuyToCover.setOnClickListener(v -> {
                        Activity activity1 = getActivity();
                        if (activity1 == null) {
                            return;
                        }
                        OrbisApp activityApplication = (OrbisApp) activity1.getApplication();
                        if (activityApplication == null) {
                            return;
                        }
                        if (symbol != null) {
                            setOrder(Transaction.BUY_TO_COVER, activityApplication.getCurrentAccount(),
                                    activityApplication.getWatchedQuote(symbol));
                        }
                    });
                }
            }
            //When the account classification is CASH, doShortSell and doBuyToCover
            //Button will be hidden from page
            if ((doShortSell != null && doBuyToCover != null) &&
                    currentAccount.getAccountClassification() == AccountClassification.CASH) {
                // Hiding with GONE also removes the buttons' space, so a cash account's layout
                // closes around them.
                doShortSell.setVisibility(View.GONE);
                doBuyToCover.setVisibility(View.GONE);
            }

        }
        //Set order when user click buy
        if (doBuy != null) {
            // Buy and sell act only when a symbol is set. setOrder still rejects a null account or
            // quote, and any incomplete inputs.
            doBuy.setOnClickListener(v -> {
                if (symbol != null) {
                    Activity activity1 = getActivity();
                    if (activity1 == null) {
                        return;
                    }
                    OrbisApp activityApplication = (OrbisApp) activity1.getApplication();
                    if (activityApplication == null) {
                        return;
                    }
                    setOrder(Transaction.BUY, activityApplication.getCurrentAccount(),
                            activityApplication.getWatchedQuote(symbol));
                }
            });
        }
        //Set order when user click sell
        if (doSell != null) {
            doSell.setOnClickListener(v -> {
                if (symbol != null) {
                    Activity activity1 = getActivity();
                    if (activity1 == null) {
                        return;
                    }
                    OrbisApp activityApplication = (OrbisApp) activity1.getApplication();
                    if (activityApplication == null) {
                        return;
                    }
                    setOrder(Transaction.SELL, activityApplication.getCurrentAccount(),
                            activityApplication.getWatchedQuote(symbol));
                }
            });
        }
        return view;
    }

    /**
     * Update the equity trade page according to quoteList update
     *
     * @param quote quote updated
     */
    private void upDateUi(Quote quote) {
        // A null quote is ignored here, so a broadcast cannot blank the panel; only setQuote(null)
        // from the symbol watcher clears it.
        if (quote == null) {
            return;
        }

        setQuote(quote);
    }

    /**
     * Util method for setting the layout for quote information in TRADE PAGE
     *
     * @param quote Quote object to set layout
     */
    private void setQuote(@Nullable Quote quote) {
        // Views are looked up through the activity on every call, so whatever views with these ids
        // the activity currently shows are updated.
        Activity activity = getActivity();
        if (activity == null || equityTradeFragmentContext == null) {
            return;
        }
        OrbisApp application = (OrbisApp) activity.getApplication();
        if (application == null) {
            return;
        }
        //Find the resources whether there is any change for quote object
        TextView activeCompanyNameTView = activity.findViewById(R.id.equity_trade_company_name);
        TextView activeLastTView = activity.findViewById(R.id.equity_trade_last_price);
        TextView activeChangeTView = activity.findViewById(R.id.equity_trade_change);
        TextView activeBidTView = activity.findViewById(R.id.equity_trade_bid_price);
        TextView activeAskTView = activity.findViewById(R.id.equity_trade_ask_price);
        TextView activePortfolioTView = activity.findViewById(R.id.equity_trade_portfolio_number);
        TextView activeOpenOrderTView = activity.findViewById(R.id.equity_trade_open_order_number);
        CheckBox activePortfolioCheckBox = activity.findViewById(R.id.equity_trade_portfolio_check_box);
        CheckBox activeOpenOrderCheckBox = activity.findViewById(R.id.equity_trade_open_order_check_box);
        TextView[] activeQuoteInfoTView = new TextView[]{activeCompanyNameTView,
                activeLastTView, activeChangeTView, activeBidTView, activeAskTView};
        //Fill up the default amount when quote data not exist yet
        if (quote == null || quote.getLastPrice() == 0) {
            // No quote, or a last price of 0, counts as no data. Every quote text and both summary
            // texts and check boxes are cleared, and the method returns before preQuote is
            // updated.
            for (TextView tv : activeQuoteInfoTView) {
                if (tv != null) tv.setText(null);
            }
            if (activePortfolioTView != null) {
                activePortfolioTView.setText("");
            }
            if (activeOpenOrderTView != null) {
                activeOpenOrderTView.setText("");
            }
            if (activePortfolioCheckBox != null) {
                activePortfolioCheckBox.setChecked(false);
            }
            if (activeOpenOrderCheckBox != null) {
                activeOpenOrderCheckBox.setChecked(false);
            }
            return;
        }
        // With data present, these views are used without null checks, unlike in the empty case
        // above.
        activeCompanyNameTView.setText(quote.getCompanyName());
        activeLastTView.setText(df2.format(quote.getLastPrice()));
        String tChanged = getString(R.string.tradeEquityChange, df2.format(quote.getChange()), df2.format(quote.getChangePercent()));
        activeChangeTView.setText(tChanged);
        activeBidTView.setText(df2.format(quote.getBid()));
        activeAskTView.setText(df2.format(quote.getAsk()));
        //With DELAYED quotes, bid and ask will be hidden
        User user = application.getCurrentUser();
        // For DELAYED quote users, bid and ask are overwritten with "---" after being formatted.
        if (user != null && user.getQuoteType() == QuoteType.DELAYED) {
            activeBidTView.setText("---");
            activeAskTView.setText("---");
        }
        //Set color animation if preQuote exists and lastPrice not match current quoteList price
        if (preQuote != null) {
            // The change text flashes only for the same symbol with a different last price. A
            // rise, for example from 10.00 to 10.25, uses the rise color, and a fall uses the
            // other color.
            if (preQuote.getSymbol().equals(quote.getSymbol())) {
                if (quote.getLastPrice() != preQuote.getLastPrice()) {
                    int colorId;
                    if (quote.getLastPrice() > preQuote.getLastPrice()) {
                        colorId = ContextCompat.getColor(equityTradeFragmentContext, R.color.market_text_rise);
                    } else {
                        colorId = ContextCompat.getColor(equityTradeFragmentContext, R.color.market_text_fail);
                    }
                    //Color animation update for change once lastPrice of quoteList updated
                    startColorAnimation(activeChangeTView, colorId);
                }
            }
        }
        // The shown quote becomes the baseline for the next comparison; a symbol change means the
        // first quote of a new symbol never flashes.
        preQuote = quote;
    }

    /**
     * Util method for setting the color animation for quote information in TRADE PAGE
     *
     * @param textView The change text View in QUOTE
     * @param newColor the new Color for the animation
     */
    private void startColorAnimation(@Nullable TextView textView, int newColor) {
        // Animates the text color from its current value to the new color and back. ArgbEvaluator
        // blends each channel; 700 ms each way with one reverse repeat gives 1400 ms in total,
        // ending on the starting color.
        if (textView == null) {
            return;
        }
        ValueAnimator colorAnimator = ObjectAnimator.ofInt(textView, "textColor",
                textView.getCurrentTextColor(), newColor);
        colorAnimator.setDuration(700);
        colorAnimator.setEvaluator(new ArgbEvaluator());
        colorAnimator.setRepeatCount(1);
        colorAnimator.setRepeatMode(ValueAnimator.REVERSE);
        colorAnimator.start();
    }

    /**
     * Util method for set the open order layout in TRADE PAGE
     *
     * @param openOrderItemList current account openOrders data
     * @param quote             current quoteList data that need to match the order symbol
     */
    private void setOpenOrderLayout(List<OrderItem> openOrderItemList, Quote quote) {
        // Shows the open-order summary for the quote's symbol and ticks the check box, or clears
        // both. A null list or quote changes nothing.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        TextView layoutOpenOrder = activity.findViewById(R.id.equity_trade_open_order_number);
        CheckBox checkBoxOpenOrder = activity.findViewById(R.id.equity_trade_open_order_check_box);
        if (openOrderItemList == null || quote == null) {
            return;
        }
        // An empty list clears the text here; the later branch also reaches the clearing path,
        // because no order matches.
        if (openOrderItemList.size() == 0 && layoutOpenOrder != null) {
            layoutOpenOrder.setText("");
        }
        //Loop through order list and collect the orders of the current quote
        Set<String> allOpenOrderSymbol = new HashSet<>();
        // Orders are matched by their own quote's symbol, while the set collects each order's
        // symbol field; the summary needs both to hit the current symbol.
        ArrayList<OrderItem> currentSymbolOrderList = new ArrayList<>();
        OrderItem currentOrderItem = null;
        for (OrderItem orderItem : openOrderItemList) {
            Order order = orderItem.getOrder();
            if (order == null) {
                continue;
            }
            //Let all openOrder symbol into a set
            allOpenOrderSymbol.add(order.getSymbol());
            Quote orderQuote = order.getQuote();
            if (orderQuote != null) {
                if (orderQuote.getSymbol().equals(quote.getSymbol())) {
                    currentSymbolOrderList.add(orderItem);
                    //Current orderItem of current symbol
                    currentOrderItem = orderItem;
                }
            }
        }
        //Only when current symbol exists in the order list, the open order summary is displayed,
        //otherwise the open order text and check box are cleared.
        if (allOpenOrderSymbol.contains(quote.getSymbol()) && currentOrderItem != null) {
            // tOpenOrder stays null if the single matching item has no order, and setText(null)
            // then blanks the text.
            String tOpenOrder = null;
            int totalQuantity = 0;
            // With several matching orders the quantities are summed; for example 100 and 50 give
            // "150" across "2" orders in the formatted string.
            if (currentSymbolOrderList.size() > 1) {
                for (OrderItem item : currentSymbolOrderList) {
                    Order order = item.getOrder();
                    if (order == null) {
                        continue;
                    }
                    totalQuantity += order.getQuantity();
                }
                tOpenOrder = getString(R.string.tradeUserOpenOrderText, df0.format(totalQuantity),
                        df0.format(currentSymbolOrderList.size()));
            } else {
                // With exactly one match, the quantity comes straight from that order, and the
                // count is 1.
                Order order = currentOrderItem.getOrder();
                if (order != null) {
                    tOpenOrder = getString(R.string.tradeUserOpenOrderText, df0.format(order.getQuantity()),
                            df0.format(currentSymbolOrderList.size()));
                }
            }
            if (layoutOpenOrder != null) {
                layoutOpenOrder.setText(tOpenOrder);
            }
            if (checkBoxOpenOrder != null) {
                checkBoxOpenOrder.setChecked(true);
            }
        } else {
            if (layoutOpenOrder != null) {
                layoutOpenOrder.setText("");
                checkBoxOpenOrder.setChecked(false);
            }
        }
    }

    /**
     * Method to create an order and submit it for validation
     *
     * @param transaction transaction type
     * @param account     current account to trade
     * @param quote       quoteList to trade
     */
    private void setOrder(Transaction transaction, UserAccount account, Quote quote) {
        // Builds an equity order from the current inputs for the given transaction and starts
        // validation. A missing activity, account or application stops it silently, while a
        // missing quote shows an error toast.
        Activity activity = getActivity();
        if (activity == null || account == null) {
            return;
        }
        OrbisApp application = (OrbisApp) activity.getApplication();
        if (application == null) {
            return;
        }
        if (quote == null) {
            Toast.makeText(activity,getString(R.string.tradeSubmissionError)
                    +getString(R.string.tradeNoQuoteInformation),Toast.LENGTH_LONG).show();
            return;
        }
        //To make sure that user gets all the necessary inputs
        if (!setErrorMessage()) {
            // An incomplete form stops here, after setErrorMessage has shown its own toast.
            return;
        }

        //Set all attributes for the new equityOrder
        EquityOrder equityOrder = new EquityOrder();
        // The order takes the selected type, and the transaction from the button that was pressed.
        equityOrder.setOrderType(equityTradeOrderType);
        equityOrder.setTransaction(transaction);
        //Check whether user input an empty quantity
        EditText equityTradeQuantity = (EditText) activity.findViewById(R.id.equity_trade_quantity);
        // The quantity is read from the view in the activity; an empty field becomes 0.
        if (equityTradeQuantity != null && !equityTradeQuantity.getText().toString().equals("")) {
            equityOrder.setQuantity(Long.valueOf(equityTradeQuantity.getText().toString()));
        } else {
            equityOrder.setQuantity(0L);
        }

        equityOrder.setSymbol(quote.getSymbol());
        // These switch booleans default to true, so an untouched form sends DAY and ANY.
        equityOrder.setValidity(equityTradeDurationDay ? Validity.DAY : Validity.GTC);
        equityOrder.setFillType(equityTradeFillTypeAny ? FillType.ANY : FillType.AON);

        //According to different OrderType to set limit price and stop price
        TextView equityTradeLimitPrice = activity.findViewById(R.id.equity_trade_limit_price);
        TextView equityTradeStopPrice = activity.findViewById(R.id.equity_trade_stop_price);
        String limitPriceString = null, stopPriceString = null;
        if (equityTradeLimitPrice != null) {
            limitPriceString = equityTradeLimitPrice.getText().toString();
        }
        if (equityTradeStopPrice != null) {
            stopPriceString = equityTradeStopPrice.getText().toString();
        }

        // Prices default to 0 and are set on the order only for the types that use them.
        double limitPrice = 0;
        double stopPrice = 0;
        // Only the prices that the order type uses are parsed; one that does not parse stops the
        // order.
        try {
            // Only the prices the type uses are parsed, so junk in the hidden field of a STOP
            // order, such as "abc" in the limit field, does not fail it. A parse failure logs the
            // error and shows a toast with the exception message, before any dialog is created.
            boolean usesLimit = equityTradeOrderType == OrderType.LIMIT || equityTradeOrderType == OrderType.STOP_LIMIT;
            boolean usesStop = equityTradeOrderType == OrderType.STOP || equityTradeOrderType == OrderType.STOP_LIMIT;
            if (usesLimit && limitPriceString != null && !limitPriceString.equals("")) {
                limitPrice = Double.parseDouble(limitPriceString);
            }
            if (usesStop && stopPriceString != null && !stopPriceString.equals("")) {
                stopPrice = Double.parseDouble(stopPriceString);
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "User input error", e);
            Toast.makeText(activity, getString(R.string.tradeSubmissionError) + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        // MARKET orders and the default case set no price at all.
        switch (equityTradeOrderType) {
            case LIMIT:
                equityOrder.setLimitPrice(limitPrice);
                break;
            case STOP:
                equityOrder.setStopPrice(stopPrice);
                break;
            case STOP_LIMIT:
                equityOrder.setLimitPrice(limitPrice);
                equityOrder.setStopPrice(stopPrice);
                break;
            case MARKET:
            default:
                break;
        }

        //Set information for trade validation and then invoke the alert
        equityTradeProgressDialog = new ProgressDialog(activity);
        // The dialog is cancelable and shows a spinner; it is created and shown before the task
        // starts, and the task receives it.
        equityTradeProgressDialog.setCancelable(true); //Progress dialog can be cancelled
        equityTradeProgressDialog.setMessage(getString(R.string.trade_validating_text));
        equityTradeProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        equityTradeProgressDialog.show();
        //Run the validation task
        ValidateOrder validateOrderTask =
                new ValidateOrder(this, equityOrder, account.getAccountId(), equityTradeProgressDialog);
        // ValidateOrder gets this fragment, the order and the account id.
        validateOrderTask.execute();
    }

    /**
     * Method to check whether the trade information filled in to create equityOrder is completed
     *
     * @return whether the trade information filled in is completed
     */
    private boolean setErrorMessage() {
        // Checks the symbol, then the quantity, then the prices the order type needs. The first
        // failure shows a short toast and returns false, and true means every required field is
        // filled. Texts are trimmed, so a field of spaces counts as empty.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        String symbolCheck = equityTradeSymbol.getText().toString().trim();
        String quantityCheck = equityTradeQuantity.getText().toString().trim();
        String limitPriceCheck = equityTradeLimitPrice.getText().toString().trim();
        String stopPriceCheck = equityTradeStopPrice.getText().toString().trim();

        // One toast is created up front and only its text changes per failure, so at most one
        // message is shown per call.
        Toast emptyToast = Toast.makeText(activity, null, Toast.LENGTH_SHORT);
        if (symbolCheck.equals("")) {
            emptyToast.setText(getString(R.string.tradeEmptySymbolErrorMessage));
            emptyToast.show();
            return false;
        }
        if (quantityCheck.equals("")) {
            emptyToast.setText(getString(R.string.tradeEmptyQuantityErrorMessage));
            emptyToast.show();
            return false;
        }
        // STOP_LIMIT needs both prices; with the limit filled and the stop blank, the combined
        // message is shown.
        switch (equityTradeOrderType) {
            case LIMIT:
                if (limitPriceCheck.equals("")) {
                    emptyToast.setText(getString(R.string.tradeEmptyLimitPriceErrorMessage));
                    emptyToast.show();
                    return false;
                }
                break;
            case STOP:
                if (stopPriceCheck.equals("")) {
                    emptyToast.setText(getString(R.string.tradeEmptyStopPriceErrorMessage));
                    emptyToast.show();
                    return false;
                }
                break;
            case STOP_LIMIT:
                if (limitPriceCheck.equals("") || stopPriceCheck.equals("")) {
                    emptyToast.setText(getString(R.string.tradeEmptyLimitAndStopPriceErrorMessage));
                    emptyToast.show();
                    return false;
                }
                break;
            case MARKET:
            default:
                break;
        }
        return true;
    }

    /**
     * Method to automatically compute and input the quantity according to the orderValue input
     *
     * @param inputOrderType order Type currently selected
     */
    private void quantityUpdate(@NonNull OrderType inputOrderType) {
        // Recomputes the quantity from the order value when the price field the type needs is
        // filled.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        OrbisApp application = (OrbisApp) activity.getApplication();
        if (application == null) {
            return;
        }
        boolean allowedToAutoFillup = false;
        // LIMIT and STOP_LIMIT need a limit price, and STOP needs a stop price. MARKET and any
        // other type fall to the default and are always allowed.
        switch (inputOrderType) {
            case LIMIT:
                if (equityTradeLimitPrice != null &&
                        !equityTradeLimitPrice.getText().toString().equals("")) {
                    allowedToAutoFillup = true;
                }
                break;
            case STOP:
                if (equityTradeStopPrice != null &&
                        !equityTradeStopPrice.getText().toString().equals("")) {
                    allowedToAutoFillup = true;
                }
                break;
            case STOP_LIMIT:
                if (equityTradeLimitPrice != null &&
                        !equityTradeLimitPrice.getText().toString().equals("")) {
                    allowedToAutoFillup = true;
                }
                break;
            default:
                allowedToAutoFillup = true;
                break;
        }
        if (allowedToAutoFillup) {
            // The helper receives the watched quote for the current symbol along with all four
            // input fields.
            tradeAutoFillUp.quantityAutoInput(application.getWatchedQuote(symbol),
                    inputOrderType,
                    equityTradeQuantity,
                    equityTradeOrderValue,
                    equityTradeLimitPrice,
                    equityTradeStopPrice);
        }
    }

    /**
     * Method to automatically compute and input the orderValue according to the quantity input
     *
     * @param inputOrderType order Type currently selected
     */
    private void orderValueUpdate(@NonNull OrderType inputOrderType) {
        // Recomputes the order value from the quantity, only while a symbol is set.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        OrbisApp application = (OrbisApp) activity.getApplication();
        if (application == null) {
            return;
        }
        if (symbol != null) {
            boolean allowedToAutoFillup = false;
            // The listed types all need a non-empty quantity before the helper runs; any other
            // type always runs.
            switch (inputOrderType) {
                case LIMIT:
                case MARKET:
                    if (equityTradeQuantity != null &&
                            !equityTradeQuantity.getText().toString().equals("")) {
                        allowedToAutoFillup = true;
                    }
                    break;
                case STOP:
                    if (equityTradeQuantity != null &&
                            !equityTradeQuantity.getText().toString().equals("")) {
                        allowedToAutoFillup = true;
                    }
                    break;
                case STOP_LIMIT:
                    if (equityTradeQuantity != null &&
                            !equityTradeQuantity.getText().toString().equals("")) {
                        allowedToAutoFillup = true;
                    }
                    break;
                default:
                    allowedToAutoFillup = true;
                    break;
            }
            // The final false is the same flag passed by every orderValueAutoInput call shown in
            // this class.
            if (allowedToAutoFillup) {
                tradeAutoFillUp.orderValueAutoInput(application.getWatchedQuote(symbol),
                        inputOrderType,
                        equityTradeQuantity,
                        equityTradeOrderValue,
                        equityTradeLimitPrice,
                        equityTradeStopPrice,
                        false);
            }
        }
    }

    /**
     * Set page layout for LIMIT buy order type
     */
    private void setDefaultOrderTypeLayout() {
        // Selects LIMIT and its layout without running the auto-fill, unlike setDefaultPageLayout.
        // It needs the view fields from onCreateView, so it only works after they are assigned.
        equityTradeOrderType = OrderType.LIMIT;
        equityTradeLimitPriceLayout.setVisibility(View.VISIBLE);
        equityTradeStopPriceLayout.setVisibility(View.GONE);
        equityTradeLimit.setChecked(true);
        equityTradeMarket.setChecked(false);
        equityTradeStop.setChecked(false);
        equityTradeStopLimit.setChecked(false);

    }

    /**
     * Set page layout according to different OrderType
     *
     * @param orderType OrderType to set layout
     */
    private void setDefaultPageLayout(@NonNull OrderType orderType) {
        // Runs the order value auto-fill for the new type before switching the radio buttons and
        // price field visibility.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        OrbisApp application = (OrbisApp) activity.getApplication();
        if (application == null) {
            return;
        }
        if (symbol != null) {
            tradeAutoFillUp.orderValueAutoInput(application.getWatchedQuote(symbol),
                    orderType,
                    equityTradeQuantity,
                    equityTradeOrderValue,
                    equityTradeLimitPrice,
                    equityTradeStopPrice,
                    false);
        }

        // Each case checks exactly one radio button and shows the price fields that type uses: a
        // limit field for LIMIT and STOP_LIMIT, and a stop field for STOP and STOP_LIMIT.
        switch (orderType) {
            case LIMIT:
                setDefaultPageOrderType(true, false, false, false, View.VISIBLE, View.GONE);
                break;
            case MARKET:
                setDefaultPageOrderType(false, true, false, false, View.GONE, View.GONE);
                break;
            case STOP:
                setDefaultPageOrderType(false, false, true, false, View.GONE, View.VISIBLE);
                break;
            case STOP_LIMIT:
                setDefaultPageOrderType(false, false, false, true, View.VISIBLE, View.VISIBLE);
                break;
        }
    }

    /**
     * {@link EquityTradeFragment#setDefaultPageLayout} & set the default page layout
     *
     * @param limit           RadioButton equity_trade_order_type_limit
     * @param market          RadioButton equity_trade_order_type_market
     * @param stop            RadioButton equity_trade_order_type_stop
     * @param stopLimit       RadioButton equity_trade_order_type_stop_limit
     * @param limitPriceLayer orderTypeLimitPriceLayout TextInputLayout equity_trade_limit_price_layout
     * @param stopPriceLayer  orderTypeStopPriceLayout TextInputLayout equity_trade_stop_price_layout
     */
    private void setDefaultPageOrderType(boolean limit, boolean market, boolean stop, boolean stopLimit,
                                         int limitPriceLayer, int stopPriceLayer) {
        // The visibility arguments are View constants, such as VISIBLE or GONE, passed straight to
        // the two price layouts.
        equityTradeLimit.setChecked(limit);
        equityTradeMarket.setChecked(market);
        equityTradeStop.setChecked(stop);
        equityTradeStopLimit.setChecked(stopLimit);
        equityTradeLimitPriceLayout.setVisibility(limitPriceLayer);
        equityTradeStopPriceLayout.setVisibility(stopPriceLayer);
    }


    /**
     * Set Buying power on equity trade page layout
     */
    private void setBuyingPower() {
        // Shows the current account's available cash as buying power; a missing account, balance
        // or view leaves the text as it was.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        OrbisApp application = (OrbisApp) activity.getApplication();
        if (application == null) {
            return;
        }
        TextView layoutPurchasePower = activity.findViewById(R.id.equity_trade_buying_power);
        UserAccount activeAccount = application.getCurrentAccount();
        if (activeAccount != null) {
            AccountBalance accountBalance = activeAccount.getBalance();
            if (accountBalance != null) {
                // The cash goes through df2, so 2500 shows as "2,500.00" in an English locale.
                String buyingPower =
                        getString(R.string.tradeBuyingPowerText, df2.format(accountBalance.getAvailableCash()));
                if (layoutPurchasePower != null) {
                    layoutPurchasePower.setText(buyingPower);
                }
            }
        }

    }

    /**
     * Set portfolio information on equity trade page layout
     */
    private void setPortfolio() {
        // Shows the portfolio total and its gain as a percentage of the cost basis.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        OrbisApp application = (OrbisApp) activity.getApplication();
        if (application == null) {
            return;
        }
        TextView layoutTotalPortfolio = activity.findViewById(R.id.equity_trade_portfolio);
        if (layoutTotalPortfolio != null) {
            Portfolio portfolio = application.getPortfolio();
            if (portfolio != null) {
                String tPortfolio;
                // A zero total shows "0" for both values without computing the ratio.
                if (portfolio.getTotal() == 0.0) {
                    tPortfolio = getString(R.string.tradePortfolioTotalText, "0", "0");
                } else {
                    // The gain percent is gain * 100 / (total - gain); for a total of 1100 with a
                    // gain of 100 that is 10000 / 1000, shown as "10.00".
                    tPortfolio = getString(R.string.tradePortfolioTotalText,
                            df2.format(portfolio.getTotal()),
                            df2.format(
                                    portfolio.getTotalGain() * 100.00 / (portfolio.getTotal() - portfolio.getTotalGain()))
                    );
                }
                layoutTotalPortfolio.setText(tPortfolio);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering removes all four registrations made in onStart. If onStart registered
        // nothing, the IllegalArgumentException from unregisterReceiver is caught and logged.
        try {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.unregisterReceiver(appBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(getClass().getSimpleName(), getString(R.string.app_broadcast_receiver_not_register));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a FragmentActivity, and throws ClassCastException
        // otherwise.
        equityTradeFragmentContext = (FragmentActivity) context;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The order type may be null here; onCreateView restores it only when it is non-null.
        outState.putSerializable(ORDER_TYPE, equityTradeOrderType);
        super.onSaveInstanceState(outState);
    }

    /**
     * Invoke the order confirm dialog for a validated order
     *
     * @param equityOrder that will be showed in the confirm dialog
     */
    public void showConfirmOrder(EquityOrder equityOrder) {
        // Shows a validated order in the confirm dialog, attached to the framework fragment
        // manager and tagged with this class's simple name.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        //Invoking the order preview dialog fragment
        Bundle dialogBundle = new Bundle();
        dialogBundle.putSerializable(TradeOrderConfirmDialog.EQUITY_ORDER_OBJECT, equityOrder);
        TradeOrderConfirmDialog confirmDialog =
                TradeOrderConfirmDialog.getInstance();
        // If the instance from getInstance is already added, only the progress dialog is dismissed
        // and the call ends.
        if (confirmDialog.isAdded()) {
            equityTradeProgressDialog.dismiss();
            return;
        }
        confirmDialog.setArguments(dialogBundle);
        // The confirm dialog is given this fragment as its base fragment before it is shown.
        confirmDialog.setBaseFragment(this);
        confirmDialog.show(activity.getFragmentManager(), getClass().getSimpleName());
    }

    /**
     * Response to a click on the open order box &
     * show the open order information to users
     */
    public void showOpenOrder(View v) {
        // Opens the open-order dialog for the current symbol, using the same nonzero-price rule
        // and tag check as the portfolio box.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        OrbisApp application = (OrbisApp) activity.getApplication();
        if (application == null) {
            return;
        }
        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        if (symbol != null) {
            if (application.getWatchedQuote(symbol) != null
                    && application.getWatchedQuote(symbol).getLastPrice() != 0) {
                //Pass quoteList symbol to EquityTradeOpenOrderDialogFragment
                Bundle bundle = new Bundle();
                bundle.putString(EquityTradeOpenOrderDialogFragment.OPEN_ORDER_DIALOG_SYMBOL,
                        application.getWatchedQuote(symbol).getSymbol());
                EquityTradeOpenOrderDialogFragment tradeOpenOrderDialogFragment =
                        new EquityTradeOpenOrderDialogFragment();
                ((AppCompatActivity) activity).getSupportFragmentManager().executePendingTransactions();
                // Pending transactions were flushed just before, so a dialog shown by an earlier
                // tap is found by its tag and the tap is ignored.
                if (((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag(getClass().getSimpleName()) != null) {
                    return;
                }
                tradeOpenOrderDialogFragment.setArguments(bundle);
                tradeOpenOrderDialogFragment
                        .show(((AppCompatActivity) activity).getSupportFragmentManager(),
                                getClass().getSimpleName());
            } else {
                Toast.makeText(activity, getString(R.string.tradeQuoteNotExistMessage), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * When symbol text input changes, update the quotes accordingly.
     * Called when the symbol input count down timer finishes, so that
     * fast typing does not trigger a quote lookup on every change.
     */
    private void updateQuoteFromTextInput() {
        // Called when the symbol timer finishes. It sends a data refresh request, then makes the
        // typed text the current symbol; an empty text blanks the quote panel and the order value.
        Activity activity = getActivity();
        if(activity==null || equityTradeSymbol==null){
            return;
        }
        OrbisApp application = (OrbisApp) activity.getApplication();
        if(application==null){
            return;
        }
        Intent i = new Intent(activity, PlatformService.class);
        i.setAction(PlatformService.UPDATE_DATA);
        activity.startService(i);
        // The symbol becomes the raw text, and for an empty field it is "" rather than null, so
        // checks for null elsewhere still let it through.
        symbol = equityTradeSymbol.getText().toString();
        if (symbol.equals("")) {
            setQuote(null);
            equityTradeOrderValue.setText("");
        } else {
            // The symbol is added to the application's watch list, and the same UPDATE_DATA
            // request is sent again after the watch exists.
            application.addQuoteWatch(symbol);
            activity.startService(i);
        }
    }
}
