/*
 * Drives the account summary screen: it builds the layout, shows three index pages in a pager and
 * a market news list, and refreshes the account, portfolio, order and quote-source fields as
 * service broadcasts arrive. onResume asks the platform, quote and chart services and a news task
 * for fresh data. onStart registers one receiver for four update actions and onStop removes it.
 * The receiver sends each action to its layout method, which reads the latest values from the
 * application object. onCreateView must run first, since it sets the number formats and looks up
 * every view those methods write to; taps on the order, portfolio and news areas replace the main
 * content fragment and add it to the back stack.
 */
package com.briretix.mobile.summary;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.android.common.view.SlidingTabLayout;
import com.briretix.api.AccountBalance;
import com.briretix.api.CurrentBalance;
import com.briretix.api.NewsHeadLine;
import com.briretix.api.Order;
import com.briretix.api.Portfolio;
import com.briretix.api.UserAccount;
import com.briretix.message.MarketInfoMessage;
import com.briretix.message.QuoteProviderMessage;
import com.briretix.mobile.FragmentType;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.order.MainOrderFragment;
import com.briretix.mobile.order.OrderItem;
import com.briretix.mobile.order.OrderListType;
import com.briretix.mobile.portfolio.PortfolioFragment;
import com.briretix.mobile.service.PlatformService;
import com.briretix.mobile.service.QuoteChartService;
import com.briretix.mobile.service.QuoteService;
import com.briretix.mobile.tasks.GetAccountWatchlist;
import com.briretix.mobile.tasks.GetNews;
import com.briretix.mobile.watchlist.RecyclerItemClickListener;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Support-library Fragment whose host activity, captured in onAttach, serves as the Context for
 * titles, colors, layout managers and every fragment transaction started here.
 */
public class SummaryFragment extends Fragment {

    /**
     * Argument keys built with String.valueOf on the class, which yields "class " plus the full
     * name; this one becomes "class
     * com.briretix.mobile.summary.MarketNewsFragment_marketNewsHeadlineId", and the fragment
     * reading the arguments must build the same strings.
     */
    private static final String marketNewsHeadlineId = String.valueOf(MarketNewsFragment.class) + "_marketNewsHeadlineId";
    private static final String marketNewsHeadLineCreateOn = String.valueOf(MarketNewsFragment.class) + "_marketNewsHeadLineCreateOn";
    /**
     * Key under which onSaveInstanceState stores the whole layout manager state of the news list
     * and onViewStateRestored reads it back.
     */
    private static final String marketNewsClickPositionTag = String.valueOf(MarketNewsFragment.class) + "_marketNewsClickPosition";

    /**
     * No separator precedes the suffix, so the key reads "class
     * com.briretix.mobile.order.MainOrderFragmentBUNDLE_MAIN_ORDER_PAGE_POS"; setOrderClick stores
     * the starting page of the order screen under it.
     */
    private static final String BUNDLE_MAIN_ORDER_PAGE_POS = String.valueOf(MainOrderFragment.class) + "BUNDLE_MAIN_ORDER_PAGE_POS";

    /**
     * Default-locale formats whose fraction digits are fixed in onCreateView to 0, 2 and 4; until
     * then they use the instance defaults, so a broadcast handled after an early return from
     * onCreateView formats with those defaults.
     */
    private final NumberFormat df0 = DecimalFormat.getInstance();
    private final NumberFormat df2 = DecimalFormat.getInstance();
    private final NumberFormat df4 = DecimalFormat.getInstance();

    /**
     * Set in onAttach by a cast, so the host must be a FragmentActivity or attaching throws
     * ClassCastException.
     */
    private FragmentActivity summaryContext;
    private CardView executedOpenOrderTable;
    private TextView summaryExecutedOrder;
    private CardView summaryOpenOrderTable;
    private TextView summaryOpenOrder;
    private TextView summaryPortfolioTotal;
    private TextView summaryPortfolioTotalChange;
    private LinearLayout summaryPortfolioTable;
    private TextView summaryPortfolioGainPercent;
    private TextView summaryAccountNumber;
    private TextView summaryAccountFullName;
    private TextView summaryBuyingPower;
    private TextView summaryCurrentBalance;
    private CardView summaryCurrentBalanceTable;
    private TextView marketQuoteProviderMessage;
    private TextView summaryTodayOrder;
    private CardView summaryTodayOrderTable;

    /**
     * One list shared by the news adapter, the news task started in onResume and the click
     * handler, so all three work on the same entries; the field is never reassigned.
     */
    private List<NewsHeadLine> newsHeadLineList = new ArrayList<>();

    private RecyclerView marketNewsHeadLineRecycleView;
    private LinearLayoutManager marketNewsHeadLineLayoutManager;
    private MarketNewsAdapter marketNewsAdapter;
    /**
     * Stays true until the delayed scroll-back in onCreateView has run once, then stays false for
     * the life of this instance, so rebuilding only the view does not scroll again.
     */
    private boolean marketNewsUpdatePositionFlag = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // onCreate follows onAttach, so an activity is present here; requireNonNull would throw
        // NullPointerException otherwise. The host is locked to portrait.
        Objects.requireNonNull(getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onStart() {
        super.onStart();

        Activity activity = getActivity();
        if (activity == null)
            return;

        // Register a receiver to receive broadcasts to update the quote, balance, portfolio and order layouts
        activity.registerReceiver(summaryReceiver, new IntentFilter(QuoteService.QUOTE_UPDATED));
        // The same receiver object is registered once per action, so it receives all four; with no
        // handler given, broadcasts arrive on the main thread, which lets onReceive write to views
        // directly.
        activity.registerReceiver(summaryReceiver, new IntentFilter(PlatformService.BALANCE_UPDATED));
        activity.registerReceiver(summaryReceiver, new IntentFilter(PlatformService.PORTFOLIO_UPDATED));
        activity.registerReceiver(summaryReceiver, new IntentFilter(PlatformService.ORDERS_UPDATED));
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        if (activity == null)
            return;

        // To update quote and balance information in background threads
        Intent intent = new Intent(activity, PlatformService.class);
        // Each resume asks all three services again, so coming back from another screen starts a
        // fresh round of updates.
        intent.setAction(PlatformService.UPDATE_DATA);
        activity.startService(intent);

        Intent intent_quote = new Intent(activity, QuoteService.class);
        intent_quote.setAction(QuoteService.UPDATE_QUOTE);
        activity.startService(intent_quote);

        Intent intent_quote_chart = new Intent(activity, QuoteChartService.class);
        intent_quote_chart.setAction(QuoteChartService.UPDATE_CHART);
        activity.startService(intent_quote_chart);

        // Hands the task the list and adapter that onCreateView wired to the recycler;
        // onCreateView runs before onResume, so this is the adapter on screen unless onCreateView
        // returned before creating it, in which case it is null.
        new GetNews(this, newsHeadLineList, marketNewsAdapter).execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated before any check so an early return still gives the framework a view; those
        // returns skip the formats, the pager, the listeners and the news list.
        View rootView = inflater.inflate(R.layout.summary_page, container, false);

        Activity activity = getActivity();
        if (activity == null)
            return rootView;

        // onAttach sets this before onCreateView runs, so the check only stops the build if that
        // cast never happened.
        if (summaryContext == null)
            return rootView;

        OrbisApp app = (OrbisApp) activity.getApplication();
        if (app == null)
            return rootView;

        summaryContext.setTitle(R.string.drawerSummary);

        // All the fields on the Summary screen
        df0.setMaximumFractionDigits(0);
        // DecimalFormat rounds half-even by default: df0 shows 2.7 as 3, and df2 shows 5 as 5.00.
        df0.setMinimumFractionDigits(0);
        df2.setMaximumFractionDigits(2);
        df2.setMinimumFractionDigits(2);
        df4.setMaximumFractionDigits(4);
        df4.setMinimumFractionDigits(4);

        ViewPager pager = rootView.findViewById(R.id.summaryViewPager);
        // The child fragment manager makes the index pages children of this fragment, so they are
        // removed along with it.
        pager.setAdapter(new SummaryPageAdapter(getChildFragmentManager()));
        // With three pages, a limit of 2 keeps every page alive whichever one is shown, so swiping
        // never tears one down.
        pager.setOffscreenPageLimit(2);

        SlidingTabLayout tabStrip = rootView.findViewById(R.id.summaryPagerTabStrip);
        tabStrip.setDistributeEvenly(true);
        tabStrip.setViewPager(pager);

        CirclePageIndicator pageIndicator = rootView.findViewById(R.id.indicator);
        // Tab strip and circle indicator follow the same pager, so a swipe or a tab tap updates
        // both.
        pageIndicator.setViewPager(pager);

        int currentPageNumber = app.getCurrentSummaryPage();

        // Maps the stored page number to a pager item: 0 and 1 both open item 0, 2 opens item 1
        // and 3 opens item 2; any other value leaves the pager on its first item.
        switch (currentPageNumber) {
            case 0:
            case 1:
                pager.setCurrentItem(0);
                break;
            case 2:
                pager.setCurrentItem(1);
                break;
            case 3:
                pager.setCurrentItem(2);
                break;
        }


        UserAccount account = app.getCurrentAccount();
        if (account != null) {
            // The watchlist task starts only when an account is selected and receives just its id.
            new GetAccountWatchlist(this, account.getAccountId()).execute();
        }

        // Order
        summaryTodayOrder = rootView.findViewById(R.id.summary_today_order);
        summaryExecutedOrder = rootView.findViewById(R.id.summary_executed_order);
        summaryOpenOrder = rootView.findViewById(R.id.summary_open_order);
        summaryTodayOrderTable = rootView.findViewById(R.id.summary_today_order_table);
        executedOpenOrderTable = rootView.findViewById(R.id.summary_executed_order_table);
        summaryOpenOrderTable = rootView.findViewById(R.id.summary_open_order_table);

        // Portfolio
        summaryPortfolioTotal = rootView.findViewById(R.id.summary_portfolio);
        summaryPortfolioTotalChange = rootView.findViewById(R.id.summary_portfolio_change);
        summaryPortfolioTable = rootView.findViewById(R.id.summary_portfolio_table);
        summaryPortfolioGainPercent = rootView.findViewById(R.id.summary_portfolio_portfolio_gain_percent);

        // Account
        summaryAccountNumber = rootView.findViewById(R.id.summary_account_number);
        summaryAccountFullName = rootView.findViewById(R.id.summary_account_full_name);
        summaryBuyingPower = rootView.findViewById(R.id.summary_buying_power);
        summaryCurrentBalance = rootView.findViewById(R.id.summary_current_balance);
        summaryCurrentBalanceTable = rootView.findViewById(R.id.summary_current_balance_table);

        marketQuoteProviderMessage = rootView.findViewById(R.id.market_quote_provider_message);

        // Each card may be absent from the layout, and then it gets no listener; the three order
        // cards open the order screen at pages 0, 2 and 3.
        if (summaryTodayOrderTable != null)
            summaryTodayOrderTable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { setOrderClick(v, 0);}});

        if (executedOpenOrderTable != null)
            executedOpenOrderTable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { setOrderClick(v, 2);}});

        if (summaryOpenOrderTable != null)
            summaryOpenOrderTable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { setOrderClick(v, 3); }});

        if (summaryPortfolioTable != null)
            summaryPortfolioTable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Enforce haptic feedback
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

                    Activity activity = getActivity();
                    if (activity == null || summaryContext == null)
                        return;

                    OrbisApp app = (OrbisApp) activity.getApplication();
                    if (app == null)
                        return;

                    // Create a Portfolio fragment and go there
                    Fragment fragment = new PortfolioFragment();

                    // If the screen is already on, leave
                    summaryContext.getSupportFragmentManager().executePendingTransactions();
                    // executePendingTransactions first applies any queued replace, so a quick
                    // second tap finds the portfolio screen already in place and returns instead
                    // of stacking another copy on the back stack.
                    if (summaryContext.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof PortfolioFragment)
                        return;

                    // Insert the fragment
                    summaryContext.getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.main_content, fragment)
                            .addToBackStack(null)
                            .commit();

                    // Mark that the screen has been changed
                    NavigationView navigationView = activity.findViewById(R.id.platform_nav_view);
                    // Keeps the drawer selection in step with the content, which now shows the
                    // portfolio.
                    navigationView.setCheckedItem(R.id.platform_nav_portfolio_tag);
                }});

        marketNewsHeadLineRecycleView = (RecyclerView) rootView.findViewById(R.id.market_news_headline_recycler_view);
        // The layout manager and adapter are new on every onCreateView, but the adapter wraps the
        // field list, so headlines loaded before the view was rebuilt still appear.
        marketNewsHeadLineLayoutManager = new LinearLayoutManager(summaryContext);
        marketNewsAdapter = new MarketNewsAdapter(newsHeadLineList);

        marketNewsHeadLineRecycleView.setItemAnimator(new DefaultItemAnimator());
        marketNewsHeadLineRecycleView.setLayoutManager(marketNewsHeadLineLayoutManager);
        marketNewsHeadLineRecycleView.setAdapter(marketNewsAdapter);
        marketNewsHeadLineRecycleView.setScrollBarStyle(RecyclerView.SCROLLBARS_OUTSIDE_INSET);
        marketNewsHeadLineRecycleView.setScrollbarFadingEnabled(false);

        // Scrolls back only when the app reports market news as the previous screen; the position
        // comes from the app object, where the click handler below stores each tapped position.
        if(app.getPreviousFragmentType() != null && app.getPreviousFragmentType().equals(FragmentType.MARKET_NEWS)){
            final int pos = app.getMarketNewsListViewPosition();
            Handler handler = new Handler();
            // Runs 500 ms after the view is built, giving the recycler time to lay out before
            // smoothScrollToPosition; the flag is cleared even when the view is missing, so the
            // scroll is tried at most once per fragment instance.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(marketNewsHeadLineRecycleView != null && marketNewsUpdatePositionFlag) {
                        marketNewsHeadLineRecycleView.requestFocus();
                        marketNewsHeadLineRecycleView.smoothScrollToPosition(pos);
                    }
                    marketNewsUpdatePositionFlag = false;
                }
            }, 500);
        }

        if(marketNewsHeadLineRecycleView != null) {
            marketNewsHeadLineRecycleView.addOnItemTouchListener(new RecyclerItemClickListener(summaryContext, marketNewsHeadLineRecycleView, new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Enforce haptic feedback
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

                    Activity activity = getActivity();
                    if (activity == null)
                        return;

                    OrbisApp app = (OrbisApp) activity.getApplication();
                    if (app == null)
                        return;

                    // Only positions inside the current list go on: with 5 headlines, 0 to 4 are
                    // handled and any other value is ignored.
                    if (newsHeadLineList != null && position >= 0 && position < newsHeadLineList.size()) {
                        // cache click position
                        app.setMarketNewsListViewPosition(position);

                        NewsHeadLine clickHeadLine = newsHeadLineList.get(position);
                        if (clickHeadLine == null)
                            return;

                        // For link-only headlines, redirect to the URL
                        if (clickHeadLine.isLinkOnly()) {
                            // Link-only headlines open their URL in whatever app handles
                            // ACTION_VIEW and never reach the detail screen; startActivity throws
                            // ActivityNotFoundException if no app can handle it.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(clickHeadLine.getNewsUrl())));
                            return;
                        }

                        // Load the detail
                        Bundle bundle = new Bundle();
                        // Id and creation time go under the class-based keys defined at the top;
                        // putSerializable means the creation time's type must be Serializable.
                        bundle.putLong(marketNewsHeadlineId, clickHeadLine.getNewsId());
                        bundle.putSerializable(marketNewsHeadLineCreateOn, clickHeadLine.getCreatedOn());

                        // Create a market news fragment and go there
                        Fragment fragment = new MarketNewsFragment();

                        // If the screen is already on, leave
                        summaryContext.getSupportFragmentManager().executePendingTransactions();
                        // Applying pending transactions first lets a repeated tap see the detail
                        // screen already shown and return, instead of pushing a second copy.
                        if (summaryContext.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof MarketNewsFragment)
                            return;

                        // Insert the fragment
                        FragmentTransaction fragmentTransaction = summaryContext
                                .getSupportFragmentManager()
                                .beginTransaction();

                        // Custom animations apply only to operations added after this call, so it
                        // has to come before replace.
                        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);

                        // Arguments are attached before the fragment is committed and added.
                        fragment.setArguments(bundle);

                        fragmentTransaction.replace(R.id.main_content, fragment)
                                .addToBackStack(null)
                                .commit();

                    }
                }

                @Override
                public void onLongItemClick(View view, int position) {
                    // Long presses are consumed with no action.
                    return;
                }
            }));
        }

        return rootView;
    }

    // Updates the Market info message
    private void setQuoteSource(Activity activity, OrbisApp app) {

        // Dereferences getCurrentUser without a check, so callers must make sure a user exists;
        // onReceive does so before it gets here.
        QuoteProviderMessage message = new MarketInfoMessage(activity, app.getCurrentUser().getQuoteType());

        if (marketQuoteProviderMessage != null)
            marketQuoteProviderMessage.setText(message.displayMessage());
    }

    // Set the portfolio information
    private void setPortfolioLayout() {

        Activity activity = getActivity();
        if (activity == null)
            return;

        OrbisApp app = (OrbisApp) activity.getApplication();
        if (app == null)
            return;

        // Set all field values in the table
        Portfolio portfolio = app.getPortfolio();
        // Without a portfolio nothing is written, so the fields keep what they showed before.
        if (portfolio == null)
            return;

        if (summaryPortfolioTotal != null)
            summaryPortfolioTotal.setText(getString(R.string.summaryMarketPortfolio, df2.format(portfolio.getTotal())));

        if (summaryPortfolioTotalChange != null) {

            // A zero total shows the raw gain with the no-gain text and skips the division; no
            // text color is set in this branch, so the previous color stays.
            if (portfolio.getTotal() == 0) {

                summaryPortfolioTotalChange.setText(getString(R.string.summaryMarketNoGain, df2.format(portfolio.getTotalGain())));

            } else if (portfolio.getTotalGain() >= 0) {

                // Percent is gain over cost, where cost is total minus gain: total 1100 with gain
                // 100 gives 100 * 100.0 / 1000 = 10.00; a gain of exactly 0 with a nonzero total
                // also lands here, with the up arrow.
                summaryPortfolioTotalChange.setText(getString(R.string.summaryMarketPortfolioTotalChange, df2.format(portfolio.getTotalGain() * 100.0 / (portfolio.getTotal() - portfolio.getTotalGain())), getString(R.string.summaryChangeUpArrow)));

                summaryPortfolioTotalChange.setTextColor(ContextCompat.getColor(summaryContext, R.color.market_rise));

            } else {

                // Same formula for losses: total 900 with gain -100 gives -10000.0 / 1000 =
                // -10.00, shown with the down arrow and the falling color.
                summaryPortfolioTotalChange.setText(getString(R.string.summaryMarketPortfolioTotalChange, df2.format(portfolio.getTotalGain() * 100.0 / (portfolio.getTotal() - portfolio.getTotalGain())), getString(R.string.summaryChangeDownArrow)));

                summaryPortfolioTotalChange.setTextColor(ContextCompat.getColor(summaryContext, R.color.market_fail));
            }
        }

        if (summaryPortfolioGainPercent != null) {

            // Zero shows the no-gain text, so the >= test below only sees nonzero gains. Today's
            // change is measured against the current total, not against cost: a gain of 22 on 1100
            // gives 2200.0 / 1100 = 2.00.
            if (portfolio.getTodayGain() == 0) {

                summaryPortfolioGainPercent.setText(getString(R.string.summary_portfolio_today_no_gain, df2.format(portfolio.getTodayGain())));

            } else if (portfolio.getTodayGain() >= 0) {

                summaryPortfolioGainPercent.setText(getString(R.string.summary_portfolio_total_change, df2.format(portfolio.getTodayGain() * 100.0 / portfolio.getTotal()), getString(R.string.summaryChangeUpArrow)));

                summaryPortfolioGainPercent.setTextColor(ContextCompat.getColor(summaryContext, R.color.market_rise));

            } else {

                // A negative gain uses the same formula, for example -11 on 1100 gives -1.00, with
                // the down arrow and the falling color.
                summaryPortfolioGainPercent.setText(getString(R.string.summary_portfolio_total_change, df2.format(portfolio.getTodayGain() * 100.0 / portfolio.getTotal()), getString(R.string.summaryChangeDownArrow)));

                summaryPortfolioGainPercent.setTextColor(ContextCompat.getColor(summaryContext, R.color.market_fail));
            }
        }
    }

    // Set the account information
    private void setAccountLayout() {

        Activity activity = getActivity();
        if (activity == null)
            return;

        OrbisApp app = (OrbisApp) activity.getApplication();
        if (app == null)
            return;

        // Set all field values in the table
        UserAccount currentAccount = app.getCurrentAccount();
        // With no selected account, every account field keeps its old text.
        if (currentAccount != null) {

            AccountBalance balance = currentAccount.getBalance();
            CurrentBalance currentBalance = currentAccount.getCurrentBalance();

            if (summaryAccountNumber != null)
                summaryAccountNumber.setText(currentAccount.getAccountNumber());

            if (summaryAccountFullName != null)
                summaryAccountFullName.setText(currentAccount.getFullName());

            // Buying power is rewritten only when a balance exists; otherwise the old text stays.
            if (summaryBuyingPower != null)
                if (balance != null)
                    summaryBuyingPower.setText(getString(R.string.summaryMarketBuyingPower, df2.format(balance.getAvailableCash())));

            // Both views must exist. The balance row is visible only when a current balance exists
            // and reports itself available, and it is hidden in every other case, so an
            // unavailable balance is never displayed.
            if (summaryCurrentBalanceTable != null && summaryCurrentBalance != null) {

                if (currentBalance != null) {

                    if (currentBalance.isAvailable()) {

                        summaryCurrentBalanceTable.setVisibility(View.VISIBLE);

                        summaryCurrentBalance.setText(getString(R.string.summaryMarketCurrentBalance, df2.format(currentBalance.getBalance())));

                    } else {

                        summaryCurrentBalanceTable.setVisibility(View.GONE);
                    }

                } else {

                    summaryCurrentBalanceTable.setVisibility(View.GONE);
                }
            }
        }
    }

    // Set the order information
    private void setOrderLayout() {

        Activity activity = getActivity();
        if (activity == null)
            return;

        OrbisApp app = (OrbisApp) activity.getApplication();
        if (app == null)
            return;

        // One list is reused for the three order categories, and each category is rebuilt from the
        // app on every ORDERS_UPDATED broadcast.
        List<OrderItem> todayOrderItemList = new ArrayList<>();
        todayOrderItemList.clear();

        // The list returned by the app is iterated directly, so getOrderList must not return null
        // for any of the three types used here.
        for (Order order : app.getOrderList(OrderListType.TODAY)) {
            todayOrderItemList.add(new OrderItem(order));
        }

        if (summaryTodayOrder != null) {
            if (todayOrderItemList.size() == 0) {
                summaryTodayOrder.setText(getString(R.string.summaryMarketTodayOrder, getString(R.string.summaryTodayOrderText_1),getString(R.string.summaryTodayOrderText_4),""));
            } else if (todayOrderItemList.size() == 1) {
                summaryTodayOrder.setText(getString(R.string.summaryMarketTodayOrder,getString(R.string.summaryTodayOrderText_1),df0.format(todayOrderItemList.size()),getString(R.string.summaryTodayOrderText_2)));
            } else {
                summaryTodayOrder.setText(getString(R.string.summaryMarketTodayOrder,getString(R.string.summaryTodayOrderText_1),df0.format(todayOrderItemList.size()),getString(R.string.summaryTodayOrderText_3)));
            }
            summaryTodayOrder.setText(df0.format(todayOrderItemList.size()));
        }

        // Cleared so the executed count starts from zero instead of adding to today's orders.
        todayOrderItemList.clear();

        for (Order order : app.getOrderList(OrderListType.EXECUTED_TODAY)) {
            todayOrderItemList.add(new OrderItem(order));
        }

        if (summaryExecutedOrder != null) {
            if (todayOrderItemList.size() == 0) {
                summaryExecutedOrder.setText(getString(R.string.summaryMarketOpenOrder, getString(R.string.summaryOpenOrderText_1), getString(R.string.summaryOpenOrderText_4),""));
            } else if (todayOrderItemList.size() == 1) {
                summaryExecutedOrder.setText(getString(R.string.summaryMarketOpenOrder, getString(R.string.summaryOpenOrderText_1), df0.format(todayOrderItemList.size()), getString(R.string.summaryOpenOrderText_2)));
            } else {
                summaryExecutedOrder.setText(getString(R.string.summaryMarketOpenOrder, getString(R.string.summaryOpenOrderText_1), df0.format(todayOrderItemList.size()), getString(R.string.summaryOpenOrderText_3)));
            }
            summaryExecutedOrder.setText(df0.format(todayOrderItemList.size()));
        }


        // Cleared again so the open count starts from zero instead of adding to the executed
        // orders.
        todayOrderItemList.clear();

        for (Order order : app.getOrderList(OrderListType.OPEN)) {
            todayOrderItemList.add(new OrderItem(order));
        }

        if (summaryOpenOrder != null) {
            if (todayOrderItemList.size() == 0) {
                summaryOpenOrder.setText(getString(R.string.summaryMarketOpenOrder, getString(R.string.summaryOpenOrderText_1),getString(R.string.summaryOpenOrderText_4),""));
            } else if (todayOrderItemList.size() == 1) {
                summaryOpenOrder.setText(getString(R.string.summaryMarketOpenOrder,getString(R.string.summaryOpenOrderText_1),df0.format(todayOrderItemList.size()),getString(R.string.summaryOpenOrderText_2)));
            } else {
                summaryOpenOrder.setText(getString(R.string.summaryMarketOpenOrder,getString(R.string.summaryOpenOrderText_1),df0.format(todayOrderItemList.size()),getString(R.string.summaryOpenOrderText_3)));
            }
            summaryOpenOrder.setText(df0.format(todayOrderItemList.size()));
        }
    }

    // Click listener for the order tables: opens the order screen at the given page
    private void setOrderClick(View v, int position) {

        Activity activity = getActivity();
        if (activity == null)
            return;

        OrbisApp app = (OrbisApp) activity.getApplication();
        if (app == null)
            return;

        // Haptic feedback fires only after the activity and app checks pass.
        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

        // Create an order fragment and go there
        Fragment fragment = new MainOrderFragment();

        // If the screen is already on, leave
        summaryContext.getSupportFragmentManager().executePendingTransactions();
        // Pending transactions are applied first so a repeated tap finds the order screen already
        // in place and returns without pushing another copy.
        if (summaryContext.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof MainOrderFragment)
            return;

        // Page of the order screen to show first
        Bundle b = new Bundle();
        // Page index chosen by the caller: 0 for today's orders, 2 for executed and 3 for open.
        b.putInt(BUNDLE_MAIN_ORDER_PAGE_POS, position);
        fragment.setArguments(b);

        // Insert the fragment
        summaryContext
                .getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_content, fragment)
                .addToBackStack(null)
                .commit();

        // Mark that the screen has been changed
        NavigationView navigationView = activity.findViewById(R.id.platform_nav_view);
        // Keeps the drawer selection in step with the order screen now in the content area.
        navigationView.setCheckedItem(R.id.platform_nav_order_tag);
    }

    /**
     * A single receiver handles all four update actions; it exists for the life of the fragment
     * and is attached between onStart and onStop.
     */
    private BroadcastReceiver summaryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Activity activity = getActivity();
            if (intent == null || activity == null)
                return;

            // After logout the user is cleared while an update may still be on its way.
            OrbisApp app = (OrbisApp) activity.getApplication();
            if (app == null || app.getCurrentUser() == null)
                return;

            String action = intent.getAction();
            if (action == null || action.isEmpty())
                return;

            // Each test is separate, so an action that matches none of the four does nothing.
            if (PlatformService.BALANCE_UPDATED.equals(action)) {
                setAccountLayout();
            }

            if(action.equals(QuoteService.QUOTE_UPDATED)){
                setQuoteSource(activity,app);
            }

            if(action.equals(PlatformService.PORTFOLIO_UPDATED)) {
                setPortfolioLayout();
            }

            if (action.equals(PlatformService.ORDERS_UPDATED)) {
                setOrderLayout();
            }

        }
    };

    /**
     * Receiver registration is paired with onStart; it is unregistered before the base class
     * stops.
     */
    @Override
    public void onStop() {

        try {
            Activity activity = getActivity();
            if (activity != null) {
                // One unregister call removes the receiver for all four filters registered in
                // onStart. It throws if the receiver is not registered, for example when onStart
                // never ran, so the call sits inside the catch.
                activity.unregisterReceiver(summaryReceiver);
            }
        } catch (Throwable t) {
            // Every Throwable is logged and swallowed so onStop always reaches super.onStop, which
            // the framework requires.
            Log.e(getClass().getSimpleName(), "summary Receiver not register", t);
        }

        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException if the host is not a FragmentActivity.
        summaryContext = (FragmentActivity) context;
    }

    /**
     * Supplies the three index pages; FragmentPagerAdapter keeps created pages in the child
     * manager passed in, so getItem runs only the first time a position is needed.
     */
    private class SummaryPageAdapter extends FragmentPagerAdapter {

        SummaryPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {

            switch (pos) {
                case 0:
                    return new MarketInformationDowJonesFragment();
                case 1:
                    return new MarketInformationSPFragment();
                case 2:
                    return new MarketInformationNasdaqFragment();
            }

            // getCount keeps positions between 0 and 2, so the pager never reaches this null.
            return null;
        }

        @Override
        public int getItemPosition(Object arg0) {
            // -2 is PagerAdapter.POSITION_NONE, which on notifyDataSetChanged makes the pager drop
            // and re-instantiate every page; FragmentPagerAdapter then reattaches existing
            // fragments found by tag instead of creating new ones.
            return -2;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            // Titles feed the sliding tab strip; positions outside 0 to 2 get an empty title.
            switch (pos) {
                case 0:
                    return getString(R.string.DowJones);

                case 1:
                    return getString(R.string.SP500);

                case 2:
                    return getString(R.string.Nasdaq);
            }

            return "";
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Restores the news list state saved below. It requires onCreateView to have set
        // marketNewsHeadLineRecycleView, and getParcelable returns null when nothing was stored
        // under the key.
        if(savedInstanceState != null){
            Parcelable position = savedInstanceState.getParcelable(marketNewsClickPositionTag);

            // requireNonNull throws if the recycler has no layout manager; onCreateView sets one
            // before this runs.
            Objects.requireNonNull(marketNewsHeadLineRecycleView.getLayoutManager()).onRestoreInstanceState(position);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The layout manager's saved state includes the scroll position. Like the restore, this
        // requires the recycler view to exist.
        outState.putParcelable(marketNewsClickPositionTag, Objects.requireNonNull(marketNewsHeadLineRecycleView.getLayoutManager()).onSaveInstanceState());
    }
}
