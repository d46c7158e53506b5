/*
 * Drives a single-leg option order form. The user types an underlying symbol, and the form loads
 * its expiration dates and then the option chain for a chosen date. The user then picks call or
 * put, a strike, a root symbol, an order type and prices, and the order is sent off for
 * validation. Typing restarts a one-second timer whose finish watches the symbol's quote and
 * starts the date loader; the loaders answer through broadcasts that appBroadcastReceiver routes
 * to optionDateUpdate and updateOptionChain. The chain is split into call and put lists, and
 * strikePriceCurrentPosition indexes whichever list putOrCall selects, shared by the spinner, the
 * arrow buttons and the redirect logic. onAttach must run before onCreateView, which wires nothing
 * when the attached activity is missing.
 */
package com.briretix.mobile.trade;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.briretix.api.FillType;
import com.briretix.api.OptionChainDate;
import com.briretix.api.OptionOrder;
import com.briretix.api.OrderType;
import com.briretix.api.PutOrCall;
import com.briretix.api.Quote;
import com.briretix.api.Transaction;
import com.briretix.api.UserAccount;
import com.briretix.api.Validity;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.UserInput;
import com.briretix.mobile.customized.boardcast.reveiver.AppBroadcastReceiver;
import com.briretix.mobile.option.OptionChainListItemDialogFragment;
import com.briretix.mobile.service.QuoteService;
import com.briretix.mobile.tasks.OptionTradeOptionChainDateLoader;
import com.briretix.mobile.tasks.OptionTradeOptionChainLoader;
import com.briretix.mobile.tasks.ValidateRegularOptionOrder;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class RegularOptionTradeFragment extends Fragment {

    /**
     * Bundle key for saving and restoring orderType across re-creation; String.valueOf on a Class
     * yields "class " plus the full class name, so the key is that text followed by ".ORDER_TYPE".
     */
    public static final String ORDER_TYPE = String.valueOf(RegularOptionTradeFragment.class) +  ".ORDER_TYPE";

    /**
     * Fragment handed to the date and chain loaders; set to this fragment in onCreateView, so it
     * stays null until the view has been built.
     */
    private Fragment baseFragment;
    
    private TextView regularOptionTradeSymbolEditText;
    private Spinner expirationDateSpinner;
    private Spinner regularOptionStrikePriceSpinner;
    private SwitchCompat regularOptionTradeOptionTypeSwitchCompat;
    private LinearLayout regularOptionStrikePriceTextViewBox;

    // root symbol select box
    private Spinner optionTradeRootSymbolSpinner;
    /**
     * The adapter is built over rootSymbolList, and an ArrayAdapter created from a List works on
     * that same list, so clearing the adapter also empties rootSymbolList.
     */
    private ArrayAdapter<String> rootSymbolAdapter;
    private List<String> rootSymbolList;
    /**
     * Groups root symbols by option symbol with its first six characters removed; rebuilt from the
     * current call or put list on each setRootSymbol call.
     */
    private Map<String, Set<String>> rootSymbolMap;

    private EditText tradeQuantity;
    private EditText tradeOrderValue;
    private TextInputLayout tradeLimitPriceLayout;
    private TextInputLayout tradeStopPriceLayout;
    private EditText tradeLimitPrice;
    private EditText tradeStopPrice;
    private RadioButton tradeMarket;
    private RadioButton tradeLimit;
    private RadioButton tradeStop;
    private RadioButton tradeStopLimit;

    /**
     * Helper shared by all quantity, order value, price and order type listeners; each call passes
     * currentOption, orderType and the form fields so the dependent field can be recomputed.
     */
    private TradeAutoFillUp tradeAutoFillUp;
    /**
     * Debounce for symbol typing: it runs one second, and its ticks do nothing. Each text change
     * cancels it and the end of the edit starts it again, so loading begins one second after the
     * last keystroke.
     */
    private CountDownTimer optionQuoteSearchCountDownTimer;

    // expiration date select Option
    private ArrayAdapter<String> expirationDateAdapter;
    /**
     * Display strings for the expiration spinner, kept parallel to optionDates: position i shows
     * optionDates.get(i) in displayDateFormat.
     */
    private List<String> expirationDateAdapterData;

    // strike price select Option
    private PutOrCall putOrCall = PutOrCall.Call;
    private ArrayAdapter<String> regularOptionStrikePriceAdapter;
    private List<String> regularOptionStrikePriceList;
    /**
     * Index into optionCallQuotes or optionPutQuotes, whichever putOrCall selects; the strike
     * spinner, both arrow buttons, the closest-strike search and setRedirectOption all read or
     * move it, and moveStrikePrice checks it against the list before use.
     */
    private int strikePriceCurrentPosition;

    /**
     * Last expiration position chosen in the spinner; the dropdown reads it to highlight that row.
     */
    private int expirationCurrentPosition = 0;
    /**
     * True means a DAY order and false means GTC; it follows the duration switch, which starts
     * checked.
     */
    private boolean durationDay;
    /**
     * True means fill type ANY and false means AON; it follows the fill type switch, which starts
     * checked.
     */
    private boolean fillTypeAny;

    // header quote information
    private TextView optionTradeHeaderQuoteInformation;

    // trade submission progress dialog
    private ProgressDialog progress;

    // the option quote redirected from the option chain
    private Quote redirectQuote;

    /**
     * Selected order type; LIMIT by default through setDefaultOrderTypeLayout, changed by the
     * radio buttons and restored from saved state in onCreateView.
     */
    private OrderType orderType;

    // trade symbol
    private String underlyingSymbol;
    private String rootSymbol;
    // quote
    private Quote currentQuote;
    /**
     * Option contract at the selected strike; null until a chain loads and again after resetForm.
     * All four transaction buttons pass it to setOrder.
     */
    private Quote currentOption;

    // option expiration dates, sorted by date
    private List<Date> optionDates;
    // call option quote
    private List<Quote> optionCallQuotes;
    // put option quote
    private List<Quote> optionPutQuotes;

    // date format for API
    private DateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    // date format for display
    private DateFormat displayDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

    /**
     * df0 shows whole numbers. df2 shows exactly two decimals, so a strike of 42.5 becomes "42.50"
     * with the default locale's separators.
     */
    private final NumberFormat df0 = DecimalFormat.getInstance();
    /**
     * df2 formats both the strike list entries and the redirect quote's strike, so
     * setRedirectOption can match strikes by comparing these strings.
     */
    private final NumberFormat df2 = DecimalFormat.getInstance();

    /**
     * Activity captured in onAttach; it is the context for adapters, colors and animations, and
     * when it is null onCreateView and the receiver stop early.
     */
    private FragmentActivity regularOptionTradeFragmentContext;

    /**
     * Registered in onStart on both the activity and the local broadcast manager. Each action is
     * tested on its own, so an intent runs only the branch for its action.
     */
    private BroadcastReceiver appBroadcastReceiver = new AppBroadcastReceiver(this) {
        @Override
        protected void onReceived(Fragment fragment, Context context, Intent intent) {
            Activity activity = getActivity();
            if(intent == null || activity == null || regularOptionTradeFragmentContext == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null || action.isEmpty()) {
                return;
            }

            OrbisApp orbisApp = (OrbisApp) activity.getApplication();
            if (orbisApp == null) {
                return;
            }

            // Quote update: fetches the watched quote of the current underlying and rebroadcasts
            // it as the header quote. Nothing is sent while no symbol is set or the app has no
            // watched quote for it.
            if (action.equals(QuoteService.QUOTE_UPDATED)) {
                if(underlyingSymbol == null || underlyingSymbol.isEmpty() || orbisApp.getWatchedQuote(underlyingSymbol) == null) {
                    return;
                }
                currentQuote = orbisApp.getWatchedQuote(underlyingSymbol);

                // update top of the quote information
                Intent quoteIntent = new Intent();
                Bundle extras = new Bundle();
                extras.putSerializable(MainOptionTradeFragment.HEADER_QUOTE, currentQuote);
                quoteIntent.putExtras(extras);
                quoteIntent.setAction(MainOptionTradeFragment.HEADER_QUOTE_UPDATED);
                activity.sendBroadcast(quoteIntent);
            }
            // Date list from the date loader; handling it leads on to loading the chain of the
            // earliest date.
            if (action.equals(OptionTradeOptionChainDateLoader.REGULAR_OPTION_CHAIN_DATE_UPDATED)) {
                optionDateUpdate(intent);
            }

            // Chain for one expiration date; this action is registered with the local broadcast
            // manager in onStart.
            if (action.equals(OptionTradeOptionChainLoader.REGULAR_OPTION_CHAIN_UPDATED)) {
                updateOptionChain(intent);
            }
        }
    };

    /**
     * Fragments keep a public no-argument constructor because the framework re-creates them
     * through it.
     */
    public RegularOptionTradeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Lists and the debounce timer are created here, before onCreateView, because the adapters
        // built there are bound to these same list objects.
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        tradeAutoFillUp = new TradeAutoFillUp();

        optionDates = new ArrayList<>();
        optionCallQuotes = new ArrayList<>();
        optionPutQuotes = new ArrayList<>();
        regularOptionStrikePriceList = new ArrayList<>();
        expirationDateAdapterData = new ArrayList<>();
        rootSymbolList = new ArrayList<>();
        rootSymbolMap = new HashMap<>();

        // df0 is set to no fraction digits and df2 to exactly two, by making minimum and maximum
        // equal.
        df0.setMaximumFractionDigits(0);
        df0.setMinimumFractionDigits(0);
        df2.setMaximumFractionDigits(2);
        df2.setMinimumFractionDigits(2);

        // 1000 ms total with a 500 ms interval; onTick is empty, so only onFinish matters.
        optionQuoteSearchCountDownTimer = new CountDownTimer(1000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Activity activity = getActivity();
                if (activity == null || regularOptionTradeSymbolEditText == null) {
                    return;
                }
                OrbisApp orbisApp = (OrbisApp) activity.getApplication();
                if (orbisApp == null) {
                    return;
                }

                // The symbol is read when the timer fires, so the loaders use the text as it
                // stands one second after typing stopped; a blank entry loads nothing.
                underlyingSymbol = regularOptionTradeSymbolEditText.getText().toString().trim();
                if(underlyingSymbol.isEmpty()) {
                    return;
                }
                // Adds the symbol to the app's quote watch, which is what lets the QUOTE_UPDATED
                // branch find it later through getWatchedQuote.
                orbisApp.addQuoteWatch(underlyingSymbol);

                // Loads expiration dates for the symbol, passing the action and the extra key that
                // optionDateUpdate reads back from the broadcast.
                OptionTradeOptionChainDateLoader loader = new OptionTradeOptionChainDateLoader(
                        baseFragment,
                        OptionTradeOptionChainDateLoader.REGULAR_OPTION_CHAIN_DATE_UPDATED,
                        OptionTradeOptionChainDateLoader.REGULAR_OPTION_CHAIN_DATA);
                loader.execute(underlyingSymbol);
            }
        };
    }

    /**
     * Builds every widget and listener. When the activity or the captured context is missing, it
     * returns the bare inflated view with no handlers attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.regular_option_trade_page, container, false);

        Activity activity = getActivity();
        if (activity == null || regularOptionTradeFragmentContext==null) {
            return v;
        }
        OrbisApp orbisApp = (OrbisApp) activity.getApplication();
        if (orbisApp == null) {
            return v;
        }

        // Must be set before any loader starts, since the timer, the expiration spinner and
        // optionDateUpdate all pass baseFragment to their loaders.
        setBaseFragment(this);

        regularOptionTradeSymbolEditText = (TextView)v.findViewById(R.id.regular_option_trade_symbol_edit_text);
        // Forces typed symbols to upper case before they reach the text watcher and, through the
        // timer, the loaders.
        regularOptionTradeSymbolEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        expirationDateSpinner = (Spinner)v.findViewById(R.id.regular_option_expiration_date_spinner);
        expirationDateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen position is stored for the dropdown highlight, then the chain for the
                // matching entry of optionDates is loaded. A position outside optionDates loads
                // nothing.
                expirationDateSpinner.setSelection(position);
                expirationCurrentPosition = position;

                if(optionDates == null || expirationCurrentPosition < 0 || expirationCurrentPosition >= optionDates.size()){
                    return;
                }
                // Call API to get option chain by selected date
                OptionTradeOptionChainLoader loader = new OptionTradeOptionChainLoader(
                        baseFragment,
                        apiDateFormat.format(optionDates.get(expirationCurrentPosition)),
                        OptionTradeOptionChainLoader.REGULAR_OPTION_CHAIN_UPDATED,
                        OptionTradeOptionChainLoader.REGULAR_OPTION_CHAIN_UPDATED_QUOTE);
                // The underlying passed here is the one captured when the timer last fired, not
                // the field's current text.
                loader.execute(underlyingSymbol);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Dropdown rows are built without reuse, since convertView is replaced by null, so each
        // row's background is set fresh: the row at expirationCurrentPosition gets the selected
        // color and all others are transparent.
        expirationDateAdapter = new ArrayAdapter<String>(regularOptionTradeFragmentContext, R.layout.option_trade_expiration_date_spinner_item, expirationDateAdapterData) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, null, parent);
                if (position == expirationCurrentPosition) {
                    v.setBackgroundColor(ContextCompat.getColor(regularOptionTradeFragmentContext, R.color.trade_spinner_selected_color));
                }
                else {
                    v.setBackgroundColor(Color.TRANSPARENT);
                }
                return v;
            }
        };
        expirationDateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        expirationDateSpinner.setAdapter(expirationDateAdapter);


        if(regularOptionTradeSymbolEditText!=null) {
            regularOptionTradeSymbolEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each edit cancels the pending load and clears the dates, the form and the
                    // root symbols, so nothing from the previous symbol stays on the form while
                    // the new one loads.
                    optionQuoteSearchCountDownTimer.cancel();
                    // Setting the adapter again after clearing its list makes the spinner redraw
                    // with no entries.
                    expirationDateAdapterData.clear();
                    expirationDateSpinner.setAdapter(expirationDateAdapter);
                    // Reset when user input new symbol
                    resetForm();
                    resetRootSymbol();
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void afterTextChanged(Editable s) {
                    // Because this restarts the timer after every change, it fires once, one
                    // second after the last edit; for "A", "AB" and "ABC" typed within a second of
                    // each other, only "ABC" is loaded.
                    optionQuoteSearchCountDownTimer.start();
                }
            });
        }

        regularOptionStrikePriceTextViewBox = (LinearLayout)v.findViewById(R.id.regular_option_strike_price_text_view_box);

        // Regular option type switch compat, true is put, false is call
        regularOptionTradeOptionTypeSwitchCompat = (SwitchCompat)v.findViewById(R.id.regular_option_trade_option_type);
        // Checked means put and unchecked means call. Each flip rebuilds the strike list for that
        // side and jumps to the strike closest to the underlying's last price, replacing any
        // manual strike choice.
        regularOptionTradeOptionTypeSwitchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    putOrCall = PutOrCall.Put;
                }
                else {
                    putOrCall = PutOrCall.Call;
                }
                displayStrikePrice();
            }
        });

        // Regular Option strike price spinner
        regularOptionStrikePriceSpinner = (Spinner) v.findViewById(R.id.regular_option_strike_price_spinner);
        // Same fresh-row dropdown as the expiration spinner, highlighting the row at
        // strikePriceCurrentPosition.
        regularOptionStrikePriceAdapter = new ArrayAdapter<String>(regularOptionTradeFragmentContext, R.layout.option_trade_strike_price_spinner_item, regularOptionStrikePriceList) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, null, parent);
                if (strikePriceCurrentPosition == position) {
                    v.setBackgroundColor(ContextCompat.getColor(regularOptionTradeFragmentContext, R.color.trade_spinner_selected_color));
                } else {
                    v.setBackgroundColor(Color.TRANSPARENT);
                }
                return v;
            }
        };
        regularOptionStrikePriceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        regularOptionStrikePriceSpinner.setAdapter(regularOptionStrikePriceAdapter);
        regularOptionStrikePriceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A selection inside the strike list moves strikePriceCurrentPosition and applies
                // that strike through moveStrikePrice; positions outside the list are ignored.
                if(regularOptionStrikePriceList == null || position < 0 || position >= regularOptionStrikePriceList.size()){
                    return;
                }
                // Changed strike price by user select
                strikePriceCurrentPosition = position;
                moveStrikePrice();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ImageView regularSymbolDownImageView = (ImageView)v.findViewById(R.id.regular_option_trade_strike_price_down_action_image_view);
        // Down arrow: steps to the previous index and stops at 0. The animation and haptic tap run
        // even when the index is already 0.
        regularSymbolDownImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAnimationAndKeyboardTap(v);

                // Move strike price down
                if(strikePriceCurrentPosition - 1 < 0){
                    return;
                }
                // The index moves before the slide animation and moveStrikePrice, which reads it
                // to pick the new option.
                strikePriceCurrentPosition--;
                strikePriceMoveDown();
                moveStrikePrice();
            }
        });

        ImageView regularSymbolUpImageView = (ImageView)v.findViewById(R.id.regular_option_trade_strike_price_up_action_image_view);
        regularSymbolUpImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAnimationAndKeyboardTap(v);

                // Move strike price up
                List<Quote> optionQuotes = putOrCall == PutOrCall.Call ? optionCallQuotes : optionPutQuotes;
                // The upper bound is the size of the call or put list in use, which matches the
                // strike list built from it; at the last index the click only animates.
                if(strikePriceCurrentPosition + 1 >= optionQuotes.size()){
                    return;
                }
                strikePriceCurrentPosition++;
                strikePriceMoveUp();
                moveStrikePrice();
            }
        });

        tradeQuantity = (EditText)v.findViewById(R.id.regular_option_quantity);
        tradeOrderValue = (EditText)v.findViewById(R.id.regular_option_order_value);
        tradeLimitPriceLayout = (TextInputLayout) v.findViewById(R.id.regular_option_limit_price_layout);
        tradeStopPriceLayout = (TextInputLayout) v.findViewById(R.id.regular_option_stop_price_layout);
        tradeLimitPrice = (EditText)v.findViewById(R.id.regular_option_limit_price);
        tradeStopPrice = (EditText)v.findViewById(R.id.regular_option_stop_price);
        tradeMarket = (RadioButton)v.findViewById(R.id.regular_option_order_type_market);
        tradeLimit = (RadioButton)v.findViewById(R.id.regular_option_order_type_limit);
        tradeStop = (RadioButton)v.findViewById(R.id.regular_option_order_type_stop);
        tradeStopLimit = (RadioButton)v.findViewById(R.id.regular_option_order_type_stop_limit);

        // Each order type button sets orderType and lets setDefaultPageLayout recompute the order
        // value and show the matching price fields.
        if(tradeMarket!=null) {
            tradeMarket.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    orderType = OrderType.MARKET;
                    setDefaultPageLayout();
                }
            });
        }
        if(tradeLimit!=null) {
            tradeLimit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    orderType = OrderType.LIMIT;
                    setDefaultPageLayout();
                }
            });
        }
        if(tradeStop!=null) {
            tradeStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    orderType = OrderType.STOP;
                    setDefaultPageLayout();
                }
            });
        }
        if(tradeStopLimit!=null) {
            tradeStopLimit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    orderType = OrderType.STOP_LIMIT;
                    setDefaultPageLayout();
                }
            });
        }

        // Quantity changes recompute the order value, both through the UserInput watcher and on
        // every key event.
        if(tradeQuantity!=null) {
            tradeQuantity.addTextChangedListener(new UserInput(tradeQuantity) {
                @Override
                protected void onInput() {
                    tradeAutoFillUp.orderValueAutoInput(currentOption, orderType,
                            tradeQuantity, tradeOrderValue,
                            tradeLimitPrice, tradeStopPrice, true);
                }
            });
            // Returning false leaves the key to normal handling, so the typed character still
            // reaches the field.
            tradeQuantity.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    tradeAutoFillUp.orderValueAutoInput(currentOption, orderType,
                            tradeQuantity, tradeOrderValue,
                            tradeLimitPrice, tradeStopPrice, true);
                    return false;
                }
            });
        }

         // Order value changes work the other way round and recompute the quantity. A
         // NumberFormatException from the helper is logged on the watcher path and also shown as a
         // toast on the key path.
         if(tradeOrderValue!=null) {
            tradeOrderValue.addTextChangedListener(new UserInput(tradeOrderValue) {
                @Override
                protected void onInput() {
                    try {
                        tradeAutoFillUp.quantityUpdate(currentOption, orderType,
                                tradeLimitPrice, tradeStopPrice,
                                tradeQuantity, tradeOrderValue);
                    }
                    catch(NumberFormatException e) {
                        Log.e(getClass().getSimpleName(), "quantity input error: ", e);
                    }
                }
            });
            tradeOrderValue.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    try {
                        tradeAutoFillUp.quantityUpdate(currentOption, orderType,
                                tradeLimitPrice, tradeStopPrice,
                                tradeQuantity, tradeOrderValue);
                    }
                    catch(NumberFormatException e) {
                        FragmentActivity activity = getActivity();
                        if (activity == null) {
                            return false;
                        }
                        Toast.makeText(activity, "Error: " + e, Toast.LENGTH_LONG).show();
                        Log.e(getClass().getSimpleName(), "quantity input error: ", e);
                    }
                    return false;
                }
            });
        }

        // Limit and stop price edits recompute the order value after each change.
        if(tradeLimitPrice!=null) {
            tradeLimitPrice.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                @Override
                public void afterTextChanged(Editable s) {
                    tradeAutoFillUp.orderValueUpdate(currentOption, orderType,
                            tradeQuantity, tradeOrderValue, tradeLimitPrice, tradeStopPrice);
                }
            });
        }

        if(tradeStopPrice!=null) {
            tradeStopPrice.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                @Override
                public void afterTextChanged(Editable s) {
                    tradeAutoFillUp.orderValueUpdate(currentOption, orderType,
                            tradeQuantity, tradeOrderValue, tradeLimitPrice, tradeStopPrice);
                }
            });
        }

        SwitchCompat durationSwitch = (SwitchCompat) v.findViewById(R.id.regular_option_duration_switch);
        SwitchCompat fillTypeSwitch = (SwitchCompat) v.findViewById(R.id.regular_option_fill_type_switch);

        // Duration starts checked, meaning DAY. durationDay is set by hand because setChecked runs
        // before the listener is attached.
        if (durationSwitch != null) {
            durationSwitch.setChecked(true);
            // default true
            durationDay = true;
            durationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    durationDay = isChecked;
                }
            });
        }
        // Fill type starts checked, meaning ANY; fillTypeAny is set by hand for the same reason.
        if (fillTypeSwitch != null) {
            fillTypeSwitch.setChecked(true);
            // default true
            fillTypeAny = true;
            fillTypeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    fillTypeAny = isChecked;
                }
            });
        }

        // The four transaction buttons differ only in the Transaction passed. Each reads the
        // current account from the app and hands currentOption to setOrder, which handles a
        // missing account or quote.
        AppCompatButton btnBuyToOpen = (AppCompatButton) v.findViewById(R.id.regular_option_trade_buy_to_open);
        if (btnBuyToOpen != null) {
            btnBuyToOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    OrbisApp orbisApp = (OrbisApp) activity.getApplication();
                    if (orbisApp == null) {
                        return;
                    }
                    UserAccount userAccount = orbisApp.getCurrentAccount();
                    setOrder(Transaction.BUY_TO_OPEN, userAccount, currentOption);
                }
            });
        }

        AppCompatButton btnSellToClose = (AppCompatButton) v.findViewById(R.id.regular_option_trade_sell_to_close);
        if (btnSellToClose != null) {
            btnSellToClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    OrbisApp orbisApp = (OrbisApp) activity.getApplication();
                    if (orbisApp == null) {
                        return;
                    }
                    UserAccount userAccount = orbisApp.getCurrentAccount();
                    setOrder(Transaction.SELL_TO_CLOSE,userAccount, currentOption);
                }
            });
        }

        AppCompatButton btnSellToOpen = (AppCompatButton) v.findViewById(R.id.regular_option_trade_sell_to_open);
        if (btnSellToOpen != null) {
            btnSellToOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    OrbisApp orbisApp = (OrbisApp) activity.getApplication();
                    if (orbisApp == null) {
                        return;
                    }
                    UserAccount userAccount = orbisApp.getCurrentAccount();
                    setOrder(Transaction.SELL_TO_OPEN, userAccount, currentOption);
                }
            });
        }

        AppCompatButton btnBuyToClose = (AppCompatButton) v.findViewById(R.id.regular_option_trade_buy_to_close);
        if (btnBuyToClose != null) {
            btnBuyToClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    OrbisApp orbisApp = (OrbisApp) activity.getApplication();
                    if (orbisApp == null) {
                        return;
                    }
                    UserAccount userAccount = orbisApp.getCurrentAccount();
                    setOrder(Transaction.BUY_TO_CLOSE, userAccount, currentOption);
                }
            });
        }

        // Default order type use "Limit" type
        setDefaultOrderTypeLayout();

        // Root symbol spinner box
        optionTradeRootSymbolSpinner = (Spinner) v.findViewById(R.id.regular_option_trade_root_symbol_spinner);
        // Root symbol select box
        optionTradeRootSymbolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Picking a root symbol only changes rootSymbol, which setOrder copies into the order.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(rootSymbolList == null || position < 0 || position >= rootSymbolList.size()){
                    return;
                }
                // Changed root symbol by user select
                rootSymbol = rootSymbolList.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Highlights the row whose text equals rootSymbol. With no rootSymbol, or a position
        // outside the list, the row keeps the default background.
        rootSymbolAdapter = new ArrayAdapter<String>(regularOptionTradeFragmentContext, R.layout.root_symbol_spinner_item, rootSymbolList){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, null, parent);
                if (rootSymbol != null && rootSymbolList != null && position >= 0 && position < rootSymbolList.size()) {
                    if(rootSymbol.equals(rootSymbolList.get(position))) {
                        v.setBackgroundColor(ContextCompat.getColor(regularOptionTradeFragmentContext, R.color.trade_spinner_selected_color));
                    } else {
                        v.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
                return v;
            }
        };
        rootSymbolAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        optionTradeRootSymbolSpinner.setAdapter(rootSymbolAdapter);

        // Redirect with a symbol: setting the text fires the symbol watcher, so the normal
        // one-second load runs for it.
        Bundle args = getArguments();
        if (args != null && args.containsKey(MainTradeFragment.Regular_Option_Trade_Redirect_Item_Symbol)) {
            String symbol = args.getString(MainTradeFragment.Regular_Option_Trade_Redirect_Item_Symbol);
            if (symbol != null && !symbol.isEmpty()) {
                regularOptionTradeSymbolEditText.setText(symbol);
            }
        }

        // Redirect from an option chain item. The quote is kept so setRedirectOption can select
        // its date, side and strike once the chain loads, and its underlying goes into the symbol
        // field to start the normal load. When both arguments are present, this text replaces the
        // one set above.
        if (args != null && args.containsKey(OptionChainListItemDialogFragment.Option_Chain_Redirect_Item_Quote)) {
            this.redirectQuote = (Quote) args.getSerializable(OptionChainListItemDialogFragment.Option_Chain_Redirect_Item_Quote);
            if (redirectQuote != null) {
                regularOptionTradeSymbolEditText.setText(redirectQuote.getUnderlyingSymbol());
            }
        }

        optionTradeHeaderQuoteInformation = (TextView)v.findViewById(R.id.option_trade_header_quote_information);

        // Restores the order type after re-creation and redraws the radio buttons and price fields
        // to match; onSaveInstanceState writes this key.
        if (savedInstanceState != null && savedInstanceState.containsKey(ORDER_TYPE)) {
            orderType = (OrderType) savedInstanceState.getSerializable(ORDER_TYPE);
            if (orderType != null) {
                setDefaultPageLayout();
            }
        }
        return v;
    }

    // Set the base fragment
    private void setBaseFragment(Fragment baseFragment){
        this.baseFragment = baseFragment;
    }

    // Changed to display the content of the strike price list after the user changes the call / put
    private void displayStrikePrice(){
        // Shows the strike box, refills the strike strings from the list putOrCall selects, and
        // picks the strike nearest the underlying's last price. For strikes 100, 102.5 and 105 and
        // a last price of 101.3, the distances are 1.3, 1.2 and 3.7, so index 1 (102.5) is chosen.
        // On a tie the earlier index stays, because the test is strictly less.
        regularOptionStrikePriceTextViewBox.setVisibility(View.VISIBLE);
        List<Quote> optionQuotes = putOrCall == PutOrCall.Call ? optionCallQuotes : optionPutQuotes;

        // Get strike price for display field
        if(optionQuotes != null) {
            regularOptionStrikePriceAdapter.clear();
            regularOptionStrikePriceList.clear();
            for(Quote quote : optionQuotes){
                regularOptionStrikePriceList.add(df2.format(quote.getStrikePrice()));
            }
            regularOptionStrikePriceAdapter.notifyDataSetChanged();
            
            // Find closest strike price in strike price position
            double compareMax = Integer.MAX_VALUE;
            // When currentQuote is null, every entry is skipped and strikePriceCurrentPosition
            // keeps its old value, which the bounds check below then guards.
            for(int i=0; i<optionQuotes.size(); i++){
                Quote optionQuote = optionQuotes.get(i);
                if(optionQuote == null || currentQuote == null){
                    continue;
                }

                double compareStream = Math.abs(optionQuote.getStrikePrice() - currentQuote.getLastPrice());
                if(compareStream < compareMax){
                    strikePriceCurrentPosition = i;
                    compareMax = compareStream;
                }
            }
        }

        // An empty list, or an old index past the end of a shorter list, stops here before
        // currentOption is changed.
        if(optionQuotes == null || strikePriceCurrentPosition < 0 || strikePriceCurrentPosition >= optionQuotes.size()) {
            return;
        }

        // Set the current Option quote and spinner position
        currentOption = optionQuotes.get(strikePriceCurrentPosition);
        // Spinner selection, header broadcast, root symbols and order value are refreshed in that
        // order, each reading the new currentOption.
        regularOptionStrikePriceSpinner.setSelection(strikePriceCurrentPosition);

        // Update option quote into header and component
        sendOptionUpdate();
        setRootSymbol();

        // Set order value
        tradeAutoFillUp.orderValueAutoInput(currentOption, orderType,
                tradeQuantity, tradeOrderValue,
                tradeLimitPrice, tradeStopPrice, true);
    }

    // Move the strike price up and down set
    private void moveStrikePrice(){
        // Applies strikePriceCurrentPosition to the list for putOrCall. It sets currentOption,
        // syncs the spinner, broadcasts the option, rebuilds the root symbols, recomputes the
        // order value and rewrites the header text; an index outside the list changes nothing.
        List<Quote> optionQuotes = putOrCall == PutOrCall.Call ? optionCallQuotes : optionPutQuotes;

        if(strikePriceCurrentPosition < 0 || strikePriceCurrentPosition >= optionQuotes.size()) {
            return;
        }

        // Set the current Option quote and spinner position
        currentOption = optionQuotes.get(strikePriceCurrentPosition);
        regularOptionStrikePriceSpinner.setSelection(strikePriceCurrentPosition);

        // Update option quote into header and component
        sendOptionUpdate();

        // Set root symbol
        setRootSymbol();

        // Set order value
        tradeAutoFillUp.orderValueAutoInput(currentOption, orderType,
                tradeQuantity, tradeOrderValue,
                tradeLimitPrice, tradeStopPrice, true);

        updateOptionQuote();
    }

    /**
     * Writes the option's formatted symbol, last price and change percent, both with two decimals,
     * into the header. Nothing is written without a context, a header view, an option, an
     * underlying symbol or an expiration date.
     */
    private void updateOptionQuote(){
        if(regularOptionTradeFragmentContext==null){
            return;
        }

        if(currentOption == null || optionTradeHeaderQuoteInformation == null
                || currentOption.getUnderlyingSymbol() ==null || currentOption.getExpirationDate() == null){
            return;
        }

        String optionSymbol = OptionSymbolFormat.format(currentOption);
        optionTradeHeaderQuoteInformation.setText(getString(
                R.string.option_trade_header_option_quote_information,
                optionSymbol,
                df2.format(currentOption.getLastPrice()),
                df2.format(currentOption.getChangePercent())));
        // A change of exactly zero uses the rise color; only a negative change uses the fail
        // color.
        if(currentOption.getChange() >= 0)
            optionTradeHeaderQuoteInformation.setTextColor(ContextCompat.getColor(regularOptionTradeFragmentContext, R.color.riseText));
        else
            optionTradeHeaderQuoteInformation.setTextColor(ContextCompat.getColor(regularOptionTradeFragmentContext, R.color.failText));
    }

    /**
     * Rebuilds the root symbol choices for currentOption. Every quote on the current side is
     * grouped by its symbol minus the first six characters, and the set for currentOption's key
     * fills the spinner.
     */
    private void setRootSymbol() {
        if (optionTradeRootSymbolSpinner == null || rootSymbolAdapter == null || rootSymbolMap == null || currentOption == null || putOrCall == null) {
            return;
        }
        rootSymbolMap.clear();

        List<Quote> optionQuotes;

        if(putOrCall == PutOrCall.Call){
            optionQuotes = optionCallQuotes;
        }
        else{
            optionQuotes = optionPutQuotes;
        }

        if (optionQuotes == null) {
            return;
        }

        for(Quote quote: optionQuotes) {
            // Quotes with the same remainder after the first six characters fall into one set, so
            // their root symbols are offered together; the HashSet drops duplicates.
            String key = quote.getSymbol().substring(6);
            if (rootSymbolMap.containsKey(key)) {
                rootSymbolMap.get(key).add(quote.getRootSymbol());
            } else {
                Set<String> rootSymbolSet = new HashSet<>();
                rootSymbolSet.add(quote.getRootSymbol());
                rootSymbolMap.put(key, rootSymbolSet);
            }
        }

        String currentOptionSymbol = currentOption.getSymbol();
        currentOptionSymbol = currentOptionSymbol.substring(6);
        Set<String> rootSymbolSet = rootSymbolMap.get(currentOptionSymbol);
        // When no root symbols match, the spinner list is left as it was and rootSymbol keeps its
        // value.
        if (rootSymbolSet == null || rootSymbolSet.isEmpty()) {
            rootSymbolAdapter.notifyDataSetChanged();
            return;
        }

        // Clearing the adapter empties rootSymbolList, its backing list, before the new set is
        // added. The set's iteration order decides which root symbol lands at position 0.
        rootSymbolAdapter.clear();
        rootSymbolList.addAll(rootSymbolMap.get(currentOptionSymbol));

        rootSymbolAdapter.notifyDataSetChanged();
        // Position 0 is preselected and rootSymbol is set directly, so an order placed before any
        // spinner callback still carries a root symbol.
        optionTradeRootSymbolSpinner.setSelection(0);
        rootSymbol = rootSymbolList.get(0);

        // With a single choice the spinner is hidden but keeps its layout space, because INVISIBLE
        // is used rather than GONE.
        if (rootSymbolList != null && rootSymbolList.size() > 1) {
            optionTradeRootSymbolSpinner.setVisibility(View.VISIBLE);
        } else {
            optionTradeRootSymbolSpinner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Empties the root symbol choices when a new symbol is typed; rootSymbol itself keeps its last
     * value until setRootSymbol runs again.
     */
    private void resetRootSymbol() {
        rootSymbolAdapter.clear();
        rootSymbolAdapter.notifyDataSetChanged();
    }

    // Send option quotes to broadcast
    private void sendOptionUpdate() {
        // Broadcasts currentOption under HEADER_OPTION_QUOTE with action
        // HEADER_OPTION_QUOTE_UPDATED through the activity's sendBroadcast, not through the local
        // broadcast manager.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Update option quote into header
        Intent quoteIntent = new Intent();
        Bundle extras = new Bundle();
        extras.putSerializable(MainOptionTradeFragment.HEADER_OPTION_QUOTE, currentOption);
        quoteIntent.putExtras(extras);
        quoteIntent.setAction(MainOptionTradeFragment.HEADER_OPTION_QUOTE_UPDATED);
        activity.sendBroadcast(quoteIntent);
    }

    // Click the animation and vibrate effect base on view
    private void onClickAnimationAndKeyboardTap(View view){
        // Plays the click animation and a keyboard-tap haptic on the tapped view.
        view.startAnimation(AnimationUtils.loadAnimation(regularOptionTradeFragmentContext, R.anim.image_view_click_animation));
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }

    // Move the strike price up and down animation
    private void strikePriceSlideAnimation(Animation textViewAnimation){
        // Starts the given slide animation on the strike spinner; strikePriceMoveUp and
        // strikePriceMoveDown supply the direction.
        regularOptionStrikePriceSpinner.startAnimation(textViewAnimation);
    }

    private void strikePriceMoveUp() {
        strikePriceSlideAnimation(AnimationUtils.loadAnimation(regularOptionTradeFragmentContext, R.anim.text_view_slide_up_animation));
    }

    private void strikePriceMoveDown(){
        strikePriceSlideAnimation(AnimationUtils.loadAnimation(regularOptionTradeFragmentContext, R.anim.text_view_slide_down_animation));
    }

    /**
     * Resets to a LIMIT order: the limit field is shown, the stop field is gone, Limit is checked
     * and the other radios are cleared. Unlike setDefaultPageLayout, it does not recompute the
     * order value.
     */
    private void setDefaultOrderTypeLayout() {
        orderType = OrderType.LIMIT;
        if(tradeLimitPriceLayout!=null)
            tradeLimitPriceLayout.setVisibility(View.VISIBLE);
        if(tradeStopPriceLayout!=null)
            tradeStopPriceLayout.setVisibility(View.GONE);
        if(tradeLimit!=null)
            tradeLimit.setChecked(true);
        if(tradeMarket!=null)
            tradeMarket.setChecked(false);
        if(tradeStopPrice!=null)
            tradeStop.setChecked(false);
        if(tradeStopLimit!=null)
            tradeStopLimit.setChecked(false);
    }

    /**
     * Recomputes the order value for the new order type, then sets the radios and price field
     * visibility. LIMIT shows the limit price, MARKET shows neither, STOP shows the stop price and
     * STOP_LIMIT shows both.
     */
    private void setDefaultPageLayout() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        OrbisApp orbisApp = (OrbisApp) activity.getApplication();
        if (orbisApp == null) {
            return;
        }

        // A NumberFormatException from the helper is reported as a toast and logged, and the
        // layout switch below still runs.
        try {
            tradeAutoFillUp.orderValueAutoInput(currentOption, orderType,
                    tradeQuantity, tradeOrderValue, tradeLimitPrice, tradeStopPrice, true);
        }
        catch(NumberFormatException e) {
            Toast.makeText(activity, "Error: " + e, Toast.LENGTH_LONG).show();
            Log.e(getClass().getSimpleName(), "order value input error: ", e);
        }

        // orderType must not be null here, since a switch on a null enum throws
        // NullPointerException.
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
     * Clears quantity and order value, drops currentOption and both chain lists, empties the
     * strike spinner and blanks both header lines. It runs on each symbol edit and when a symbol
     * has no expiration dates.
     */
    private void resetForm() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Both fields must exist, since setText is called on each without a null check.
        EditText [] editTextList = new EditText[] {
                tradeQuantity, tradeOrderValue
        };
        for (EditText editText : editTextList) {
            editText.setText("");
        }
        currentOption = null;
        optionCallQuotes.clear();
        optionPutQuotes.clear();

        regularOptionStrikePriceAdapter.clear();
        regularOptionStrikePriceList.clear();
        regularOptionStrikePriceAdapter.notifyDataSetChanged();

        // Header views are looked up in the activity rather than in this fragment's view, and they
        // are cleared only when both are found.
        TextView underlyingQuoteTextView = (TextView) activity.findViewById(R.id.option_trade_header_underlying_quote_information);
        TextView optionQuoteTextView = (TextView) activity.findViewById(R.id.option_trade_header_quote_information);
        if (underlyingQuoteTextView != null && optionQuoteTextView != null) {
            underlyingQuoteTextView.setText("");
            optionQuoteTextView.setText("");
        }
    }

    /**
     * Sets one radio state per order type and the visibility of the limit and stop layouts; every
     * widget used must be non-null.
     */
    private void setDefaultPageOrderType(boolean isLimit, boolean isMarket,
                                         boolean isStop, boolean isStopLimit, int limitVisibility, int stopVisibility) {
        tradeLimit.setChecked(isLimit);
        tradeMarket.setChecked(isMarket);
        tradeStop.setChecked(isStop);
        tradeStopLimit.setChecked(isStopLimit);
        tradeLimitPriceLayout.setVisibility(limitVisibility);
        tradeStopPriceLayout.setVisibility(stopVisibility);
    }

    // Validate a option order
    private void setOrder(Transaction transaction, UserAccount userAccount, Quote quote){
        // Builds an OptionOrder from the form and the quote and starts validation behind a spinner
        // dialog. It stops early with no dialog when the activity or account is missing, the quote
        // is missing (with a toast), the form check fails, or a needed price does not parse.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if(userAccount == null) {
            return;
        }

        if(quote == null) {
            Toast.makeText(activity, getString(R.string.tradeSubmissionError) +
                    getString(R.string.tradeNoQuoteInformation), Toast.LENGTH_LONG).show();
            return;
        }

        // setErrorMessage shows its own toast whenever it returns false.
        if(!setErrorMessage()) {
            return;
        }

        double limitPrice = 0;
        double stopPrice = 0;

        OptionOrder optionOrder = new OptionOrder();
        optionOrder.setOrderType(orderType);
        optionOrder.setTransaction(transaction);

        // Quantity is read as a whole number through Long.valueOf, and an empty field becomes 0;
        // setErrorMessage has already required a value of at least 1.
        if(tradeQuantity != null
                && !tradeQuantity.getText().toString().equals("")) {
                optionOrder.setQuantity(Long.valueOf(tradeQuantity.getText().toString()));
        }
        else
            optionOrder.setQuantity(0L);

        // Symbol, underlying, strike and expiration come from the quote rather than the form
        // fields.
        optionOrder.setSymbol(quote.getSymbol());

        // Set root symbol
        optionOrder.setRootSymbol(rootSymbol);

        // A checked duration switch gives DAY, otherwise GTC; a checked fill type switch gives
        // ANY, otherwise AON.
        optionOrder.setValidity(durationDay ? Validity.DAY : Validity.GTC);
        optionOrder.setFillType(fillTypeAny ? FillType.ANY : FillType.AON);


        optionOrder.setUnderlyingSymbol(quote.getUnderlyingSymbol());
        optionOrder.setStrikePrice(quote.getStrikePrice());
        optionOrder.setExpirationDate(quote.getExpirationDate());

        // Prices are read from views with the same ids as tradeLimitPrice and tradeStopPrice,
        // found through the activity.
        TextView mLimitPriceView = (TextView) activity.findViewById(R.id.regular_option_limit_price);
        TextView mStopPriceView = (TextView) activity.findViewById(R.id.regular_option_stop_price);
        String limitPrice_string = null;
        String stopPrice_string = null;
        if(mLimitPriceView != null) {
            limitPrice_string = mLimitPriceView.getText().toString();
        }
        if(mStopPriceView != null) {
            stopPrice_string = mStopPriceView.getText().toString();
        }
        // Only the prices that the order type uses are parsed; one that does not parse stops the
        // order.
        try {
            boolean usesLimit = orderType == OrderType.LIMIT || orderType == OrderType.STOP_LIMIT;
            boolean usesStop = orderType == OrderType.STOP || orderType == OrderType.STOP_LIMIT;
            if(usesLimit && limitPrice_string != null && !limitPrice_string.equals("")) {
                limitPrice = Double.parseDouble(limitPrice_string);
            }
            if(usesStop && stopPrice_string != null && !stopPrice_string.equals("")) {
                stopPrice = Double.parseDouble(stopPrice_string);
            }
        }
        catch(Exception e) {
            Toast.makeText(activity, "Error: " + e, Toast.LENGTH_LONG).show();
            Log.e(getClass().getSimpleName(), "User input error", e);
            return;
        }

        // MARKET sets neither price. For example, a STOP order with stop text "1.25" sends a
        // stopPrice of 1.25 and no limit price.
        switch (orderType) {
            case LIMIT:
                optionOrder.setLimitPrice(limitPrice);
                break;
            case STOP:
                optionOrder.setStopPrice(stopPrice);
                break;
            case STOP_LIMIT:
                optionOrder.setLimitPrice(limitPrice);
                optionOrder.setStopPrice(stopPrice);
                break;
        }

        // Create a progress dialog for confirming order
        progress = new ProgressDialog(activity);
        // The dialog can be cancelled by the user. The field keeps a reference so
        // showConfirmOptionOrder can dismiss it.
        progress.setCancelable(true);
        progress.setMessage(getString(R.string.option_trade_validating));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.show();

        // Validation gets the built order, the account id and the progress dialog.
        ValidateRegularOptionOrder validateRegularOptionOrder = new ValidateRegularOptionOrder(this, optionOrder, userAccount.getAccountId(), progress);
        validateRegularOptionOrder.execute();
    }

    /**
     * Checks the form and returns false after one short toast for the first problem found. The
     * checks run in order: empty symbol, then an empty quantity or one below 1, then the price the
     * order type needs. MARKET needs no price.
     */
    private boolean setErrorMessage() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }

        String symbol = (regularOptionTradeSymbolEditText == null)? null : regularOptionTradeSymbolEditText.getText().toString().trim();
        String quantity = (tradeQuantity == null)? null : tradeQuantity.getText().toString().trim();
        String limitPrice = (tradeLimitPrice == null)? null : tradeLimitPrice.getText().toString().trim();
        String stopPrice = (tradeStopPrice == null)? null : tradeStopPrice.getText().toString().trim();

        // One toast is created with null text and reused; only the message for the failing check
        // is set and shown.
        Toast errorToast = Toast.makeText(activity, null, Toast.LENGTH_SHORT);
        if(symbol == null || symbol.equals("")) {
            errorToast.setText(getString(R.string.tradeEmptySymbolErrorMessage));
            errorToast.show();
            return false;
        }

        // Quantity is parsed as a double for this check, so "0" or "0.5" is rejected and "1"
        // passes.
        if(quantity == null || quantity.equals("") || Double.parseDouble(quantity) < 1) {
            errorToast.setText(getString(R.string.tradeEmptyQuantityErrorMessage));
            errorToast.show();
            return false;
        }

        switch (orderType) {
            case LIMIT:
                if(limitPrice == null || limitPrice.equals("")) {
                    errorToast.setText(getString(R.string.tradeEmptyLimitPriceErrorMessage));
                    errorToast.show();
                    return false;
                }
                break;
            case STOP:
                if(stopPrice == null || stopPrice.equals("")) {
                    errorToast.setText(getString(R.string.tradeEmptyStopPriceErrorMessage));
                    errorToast.show();
                    return false;
                }
                break;
            case STOP_LIMIT:
                // STOP_LIMIT needs both prices, and either one being empty gives the combined
                // message.
                if((limitPrice == null || stopPrice == null) || (limitPrice.equals("") || stopPrice.equals(""))) {
                    errorToast.setText(getString(R.string.tradeEmptyLimitAndStopPriceErrorMessage));
                    errorToast.show();
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Shows the order confirmation dialog for a previewed order. The dialog comes from
     * TradeOptionOrderConfirmDialog.getInstance, so when that instance is already added no second
     * copy opens and only the progress dialog is dismissed.
     */
    public void showConfirmOptionOrder(OptionOrder previewOptionOrder) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Bundle extras = new Bundle();
        extras.putSerializable(TradeOptionOrderConfirmDialog.OptionOrderObject, previewOptionOrder);

        TradeOptionOrderConfirmDialog dialog = TradeOptionOrderConfirmDialog.getInstance();
        if(!dialog.isAdded()) {
            dialog.setArguments(extras);
            dialog.setBaseFragment(this);
            dialog.show(activity.getFragmentManager(), getClass().getSimpleName());
        }
        else {
            if(progress != null)
                progress.dismiss();
        }
    }

    /**
     * Rebuilds the expiration list from the date loader broadcast: all four date groups are
     * merged, sorted earliest first and shown, then the chain for the earliest date is loaded. A
     * missing payload hides the strike box, and an empty date list also resets the form.
     */
    private void optionDateUpdate(Intent intent) {
        Bundle bundle = intent.getExtras();
        if(bundle == null || !bundle.containsKey(OptionTradeOptionChainDateLoader.REGULAR_OPTION_CHAIN_DATA)){
            regularOptionStrikePriceTextViewBox.setVisibility(View.INVISIBLE);
            return;
        }
        OptionChainDate optionChainDate = (OptionChainDate)bundle.getSerializable(OptionTradeOptionChainDateLoader.REGULAR_OPTION_CHAIN_DATA);
        if(optionChainDate == null || optionDates == null){
            regularOptionStrikePriceTextViewBox.setVisibility(View.INVISIBLE);
            return;
        }

        // Dates from all groups go into one list, and nothing removes duplicates, so a date
        // present in two groups appears twice.
        optionDates.clear();

        List<Date> monthlies = optionChainDate.getDates();
        if(monthlies != null)
            optionDates.addAll(monthlies);

        List<Date> weeklies = optionChainDate.getWeeklies();
        if(weeklies != null)
            optionDates.addAll(weeklies);

        List<Date> quarterlies = optionChainDate.getQuarterlys();
        if(quarterlies != null)
            optionDates.addAll(quarterlies);

        List<Date> leaps = optionChainDate.getLeaps();
        if(leaps != null)
            optionDates.addAll(leaps);

        // Date is Comparable by time, so this sorts earliest first and keeps the display strings
        // built below in the same order as optionDates.
        Collections.sort(optionDates);

        expirationDateAdapterData.clear();
        if(optionDates.isEmpty()) {
            resetForm();
            expirationDateAdapter.notifyDataSetChanged();
            regularOptionStrikePriceTextViewBox.setVisibility(View.INVISIBLE);
            return;
        }
        for(Date date : optionDates){
            expirationDateAdapterData.add(displayDateFormat.format(date));
        }
        expirationDateAdapter.notifyDataSetChanged();
        // The chain for index 0 is loaded directly below rather than through the spinner listener,
        // using the underlying captured when the timer fired.
        expirationDateSpinner.setSelection(0);

        OptionTradeOptionChainLoader loader = new OptionTradeOptionChainLoader(baseFragment, apiDateFormat.format(optionDates.get(0)), OptionTradeOptionChainLoader.REGULAR_OPTION_CHAIN_UPDATED, OptionTradeOptionChainLoader.REGULAR_OPTION_CHAIN_UPDATED_QUOTE);
        loader.execute(underlyingSymbol);
    }

    /**
     * Handles a loaded chain: it splits the quotes into call and put lists, skipping non-options,
     * then rebuilds the strike list and applies any redirect. A missing or empty list hides the
     * strike box and keeps the previous lists.
     */
    private void updateOptionChain(Intent intent){
        if(intent == null)
            return;
        Bundle bundle = intent.getExtras();
        if(bundle == null || !bundle.containsKey(OptionTradeOptionChainLoader.REGULAR_OPTION_CHAIN_UPDATED_QUOTE)){
            regularOptionStrikePriceTextViewBox.setVisibility(View.INVISIBLE);
            return;
        }
        // The payload is cast unchecked, so it must be a serialized list of Quote for the loop
        // below.
        List<Quote> quotes=(ArrayList<Quote>)bundle.getSerializable(OptionTradeOptionChainLoader.REGULAR_OPTION_CHAIN_UPDATED_QUOTE);
        if(quotes == null || quotes.size() == 0){
            regularOptionStrikePriceTextViewBox.setVisibility(View.INVISIBLE);
            return;
        }

        // Both lists are refilled from this chain alone, so a new date replaces all previous
        // strikes.
        optionPutQuotes.clear();
        optionCallQuotes.clear();

        for(Quote quote : quotes){
            if(!quote.isOption()){
                continue;
            }
            switch(quote.getPutOrCall()){
                case Call:
                    optionCallQuotes.add(quote);
                    break;
                case Put:
                    optionPutQuotes.add(quote);
                    break;
            }
        }

        displayStrikePrice();
        // Runs after displayStrikePrice, so a redirect overrides the automatically chosen closest
        // strike.
        setRedirectOption();
    }

    /**
     * Applies a quote passed in from the option chain: it selects the quote's expiration date,
     * sets the call/put switch and moves to its strike, matching date and strike by formatted
     * text. redirectQuote stays set, so this runs again on each later chain update.
     */
    private void setRedirectOption() {
        if (redirectQuote == null) {
            return;
        }

        // Redirect in the option trade page
        for (int i = 0; i < expirationDateAdapterData.size(); i++) {
            // Every matching row is selected in turn, so a later match overrides an earlier one.
            if (expirationDateAdapterData.get(i).equals(displayDateFormat.format(redirectQuote.getExpirationDate()))) {
                expirationDateSpinner.setSelection(i);
            }
        }

        boolean isPut = (redirectQuote.getPutOrCall() == PutOrCall.Put);
        // When this changes the switch state, its listener rebuilds the strike list for the new
        // side before the strike loop below reads it.
        regularOptionTradeOptionTypeSwitchCompat.setChecked(isPut);

        // Strike text is compared in df2 form, so 42.5 matches "42.50"; each match moves the form
        // to that strike.
        for (int i = 0; i < regularOptionStrikePriceList.size(); i++) {
            if (regularOptionStrikePriceList.get(i).equals(df2.format(redirectQuote.getStrikePrice()))) {
                strikePriceCurrentPosition = i;
                moveStrikePrice();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The quote and date actions use the activity's global registration, while the chain
        // action uses the local manager; onStop unregisters from both.
        activity.registerReceiver(appBroadcastReceiver, new IntentFilter(QuoteService.QUOTE_UPDATED));
        activity.registerReceiver(appBroadcastReceiver, new IntentFilter(OptionTradeOptionChainDateLoader.REGULAR_OPTION_CHAIN_DATE_UPDATED));
        activity.registerReceiver(appBroadcastReceiver, new IntentFilter(MainOptionTradeFragment.REGULAR_OPTION_QUOTE_SET_ACTION));
        LocalBroadcastManager.getInstance(activity).registerReceiver(appBroadcastReceiver, new IntentFilter(OptionTradeOptionChainLoader.REGULAR_OPTION_CHAIN_UPDATED));
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught and logged here.
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(appBroadcastReceiver);
            activity.unregisterReceiver(appBroadcastReceiver);
        }
        catch (IllegalArgumentException e) {
            Log.e(getClass().getSimpleName(), getString(R.string.app_broadcast_receiver_not_register), e);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast means this fragment must be attached to a FragmentActivity; onCreateView, the
        // adapters and the receiver use the stored reference.
        regularOptionTradeFragmentContext = (FragmentActivity) context;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written before super and read back in onCreateView under the same key; a null orderType
        // is stored as null and skipped on restore.
        outState.putSerializable(ORDER_TYPE, orderType);
        super.onSaveInstanceState(outState);
    }
}
