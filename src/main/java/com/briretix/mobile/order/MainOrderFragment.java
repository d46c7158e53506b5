/*
 * Hosts the orders screen: a swipeable pager of four order-list tabs under a header showing the
 * current account number, buying power and a quote-provider message. It locks the activity to
 * portrait in onCreate. It builds the pager and header in onCreateView, but only once the host
 * activity is attached and its application is an OrbisApp. The selected tab is stored in OrbisApp
 * and restored from there when no arguments give a page. The header is filled once at creation and
 * again whenever PlatformService broadcasts ORDERS_UPDATED, which this fragment listens for
 * between onStart and onStop.
 */
package com.briretix.mobile.order;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briretix.api.AccountBalance;
import com.briretix.api.UserAccount;
import com.briretix.message.MarketInfoMessage;
import com.briretix.message.QuoteProviderMessage;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.service.PlatformService;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Objects;

public class MainOrderFragment extends Fragment {
    /**
     * Bundle key for the pager position. String.valueOf of a Class yields "class " plus the full
     * class name, so the key carries this class's name.
     */
    private static final String
            BUNDLE_MAIN_ORDER_PAGE_POS = String.valueOf(MainOrderFragment.class) + "BUNDLE_MAIN_ORDER_PAGE_POS";

    /**
     * Formats amounts with exactly two decimals in the default locale. In a US-English locale,
     * 1234.5 becomes "1,234.50".
     */
    private final NumberFormat df2 = DecimalFormat.getInstance();
    /**
     * Set in onAttach only when the host is a FragmentActivity. While it is null, onCreateView
     * returns the bare layout without building the pager or header.
     */
    private FragmentActivity mainOrderFragmentContext;

    /**
     * Stays null until onCreateView builds the pager. onSaveInstanceState checks it before reading
     * the current page.
     */
    private ViewPager mViewPager;

    public MainOrderFragment() {
        df2.setMaximumFractionDigits(2);
        df2.setMinimumFractionDigits(2);
    }

    /**
     * refreshes the order header when the orders are updated
     */
    private BroadcastReceiver quoteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {

            Activity activity = getActivity();
            if (activity == null || intent == null) {
                return;
            }

            final String action = intent.getAction();
            if (action == null || action.isEmpty()) {
                return;
            }

            // Only ORDERS_UPDATED refreshes the header. The filter registered in onStart already
            // limits delivery to that action.
            if (!PlatformService.ORDERS_UPDATED.equals(intent.getAction())) {
                return;
            }

            // getView is null once the view is destroyed, so a late broadcast changes nothing.
            final View view = getView();
            if (view == null) {
                return;
            }

            setMainOrderHeader(view);
        }
    };

    /**
     * Supplies a fixed set of four tabs. Positions 0 to 3 must mean the same page in getItem and
     * getPageTitle, and getCount must equal the number of cases.
     */
    private class OrderPageAdapter extends FragmentPagerAdapter {
        OrderPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // FragmentPagerAdapter calls this only when the child fragment manager holds no
            // fragment for the position yet. A new fragment is therefore built once per page
            // rather than on every swipe.
            switch (i) {
                case 0:
                    return new TodayOrderDisplayFragment();
                case 1:
                    return new LatestOrderDisplayFragment();
                case 2:
                    return new ExecutedOrderDisplayFragment();
                case 3:
                    return new OpenOrderDisplayFragment();

                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.orderToday);
                case 1:
                    return getString(R.string.orderLatest);
                case 2:
                    return getString(R.string.orderExecuted);
                case 3:
                    return getString(R.string.orderOpen);
                default:
                    return "";
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the ViewPager that every page has changed. If the adapter is
            // ever notified of a data change, all pages are destroyed and rebuilt through getItem.
            return POSITION_NONE;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity act = getActivity();
        if (act == null) {
            return;
        }
        // Forces portrait for the whole host activity, not just this fragment.
        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onStart() {
        super.onStart();

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Pairs with the unregister in onStop, so the header only reacts to order updates while
        // the fragment is started.
        activity.registerReceiver(quoteReceiver, new IntentFilter(PlatformService.ORDERS_UPDATED));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.main_order_page, container, false);

        Activity activity = getActivity();
        // Without an attached activity, or without the context captured in onAttach, the inflated
        // layout is returned empty. No pager, tabs or header are set up.
        if (activity == null || mainOrderFragmentContext == null) {
            return v;
        }

        // Checked before the cast below, so a host whose application is not an OrbisApp gets the
        // empty layout instead of a ClassCastException.
        if (!(activity.getApplication() instanceof OrbisApp)) {
            return v;
        }
        final OrbisApp application = (OrbisApp) activity.getApplication();

        mViewPager = v.findViewById(R.id.orderViewPager);
        final OrderPageAdapter orderPageAdapter = new OrderPageAdapter(getChildFragmentManager());

        mViewPager.setAdapter(orderPageAdapter);

        // Keep the other three pages loaded.
        mViewPager.setOffscreenPageLimit(3);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int pagePos, float posOffset, int posOffsetPixels) {
            }

            @Override
            public void onPageSelected(int pagePos) {
                Activity act = getActivity();
                if (act == null) {
                    return;
                }
                OrbisApp application = (OrbisApp) act.getApplication();
                if (application == null) {
                    return;
                }
                // Remembers the tab in the application. A later creation without arguments reopens
                // the same tab through getCurrMainOrderPage.
                application.setCurrMainOrderPage(pagePos);
            }

            @Override
            public void onPageScrollStateChanged(int pagePos) {
            }
        });

        // A page passed in the arguments wins over the stored page. getInt returns 0 when the
        // bundle lacks the key, which opens the Today tab.
        Bundle args = getArguments();
        if (args != null) {
            final int pos = args.getInt(BUNDLE_MAIN_ORDER_PAGE_POS);
            mViewPager.setCurrentItem(pos);

        } else {
            mViewPager.setCurrentItem(application.getCurrMainOrderPage());
        }

        final TabLayout tabStrip = v.findViewById(R.id.orderTabStrip);
        if (tabStrip != null) {
            // Builds one tab per adapter page, labelled by getPageTitle.
            tabStrip.setupWithViewPager(mViewPager);
        }
        mainOrderFragmentContext.setTitle(R.string.drawerOrder);
        LinearLayout orderBackground = v.findViewById(R.id.orderHeaderBackground);
        if (orderBackground != null) {
            orderBackground.setBackgroundColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.company_back_ground));
        }
        setMainOrderHeader(v);

        // The quote-provider notice depends on the current user's quote type.
        final QuoteProviderMessage msg = new MarketInfoMessage(activity, application.getCurrentUser().getQuoteType());
        TextView quoteProviderMsg = v.findViewById(R.id.order_quote_provider_message);
        if (quoteProviderMsg != null) {
            quoteProviderMsg.setText(msg.displayMessage());
        }

        return v;
    }

    /**
     * Fills the account number and buying power. It does nothing if there is no activity, no
     * current account, or if either text view is missing from the given view.
     */
    private void setMainOrderHeader(View v) {
        final Activity act = getActivity();
        if (act == null || v == null) {
            return;
        }

        OrbisApp application = (OrbisApp) act.getApplication();
        if (application == null)
            return;

        UserAccount curAcc = application.getCurrentAccount();
        final TextView accNum = v.findViewById(R.id.orderAccount);
        final TextView buyPower = v.findViewById(R.id.orderBuyPower);

        if (curAcc == null || accNum == null || buyPower == null) {
            return;
        }

        accNum.setText(curAcc.getAccountNumber());

        // update cash info
        final AccountBalance balance = curAcc.getBalance();
        // Without a balance, the buying-power view keeps whatever text it already had.
        if (balance != null) {
            buyPower.setText(
                    getString(
                            R.string.orderBuyingPower,
                            df2.format(balance.getAvailableCash())
                    )
            );
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Other context types leave mainOrderFragmentContext null, which disables the setup in
        // onCreateView.
        if (context instanceof FragmentActivity) {
            mainOrderFragmentContext = (FragmentActivity) context;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mViewPager != null) {
            // Saves the visible tab under the same key that onCreateView reads from the arguments.
            outState.putInt(BUNDLE_MAIN_ORDER_PAGE_POS, mViewPager.getCurrentItem());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // unregisterReceiver throws if the receiver is not registered, for example when onStart
        // found no activity. The exception is ignored.
        try {
            activity.unregisterReceiver(quoteReceiver);
        } catch (Throwable t) {
        }
        super.onStop();
    }

}
