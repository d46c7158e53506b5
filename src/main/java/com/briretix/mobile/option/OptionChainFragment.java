/*
 * Shows an option chain for one symbol: strike rows for a chosen expiry date, a header with the
 * latest quote, and a bottom sheet listing the expiry dates of a category picked from a floating
 * toolbar. onCreateView restores the symbol, date and quote from saved state, or takes the quote
 * from the arguments, and then wires every button and list. Each path that picks a date ends in
 * getOptionChain, which hands the symbol, date, quote and the shared optionChainListViewItems list
 * to OptionChainLoader. setListView and setOptionChainListViewLayout turn that list into adapter
 * rows, either all of them or a window around the strike nearest the last price. Expiry dates, the
 * selected category and the show-all switch live on the OrbisApp instance, and quote updates
 * arrive through a broadcast receiver registered in onStart and removed in onStop.
 */
package com.briretix.mobile.option;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.fafaldo.fabtoolbar.widget.FABToolbarLayout;
import com.briretix.api.OptionChainDate;
import com.briretix.api.Quote;
import com.briretix.api.QuoteType;
import com.briretix.api.User;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.quote.QuoteFragment;
import com.briretix.mobile.service.QuoteService;
import com.briretix.mobile.tasks.OptionChainDateLoader;
import com.briretix.mobile.tasks.OptionChainLoader;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Most handlers fetch the activity and application again each time and return quietly when either
 * is missing, so a handler that fires while the fragment has no activity does nothing.
 */
public class OptionChainFragment extends Fragment {

    /**
     * These are keys for the saved-state Bundle. Class.toString() yields "class " followed by the
     * full class name, so each key is that text plus a suffix, which ties it to this class.
     */
    public static final String OPTION_SYMBOL = OptionChainFragment.class.toString() + ".OPTION_SYMBOL";
    public static final String OPTION_DATE = OptionChainFragment.class.toString() + ".OPTION_DATE";
    public static final String OPTION_QUOTE = OptionChainFragment.class.toString() + ".OPTION_QUOTE";
    /**
     * The same list object is passed to each OptionChainLoader created by getOptionChain, and
     * setListView later reads from this list to build the displayed rows.
     */
    private List<OptionChainListViewItem> optionChainListViewItems = new ArrayList<OptionChainListViewItem>();
    /**
     * Formats the date sent to OptionChainLoader as year-month-day digits. The fixed US locale
     * keeps the request text the same whatever the device language is.
     */
    private DateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private String symbol;
    private Date currentDate;
    private Quote currentQuote;
    private OptionChainDate optionChainDate;
    /**
     * Dates of the category last picked from the toolbar, in the same order as the date list rows.
     * It stays null until setOptionChainFabToolBarButtonLayout sets it, and until then the date
     * list has no rows to click.
     */
    private List<Date> currentListDate;
    /**
     * When true, the next setOptionChainListViewLayout scrolls the strike list to the row nearest
     * the last price and then clears the flag. It starts true so the first load scrolls, and
     * getOptionChain and the swipe refresh set it again.
     */
    private boolean listViewScrollFlag = true;
    private TextView quoteOptionChainDate;
    private DateFormat displayDateFormat;
    private ListView optionChainDateListView;
    private OptionChainItemAdapter optionChainItemAdapter;
    private ListView optionChainListView;
    private OptionChainDateItemAdapter optionChainDateItemAdapter;
    private FABToolbarLayout fabToolbarLayout;
    /**
     * Tracks whether the floating toolbar is shown, so the back key handler in onResume knows
     * whether to consume the press.
     */
    private boolean fabToolbarOpenStatus;
    private BottomSheetBehavior mBottomSheetBehavior;
    private View optionChainBottomSheet;
    private TextView optionChainFabToolBarRegularButton;
    private TextView optionChainFabToolBarQuarterlyButton;
    private TextView optionChainFabToolBarWeekliesButton;
    private TextView optionChainFabToolBarMonthliesButton;
    private TextView optionChainFabToolBarLeapsButton;
    private TextView optionChainFabToolBarNearMoneyButton;
    /**
     * The hosting activity, stored in onAttach. It is the Context for adapters and colors, and
     * upDateQuoteUi uses it to look up the header views.
     */
    private FragmentActivity optionChainFragmentContext;
    private int optionListViewVisibilityPosition;
    /**
     * Both formatters come from the default locale. onCreateView fixes df0 to whole numbers and
     * df2 to exactly two decimals, so df2 shows 3.5 as 3.50.
     */
    private final NumberFormat df0 = DecimalFormat.getInstance();
    private final NumberFormat df2 = DecimalFormat.getInstance();
    /**
     * Last heights in pixels measured by getOptionChainBottomSheetHeight and
     * setBottomSheetDefaultHeight.
     */
    private int optionChainBottomSheetHeight;
    private int optionChainBottomDefaultHeight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated before any check, so every early return below still gives the
        // framework a layout, only without adapters or listeners.
        View rootView = inflater.inflate(R.layout.quote_option_chain_page, container, false);
        Activity activity = getActivity();

        if (activity == null) {
            return rootView;
        }

        // onAttach normally sets this before onCreateView runs. Without it no adapter or color
        // lookup below could work.
        if (optionChainFragmentContext == null) {
            return rootView;
        }

        OrbisApp application = (OrbisApp) activity.getApplication();

        if(application == null) {
            return rootView;
        }

        df0.setMaximumFractionDigits(0);
        df0.setMinimumFractionDigits(0);
        df2.setMaximumFractionDigits(2);
        df2.setMinimumFractionDigits(2);
        // Dates shown to the user follow the device locale in medium style, unlike apiDateFormat,
        // which is used only for requests.
        displayDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        optionChainDate = application.getOptionChainDate();
        quoteOptionChainDate = rootView.findViewById(R.id.quote_option_chain_date);
        optionChainItemAdapter = new OptionChainItemAdapter(optionChainFragmentContext, R.layout.quote_option_chain_row);
        optionChainListView = rootView.findViewById(R.id.quote_option_chain_list_view);
        optionChainListView.setAdapter(optionChainItemAdapter);
        optionChainDateItemAdapter = new OptionChainDateItemAdapter(optionChainFragmentContext, R.layout.quote_option_chain_date_row);
        optionChainDateListView = rootView.findViewById(R.id.quote_option_chain_date_list_view);
        optionChainDateListView.setAdapter(optionChainDateItemAdapter);
        optionChainFabToolBarRegularButton = rootView.findViewById(R.id.option_chain_fabToolbar_regular_button);
        optionChainFabToolBarQuarterlyButton = rootView.findViewById(R.id.option_chain_fabToolbar_quarterly_button);
        optionChainFabToolBarWeekliesButton = rootView.findViewById(R.id.option_chain_fabToolbar_weeklies_button);
        optionChainFabToolBarMonthliesButton = rootView.findViewById(R.id.option_chain_fabToolbar_monthlies_button);
        optionChainFabToolBarLeapsButton = rootView.findViewById(R.id.option_chain_fabToolbar_leap_button);
        optionChainFabToolBarNearMoneyButton = rootView.findViewById(R.id.option_chain_fabToolbar_near_money_button);
        Bundle bundle = getArguments();

        // Saved state takes precedence over the arguments. A saved state holding OPTION_SYMBOL
        // reloads the chain for the saved date, or for the first expiry if no date was saved. A
        // saved state without that key enters neither branch, which leaves symbol null.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(OPTION_SYMBOL)) {
                symbol = savedInstanceState.getString(OPTION_SYMBOL);
                currentDate = (Date) savedInstanceState.getSerializable(OPTION_DATE);
                currentQuote = (Quote) savedInstanceState.getSerializable(OPTION_QUOTE);

                if (symbol != null && !symbol.isEmpty()) {
                    if (currentDate != null) {
                        // A restored date is reloaded as it was saved, even when it is not the
                        // first expiry in the date set.
                        getOptionChain(apiDateFormat.format(currentDate));

                        if (optionChainDate != null) //TODO: why check for null here?

                            quoteOptionChainDate.setText(displayDateFormat.format(currentDate));
                    } else if (optionChainDate != null) {
                        Date optionChainFirstDate = optionChainDate.getFirst();

                        if (optionChainFirstDate != null) {
                            getOptionChain(apiDateFormat.format(optionChainFirstDate));
                        }

                        OptionChainDate firstOptionChainDate = application.getOptionChainDate();

                        if (firstOptionChainDate != null) {
                            Date firstDate = firstOptionChainDate.getFirst();

                            if (quoteOptionChainDate != null && firstDate != null) {
                                quoteOptionChainDate.setText(displayDateFormat.format(firstDate));
                            }
                        }
                    }
                }

                // The near-money button color mirrors the application's display-all flag: the off
                // color when all strikes are shown, the on color when only the window around the
                // last price is shown.
                if (application.isOptionChainDisplayAllStatus()) {
                    optionChainFabToolBarNearMoneyButton.setTextColor(ContextCompat.getColor(optionChainFragmentContext, R.color.quote_option_chain_floating_tag_off_color));
                } else {
                    optionChainFabToolBarNearMoneyButton.setTextColor(ContextCompat.getColor(optionChainFragmentContext, R.color.quote_option_chain_floating_tag_on_color));
                }
            }
        } else if (bundle != null) {
            // For an option quote, the chain of its underlying symbol is loaded. A quote for an
            // option contract and a quote for its stock therefore lead to the same chain.
            currentQuote = (Quote) bundle.getSerializable(QuoteFragment.CURRENT_QUOTE);

            if (bundle.getSerializable(QuoteFragment.CURRENT_QUOTE) != null) {
                currentQuote = (Quote) bundle.getSerializable(QuoteFragment.CURRENT_QUOTE);

                if (currentQuote != null) {
                    if (currentQuote.isOption()) {
                        symbol = currentQuote.getUnderlyingSymbol();
                    } else {
                        symbol = currentQuote.getSymbol();
                    }
                }

                // On this path the first expiry comes from application.getFirstDate, not from the
                // OptionChainDate set used when restoring.
                Date firstDate = application.getFirstDate();

                if (symbol != null && !symbol.isEmpty()) {
                    // quoteReceiver later looks up the quote under this same symbol with
                    // getWatchedQuote.
                    application.addQuoteWatch(symbol);

                    if (firstDate != null) {
                        getOptionChain(apiDateFormat.format(firstDate));
                    }
                }

                if (quoteOptionChainDate != null && firstDate != null) {
                    quoteOptionChainDate.setText(displayDateFormat.format(firstDate));
                }
            }
        }

        optionChainBottomSheet = rootView.findViewById(R.id.option_chain_bottom_sheet);
        // BottomSheetBehavior.from requires this view to be a child of a CoordinatorLayout whose
        // layout params carry a BottomSheetBehavior; otherwise it throws IllegalArgumentException.
        mBottomSheetBehavior = BottomSheetBehavior.from(optionChainBottomSheet);
        // When the application holds a chain date set, currentDate is set to its first date here,
        // unless a currentDate was restored from the saved state.
        optionChainDate = application.getOptionChainDate();

        if (optionChainDate != null) {
            Date optionChainFirstDate = optionChainDate.getFirst();

            if (optionChainFirstDate != null && (savedInstanceState == null || currentDate == null)) {
                currentDate = optionChainFirstDate;
            }
        }

        fabToolbarLayout = rootView.findViewById(R.id.quote_option_chain_floating_tool_bar);
        View floatingActionButton = rootView.findViewById(R.id.quote_option_chain_floating_action_button);
        fabToolbarOpenStatus = false;

        // The toolbar, and with it every category button, is hidden unless both a date set and a
        // current date exist. refresh does not change this visibility later.
        if (optionChainDate != null && currentDate != null) {
            fabToolbarLayout.setVisibility(View.VISIBLE);
        } else {
            fabToolbarLayout.setVisibility(View.GONE);
        }

        if (floatingActionButton != null) {
            // Opening the toolbar sets fabToolbarOpenStatus. The back key handler and each close
            // path reset it to false.
            floatingActionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (fabToolbarLayout != null) {
                        fabToolbarLayout.show();
                    }

                    fabToolbarOpenStatus = true;
                }

            });
        }

        if (optionChainDate != null) {
            // Each category button is shown only when its date list is non-empty.
            setButtonVisible(optionChainDate);
        }

        if (optionChainFabToolBarRegularButton != null) {
            optionChainFabToolBarRegularButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Each category button passes itself and its tag to
                    // setOptionChainFabToolBarButtonLayout, which colors the button and fills the
                    // date list from that category.
                    setOptionChainFabToolBarButtonLayout(optionChainFabToolBarRegularButton, OptionChainTagType.DATES);
                }
            });
        }

        if (optionChainFabToolBarQuarterlyButton != null) {
            optionChainFabToolBarQuarterlyButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setOptionChainFabToolBarButtonLayout(optionChainFabToolBarQuarterlyButton, OptionChainTagType.QUARTERLYS);
                }
            });
        }

        if (optionChainFabToolBarWeekliesButton != null) {
            optionChainFabToolBarWeekliesButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setOptionChainFabToolBarButtonLayout(optionChainFabToolBarWeekliesButton, OptionChainTagType.WEEKLYS);
                }
            });
        }

        if (optionChainFabToolBarMonthliesButton != null) {
            optionChainFabToolBarMonthliesButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setOptionChainFabToolBarButtonLayout(optionChainFabToolBarMonthliesButton, OptionChainTagType.MONTHLIES);
                }
            });
        }

        if (optionChainFabToolBarLeapsButton != null) {
            optionChainFabToolBarLeapsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setOptionChainFabToolBarButtonLayout(optionChainFabToolBarLeapsButton, OptionChainTagType.LEAPS);
                }
            });
        }

        if (optionChainFabToolBarNearMoneyButton != null) {
            optionChainFabToolBarNearMoneyButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Flips the application-wide display-all flag and colors the button to match.
                    // It then closes the sheet and toolbar and reloads the chain for the current
                    // date, which also re-arms the scroll to the nearest strike.
                    Activity activity = OptionChainFragment.this.getActivity();

                    if (activity == null) {
                        return;
                    }

                    OrbisApp application = (OrbisApp) activity.getApplication();

                    if(application == null) {
                        return;
                    }

                    if (optionChainFabToolBarNearMoneyButton != null) {
                        if(application.isOptionChainDisplayAllStatus()) {
                            application.setOptionChainDisplayAllStatus(false);
                            optionChainFabToolBarNearMoneyButton.setTextColor(ContextCompat.getColor(optionChainFragmentContext,
                                    R.color.quote_option_chain_floating_tag_on_color));
                        } else {
                            application.setOptionChainDisplayAllStatus(true);
                            optionChainFabToolBarNearMoneyButton.setTextColor(ContextCompat.getColor(optionChainFragmentContext,
                                    R.color.quote_option_chain_floating_tag_off_color));
                        }
                    }

                    if (mBottomSheetBehavior != null) {
                        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }

                    if (fabToolbarLayout != null) {
                        fabToolbarLayout.hide();
                    }

                    fabToolbarOpenStatus = false;

                    if (currentDate != null && symbol != null && !symbol.isEmpty()) {
                        getOptionChain(OptionChainFragment.this.apiDateFormat.format(currentDate));
                    }

                    if (optionChainDate != null) {
                        quoteOptionChainDate.setText(displayDateFormat.format(currentDate));
                    }

                }
            });
        }

        if (optionChainDateListView != null) {
            optionChainDateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Activity activity = OptionChainFragment.this.getActivity();

                    if (activity == null) {
                        return;
                    }

                    OrbisApp application = (OrbisApp) activity.getApplication();

                    if(application == null) {
                        return;
                    }

                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

                    if (optionChainItemAdapter != null) {
                        // The rows are cleared at once, before the new date is requested, so the
                        // previous expiry's strikes do not stay on screen while the new date
                        // loads.
                        optionChainItemAdapter.clear();
                    }

                    if (mBottomSheetBehavior != null) {
                        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }

                    if (fabToolbarLayout != null) {
                        fabToolbarLayout.hide();
                    }

                    fabToolbarOpenStatus = false;

                    // The trailing null row added by setOptionChainDateLayout sits at index
                    // currentListDate.size(). A tap on it fails this range check, so it only
                    // clears the rows and closes the sheet and toolbar.
                    if (position >= 0 && position < currentListDate.size()) {
                        currentDate = currentListDate.get(position);

                        if (currentDate != null && symbol != null && !symbol.isEmpty()) {
                            getOptionChain(OptionChainFragment.this.apiDateFormat.format(currentDate));
                        }

                        if (optionChainDate != null) {
                            quoteOptionChainDate.setText(displayDateFormat.format(currentDate));
                        }

                        // Zeroes the sheet's layout height after it collapses, as the other close
                        // paths do.
                        setBottomSheetDefaultHeight();
                    }
                }
            });
        }

        SwipeRefreshLayout swipe = rootView.findViewById(R.id.quote_option_chain_adapter);

        if (swipe != null) {
            swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    // Setting the flag first makes the reloaded list scroll back to the strike
                    // nearest the last price. The refresh indicator is cleared as soon as refresh
                    // returns, so it does not wait for the loaders.
                    listViewScrollFlag = true;
                    refresh();

                    //TODO: Give user a msg if the refresh failed?

                    swipe.setRefreshing(false);
                }
            });
        }

        return rootView;
    }

    /**
     * A null list and an empty list both hide their button. The five checks are independent, so
     * any mix of categories can be shown.
     */
    private void setButtonVisible(OptionChainDate optionChainDate) {
        List<Date> dates = optionChainDate.getDates();

        if (dates != null && dates.size() > 0) {
            optionChainFabToolBarRegularButton.setVisibility(View.VISIBLE);
        } else {
            optionChainFabToolBarRegularButton.setVisibility(View.GONE);
        }

        dates = optionChainDate.getQuarterlys();

        if (dates != null && dates.size() > 0) {
            optionChainFabToolBarQuarterlyButton.setVisibility(View.VISIBLE);
        } else {
            optionChainFabToolBarQuarterlyButton.setVisibility(View.GONE);
        }

        dates = optionChainDate.getWeeklies();

        if (dates != null && dates.size() > 0) {
            optionChainFabToolBarWeekliesButton.setVisibility(View.VISIBLE);
        } else {
            optionChainFabToolBarWeekliesButton.setVisibility(View.GONE);
        }

        dates = optionChainDate.getMonthlies();

        if (dates != null && dates.size() > 0) {
            optionChainFabToolBarMonthliesButton.setVisibility(View.VISIBLE);
        } else {
            optionChainFabToolBarMonthliesButton.setVisibility(View.GONE);
        }

        dates = optionChainDate.getLeaps();

        if (dates != null && dates.size() > 0) {
            optionChainFabToolBarLeapsButton.setVisibility(View.VISIBLE);
        } else {
            optionChainFabToolBarLeapsButton.setVisibility(View.GONE);
        }
    }

    /**
     * The extra null element gives the date list one more row than there are dates.
     * getOptionChainBottomSheetHeight counts that row with listSize + 1, and the date click
     * handler skips it through its range check.
     */
    private void setOptionChainDateLayout(List<Date> dateList) {
        optionChainDateItemAdapter.clear();
        optionChainDateItemAdapter.addAll(dateList);
        optionChainDateItemAdapter.add(null);
    }

    public void refresh() {
        Activity activity = this.getActivity();

        if (activity == null) {
            return;
        }

        OrbisApp application = (OrbisApp) activity.getApplication();

        if(application == null) {
            return;
        }

        // The date set is requested only when none is held; OptionChainDateLoader calls refresh
        // again once it has stored it. The chain is then refetched for currentDate, which starts
        // at the first expiry.
        optionChainDate = application.getOptionChainDate();

        if (optionChainDate == null) {
            if (symbol != null && !symbol.isEmpty()) {
                new OptionChainDateLoader(this).execute(symbol);
            }
        }

        if (optionChainDate != null) {
            // A currentDate picked earlier from the date list is kept, so a swipe refresh reloads
            // that same expiry rather than the first one.
            if (currentDate == null) {
                currentDate = optionChainDate.getFirst();
            }

            if (currentDate != null) {
                if (symbol != null && !symbol.isEmpty()) {
                    getOptionChain(apiDateFormat.format(currentDate));
                }
                quoteOptionChainDate.setText(displayDateFormat.format(currentDate));
            }
        }
    }

    /**
     * Tapping the category already shown while the sheet is expanded closes the sheet; any other
     * tap opens it if needed and switches to the new category. For example, with the sheet
     * expanded on WEEKLYS, tapping Weeklies collapses it, while tapping Monthlies keeps it open
     * and refills it with monthly dates.
     */
    private void setOptionChainFabToolBarButtonLayout(TextView textView, OptionChainTagType optionChainTagType) {
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        if (optionChainDate == null) {
            return;
        }

        if (optionChainFragmentContext == null) {
            return;
        }

        OrbisApp application = (OrbisApp) activity.getApplication();

        if(application == null) {
            return;
        }

        OptionChainTagType primaryOptionChainTagType = application.getOptionChainTagType();

        if (mBottomSheetBehavior != null) {
            if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED && primaryOptionChainTagType != null && primaryOptionChainTagType == optionChainTagType) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

                textView.setTextColor(ContextCompat.getColor(optionChainFragmentContext, R.color.quote_option_chain_floating_tag_off_color));

                setBottomSheetDefaultHeight();

                return;
            } else if (mBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }

        // The chosen category is stored on the application, where the toggle check above reads it
        // on the next tap.
        application.setOptionChainTagType(optionChainTagType);

        // The switch has no default case, so a tag not listed here leaves currentListDate as it
        // was.
        switch (optionChainTagType) {
            case DATES:
                currentListDate = optionChainDate.getDates();
                break;
            case QUARTERLYS:
                currentListDate = optionChainDate.getQuarterlys();
                break;
            case WEEKLYS:
                currentListDate = optionChainDate.getWeeklies();
                break;
            case MONTHLIES:
                currentListDate = optionChainDate.getMonthlies();
                break;
            case LEAPS:
                currentListDate = optionChainDate.getLeaps();
                break;
        }

        // All five category buttons are reset to the off color before the tapped one is turned on,
        // so only one of them shows as selected. The near-money button is left alone because its
        // color tracks the display-all flag.
        for (TextView tv : new TextView[]{optionChainFabToolBarRegularButton
                , optionChainFabToolBarQuarterlyButton
                , optionChainFabToolBarWeekliesButton
                , optionChainFabToolBarMonthliesButton
                , optionChainFabToolBarLeapsButton
        }) {
            tv.setTextColor(ContextCompat.getColor(optionChainFragmentContext, R.color.quote_option_chain_floating_tag_off_color));
        }

        textView.setTextColor(ContextCompat.getColor(optionChainFragmentContext, R.color.quote_option_chain_floating_tag_on_color));

        if (optionChainDateListView != null) {
            optionChainDateListView.setBackgroundColor(ContextCompat.getColor(optionChainFragmentContext, R.color.quote_option_chain_date_background_color));

            if (currentListDate != null) {
                setOptionChainDateLayout(currentListDate);

                // When the current expiry belongs to this category, its row is selected and the
                // highlight selector color is used. Otherwise the selector matches the list
                // background, so no row looks selected.
                if (currentListDate.indexOf(currentDate) == -1) {
                    optionChainDateListView.setSelector(R.color.quote_option_chain_date_background_color);
                } else {
                    optionChainDateListView.setSelection(currentListDate.indexOf(currentDate));
                    optionChainDateListView.setSelector(R.color.quote_option_chain_current_list_view_item_background_color);
                }
            }
        }

        if (optionChainBottomSheet != null) {
            // The height is set only after the adapter has been refilled above, because the
            // measurement reads row 0 from that adapter.
            optionChainBottomSheet.getLayoutParams().height = getOptionChainBottomSheetHeight(currentListDate.size());
            optionChainBottomSheet.requestLayout();
        }
    }

    /**
     * Measures one row with unconstrained specs and scales it to listSize + 1 rows, counting the
     * trailing null row, capped at four rows. Example: with 50 px rows, 2 dates give 150 px, while
     * 9 dates give 500 px, which is capped to 200 px.
     */
    private int getOptionChainBottomSheetHeight(int listSize) {
        if (optionChainDateItemAdapter == null) {
            return 0;
        }

        // Row 0 is built fresh with a null convertView, and every row is taken to be as tall as
        // it.
        View mView = optionChainDateItemAdapter.getView(0, null, optionChainDateListView);

        mView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        optionChainBottomSheetHeight = mView.getMeasuredHeight() * (listSize + 1);
        optionChainBottomDefaultHeight = mView.getMeasuredHeight() * 4;

        return optionChainBottomSheetHeight > optionChainBottomDefaultHeight ? optionChainBottomDefaultHeight : optionChainBottomSheetHeight;
    }

    /**
     * In display-all mode the whole list is shown. Otherwise the rows shown are a window of at
     * most fourteen strikes around the strike nearest the quote's last price.
     */
    public void setListView() {
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        OrbisApp application = (OrbisApp) activity.getApplication();

        if(application == null) {
            return;
        }

        int position = 0;

        if (application.isOptionChainDisplayAllStatus()) {
            if (currentQuote != null && optionChainListViewItems != null) {
                setOptionChainListViewLayout(optionChainListViewItems, currentQuote);
            }

            return;
        }

        if (optionChainListViewItems == null || currentDate == null) {
            return;
        }

        // Compares call strike prices with the last price, and the strict less-than keeps the
        // first of two equally close strikes. Example: strikes 95, 100 and 105 with a last price
        // of 102.5 give distances of 7.5, 2.5 and 2.5, so position becomes 1.
        double min = Double.MAX_VALUE;

        for (OptionChainListViewItem optionChainListViewItem : optionChainListViewItems)

            if (Math.abs(optionChainListViewItem.getCallOption().getStrikePrice() - currentQuote.getLastPrice()) < min) {
                min = Math.abs(optionChainListViewItem.getCallOption().getStrikePrice() - currentQuote.getLastPrice());
                position = optionChainListViewItems.indexOf(optionChainListViewItem);
            }

        // Example: with twenty strikes and position 3, the loops below add indices 0 to 2, then 3,
        // then 4 to 9, giving ten rows instead of fourteen.
        List<OptionChainListViewItem> displayListViewItems = new ArrayList<OptionChainListViewItem>();

        // Up to seven strikes below the one nearest the last price
        for (int i = 7; i >= 1; i--) {
            int index = position - i;

            if (index >= 0 && index < optionChainListViewItems.size() && optionChainListViewItems.get(index) != null) {
                displayListViewItems.add(optionChainListViewItems.get(index));
            }
        }

        // With an empty list, position stays 0 and this check fails, so an empty window is
        // displayed.
        if (position < optionChainListViewItems.size()) {
            displayListViewItems.add(optionChainListViewItems.get(position));
        }

        // Up to six strikes above it
        for (int i = 1; i < 7; i++) {
            int index = position + i;

            if (index >= 0 && index < optionChainListViewItems.size() && optionChainListViewItems.get(index) != null) {
                displayListViewItems.add(optionChainListViewItems.get(index));
            }
        }

        setOptionChainListViewLayout(displayListViewItems, currentQuote);
    }

    /**
     * Only QUOTE_UPDATED broadcasts for a known symbol reach the UI update. The fresh quote
     * replaces currentQuote, which setListView and later loader calls use as their reference
     * price.
     */
    private BroadcastReceiver quoteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Activity activity = getActivity();

            if (activity == null || intent == null) {
                return;
            }

            OrbisApp application = (OrbisApp) activity.getApplication();

            if(application == null) {
                return;
            }

            String action = intent.getAction();

            if (action == null || action.isEmpty()) {
                return;
            } else if (!action.equals(QuoteService.QUOTE_UPDATED)) {
                return;
            } else if (symbol == null || symbol.isEmpty()) {
                return;
            }

            Quote updatedQuote = application.getWatchedQuote(symbol);

            if (updatedQuote == null) {
                return;
            } else {
                currentQuote = updatedQuote;
            }

            upDateQuoteUi(currentQuote);
        }
    };

    /**
     * The header views are looked up through the activity rather than this fragment's root view,
     * so they are resolved in the activity's whole view tree. Prices use two decimals, so 12.5
     * shows as 12.50.
     */
    private void upDateQuoteUi(Quote quote) {
        if (optionChainFragmentContext == null) {
            return;
        }

        TextView optionChainSymbol = optionChainFragmentContext.findViewById(R.id.quote_option_chain_symbol);
        TextView quoteLastPrice = optionChainFragmentContext.findViewById(R.id.quote_option_chain_quote_last_price);
        TextView quoteChange = optionChainFragmentContext.findViewById(R.id.quote_option_chain_quote_change);
        TextView quoteBidPrice = optionChainFragmentContext.findViewById(R.id.quote_option_chain_quote_bid_price);
        TextView quoteAskPrice = optionChainFragmentContext.findViewById(R.id.quote_option_chain_quote_ask_price);
        optionChainSymbol.setText(quote.getSymbol());
        quoteLastPrice.setText(getString(R.string.quoteOptionChainQuoteLastPriceText, df2.format(quote.getLastPrice())));
        quoteChange.setText(getString(R.string.quoteOptionChainQuoteChangeText, df2.format(quote.getChangePercent())));
        quoteBidPrice.setText(getString(R.string.quoteOptionChainQuoteBidPriceText, df2.format(quote.getBid())));
        quoteAskPrice.setText(getString(R.string.quoteOptionChainQuoteAskPriceText, df2.format(quote.getAsk())));

        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        OrbisApp application = (OrbisApp) activity.getApplication();

        if(application == null) {
            return;
        }

        User user = application.getCurrentUser();

        // For users on delayed quotes, the bid and ask values just written are overwritten with
        // dashes.
        if (user != null) {
            if (user.getQuoteType() == QuoteType.DELAYED) {
                quoteBidPrice.setText(getString(R.string.quoteOptionChainQuoteBidPriceText, "---"));
                quoteAskPrice.setText(getString(R.string.quoteOptionChainQuoteAskPriceText, "---"));
            }
        }
    }

    /**
     * Replaces every adapter row with the given items. Scrolling happens only while
     * listViewScrollFlag is set, so a routine update keeps the user's scroll position.
     */
    private void setOptionChainListViewLayout(List<OptionChainListViewItem> displayListViewItems, Quote quote) {
        if (optionChainItemAdapter == null) {
            return;
        }

        optionChainItemAdapter.clear();

        for (OptionChainListViewItem optionChainListViewItem : displayListViewItems)
            optionChainItemAdapter.add(optionChainListViewItem);

        if (listViewScrollFlag) {
            double min = Double.MAX_VALUE;

            for (OptionChainListViewItem optionChainListViewItem : displayListViewItems) {
                if (Math.abs(optionChainListViewItem.getCallOption().getStrikePrice() - quote.getLastPrice()) < min) {
                    min = Math.abs(optionChainListViewItem.getCallOption().getStrikePrice() - quote.getLastPrice());
                    optionListViewVisibilityPosition = displayListViewItems.indexOf(optionChainListViewItem);
                }
            }

            // Posting defers the selection until the list has laid out its new rows, when
            // getChildCount reflects how many rows fit. Example: with the nearest row at 7 and 10
            // rows visible, row 2 is selected, which places row 7 near the middle.
            optionChainListView.post(new Runnable() {

                public void run() {
                    optionChainListView.setSelection(optionListViewVisibilityPosition - (optionChainListView.getChildCount() / 2));
                }
            });

            listViewScrollFlag = false;
        }
    }

    /**
     * Together with onStop, this limits quote updates to the period between start and stop, so a
     * stopped fragment does not update its views.
     */
    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        // The receiver is registered here because onStop unregisters it.
        activity.registerReceiver(quoteReceiver, new IntentFilter(QuoteService.QUOTE_UPDATED));
    }

    /**
     * The root view is made focusable in touch mode and given focus so that its key listener
     * receives the back key. Back first collapses an expanded sheet while the toolbar is open, and
     * a later back hides the toolbar. Returning false in any other case leaves back to the
     * activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        View view = getView();

        if (view != null) {
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED
                            && fabToolbarOpenStatus) {
                        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

                        setBottomSheetDefaultHeight();

                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_BACK && fabToolbarOpenStatus) {
                        // The toolbar is hidden on key down. The key up that follows finds
                        // fabToolbarOpenStatus false and is not consumed.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            fabToolbarLayout.hide();
                            fabToolbarOpenStatus = false;

                            return true;
                        }
                    }

                    return false;
                }
            });
        }
    }

    /**
     * Records one row's height in optionChainBottomSheetHeight and sets the sheet's layout height
     * to zero. A closed sheet therefore takes no space until getOptionChainBottomSheetHeight sizes
     * it again.
     */
    private void setBottomSheetDefaultHeight() {
        if (optionChainDateItemAdapter == null) {
            return;
        }

        View mView = optionChainDateItemAdapter.getView(0, null, optionChainDateListView);

        mView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        optionChainBottomSheetHeight = mView.getMeasuredHeight();
        optionChainBottomSheet.getLayoutParams().height = 0;
        optionChainBottomSheet.requestLayout();
    }

    /**
     * The cast requires the host to be a FragmentActivity; any other Context throws
     * ClassCastException here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        optionChainFragmentContext = (FragmentActivity) context;
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, as
     * when onStart returned before registering. That case is logged here instead of propagating.
     */
    @Override
    public void onStop() {
        super.onStop();

        try {
            Activity activity = getActivity();

            if (activity == null) {
                return;
            }

            activity.unregisterReceiver(quoteReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(this.getClass().getSimpleName(), getString(R.string.broadcastReceiverRegisterExceptionText), e);
        }
    }

    /**
     * The values are written before the super call. onCreateView reads these three values back
     * only when OPTION_SYMBOL is present.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString(OPTION_SYMBOL, symbol);
        savedInstanceState.putSerializable(OPTION_DATE, currentDate);
        savedInstanceState.putSerializable(OPTION_QUOTE, currentQuote);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Any non-null date re-arms listViewScrollFlag, so the next setOptionChainListViewLayout
     * scrolls to the nearest strike. currentQuote and the shared optionChainListViewItems list are
     * passed as they are at the moment of this call.
     */
    private void getOptionChain(String selectedDate) {
        //TODO: Refactor move new to activity responsible for option chain processing.

        if (selectedDate != null)
            listViewScrollFlag = true;

        new OptionChainLoader(this, currentQuote, selectedDate, optionChainListViewItems).execute(symbol);
    }

}
