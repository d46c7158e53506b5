/*
 * Shows a research page for one stock symbol: a header of price fields, six chart periods in a
 * tabbed pager, news headlines, shortability text, and watchlist, portfolio and open-order
 * markers, plus a floating toolbar that leads to trading and the option chain. The symbol is
 * chosen once in onActivityCreated and registered as a watch with the application. Quote and news
 * changes then arrive as broadcasts, which the receiver turns into calls to updateUI, updateNews
 * and setIcon. Those methods share state through the application object, through fields such as
 * curQuote and preQuote, and through the views stored in onCreateView. The receiver is registered
 * in onResume and unregistered in onPause, and onDestroy repeats the unregister.
 */
package com.briretix.mobile.quote;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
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
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.example.android.common.view.SlidingTabLayout;
import com.github.fafaldo.fabtoolbar.widget.FABToolbarLayout;
import com.briretix.api.AccountWatchlist;
import com.briretix.api.NewsHeadLine;
import com.briretix.api.Order;
import com.briretix.api.Portfolio;
import com.briretix.api.PortfolioEntry;
import com.briretix.api.Quote;
import com.briretix.api.QuoteShortabilityInfo;
import com.briretix.api.QuoteType;
import com.briretix.api.User;
import com.briretix.api.UserAccount;
import com.briretix.message.QuoteInfoMessage;
import com.briretix.mobile.FragmentType;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.customized.boardcast.reveiver.AppBroadcastReceiver;
import com.briretix.mobile.option.OptionChainFragment;
import com.briretix.mobile.order.OrderItem;
import com.briretix.mobile.order.OrderListType;
import com.briretix.mobile.platform.ActivityMainPlatform;
import com.briretix.mobile.portfolio.PortfolioOrderDialogFragment;
import com.briretix.mobile.portfolio.PortfolioOrderTransactionItem;
import com.briretix.mobile.service.QuoteService;
import com.briretix.mobile.tasks.GetOptionChainDate;
import com.briretix.mobile.tasks.GetQuoteNews;
import com.briretix.mobile.tasks.GetQuoteShortability;
import com.briretix.mobile.tasks.WatchlistAddEntry;
import com.briretix.mobile.tasks.WatchlistRemoveEntry;
import com.briretix.mobile.trade.MainTradeFragment;
import com.briretix.mobile.watchlist.RecyclerItemClickListener;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Expects to be attached to a FragmentActivity whose application is OrbisApp; onAttach and every
 * lookup of the application cast without checking.
 */
public class QuoteFragment extends Fragment {

	// Format
	private final NumberFormat df0 = DecimalFormat.getInstance();
	/**
	 * df0 prints whole numbers (volumes, short rate) and df2 prints exactly two decimals (prices,
	 * percentages). Both use the default locale, and their digit limits are set in onCreateView
	 * and again in onActivityCreated.
	 */
	private final NumberFormat df2 = DecimalFormat.getInstance();

	/**
	 * Fallback symbol used when no saved state, argument, research symbol or portfolio entry
	 * supplies one, and when the chosen symbol is blank after trimming.
	 */
	private static final String DEFAULT_SYMBOL = "GOOG";

	// Context
	private FragmentActivity quoteContext;

	// Symbol
	private String symbol;

	// News Headline
	private List<NewsHeadLine> newsHeadLineList = new ArrayList<>();
	/**
	 * These news fields are only filled in portrait; in landscape they stay null, and updateNews
	 * returns before touching them.
	 */
	private LinearLayout quoteNewsBoxLinearLayout;
	private RecyclerView quoteNewsHeadLineRecycleView;
	private RecyclerView.LayoutManager quoteNewsHeadLineLayoutManager;
	private QuoteNewsAdapter quoteNewsAdapter;
	/**
	 * Lets the delayed scroll-restore runnable in onCreateView act at most once per fragment
	 * instance.
	 */
	private boolean quoteNewsUpdatePositionFlag = true;
	/**
	 * Argument keys for the QuoteNewsFragment opened from a headline. String.valueOf on a class
	 * gives "class " plus its full name, so these keys are prefixed with that fragment's class
	 * rather than this one.
	 */
	private static final String newsHeadlineId = String.valueOf(QuoteNewsFragment.class) + "_quoteNewsHeadlineId";
	private static final String newsHeadLineCreateOn = String.valueOf(QuoteNewsFragment.class) + " quoteNewsHeadLineCreateOn";

	// Add To Watchlist
	private static final String quoteAddWatchlistSymbol = String.valueOf(QuoteFragment.class) + "_symbol";

	/**
	 * Keys written in onSaveInstanceState and read back by the saved-state branch of
	 * onActivityCreated.
	 */
	private static final String bundleSymbol = String.valueOf(QuoteFragment.class) + "bundle_symbol";
	private static final String bundleQuote = String.valueOf(QuoteFragment.class) + "bundle_quote";

	// Intent
	public static final String CURRENT_QUOTE = String.valueOf(QuoteFragment.class) + ".CURRENT_QUOTE";
	/**
	 * CURRENT_QUOTE carries the current Serializable quote to OptionChainFragment, and
	 * QUOTE_SYMBOL carries the symbol to MainTradeFragment.
	 */
	public static final String QUOTE_SYMBOL = String.valueOf(QuoteFragment.class) + ".QUOTE_SYMBOL";

	// Broadcast Receiver
	public static final String QUOTE_NEWS_UPDATE = String.valueOf(QuoteFragment.class) + ".QUOTE_NEWS_UPDATE";
	/**
	 * Created in onActivityCreated and registered in onResume for both QUOTE_UPDATED and
	 * QUOTE_NEWS_UPDATE.
	 */
	private BroadcastReceiver appBroadcastReceiver;

	// Quote Period
	private TextView quoteDay, quoteMonth, quoteSixMonth, quoteOneYear, quoteThreeYear, quoteMax;
	/**
	 * Shows the shortable text; its click listener toggles between that text and the short rate.
	 */
	private TextSwitcher quoteTextSwitcher;

	// Fab Tool Bar
    private FABToolbarLayout fabToolbarLayout;
	/**
	 * True while the floating toolbar is expanded. The key listener set in onResume reads it to
	 * decide whether Back closes the toolbar or leaves the page.
	 */
	private boolean fabToolbarOpenStatus;

	// Quote shortability
	private boolean shortableFlag = true;

	// Shortability is requested only on the first quote update
	private boolean firstTimeLoadQuote = true;

	// Previous Quote
	private Quote preQuote;

	// Current Quote
	private Quote curQuote;

	// WatchlistCount
	public static final String WatchlistCount = String.valueOf(QuoteFragment.class) + "watchlist_count";

	/**
	 * Runs after onCreateView, so the views and the fab toolbar already exist. Here the receiver
	 * is built, and the symbol is resolved, normalized and registered.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Both the minimum and the maximum are set, so, for example, 3 formats as "3.00" under df2
		// and 3.7 as "4" under df0.
		df0.setMaximumFractionDigits(0);
		df0.setMinimumFractionDigits(0);
		df2.setMaximumFractionDigits(2);
		df2.setMinimumFractionDigits(2);

		// Get Fragment Arguments
		final Bundle args = this.getArguments();

		// Find Activity
		final Activity activity = getActivity();
		if (activity == null) return;

		// Find Application
		final OrbisApp application = (OrbisApp)activity.getApplication();
		if (application == null) return;

		// Broadcast Receiver
		appBroadcastReceiver = new AppBroadcastReceiver(this) {
			// A news action only refreshes the headline list. A quote action refreshes the header,
			// re-requests option chain dates and news, and recomputes the markers.
			@Override
			protected void onReceived(Fragment fragment, Context c, Intent intent) {
				final Activity activity = getActivity();
				if (intent == null || activity == null) return;

				// After logout the user is cleared while an update may still be on its way.
				final OrbisApp application = (OrbisApp) activity.getApplication();
				if (application == null || application.getCurrentUser() == null) return;

				// Headlines are taken from the application's current research news; the intent's
				// extras are not read.
				if (QUOTE_NEWS_UPDATE.equals(intent.getAction())) {
					updateNews(application.getCurrentResearchQuoteNews());
				}

				// Any other action, including the news action already handled, stops here.
				if (!QuoteService.QUOTE_UPDATED.equals(intent.getAction())) return;

				// symbol is read when the broadcast arrives, so the receiver follows the field,
				// not the value it had at creation. A missing watched quote skips the header
				// update but still refreshes the markers below.
				Quote quote = application.getWatchedQuote(symbol);
				// Every quote update starts new option-chain-date and news requests before the
				// header is redrawn.
				if (quote != null) {
					// Option Chain Dates
					new GetOptionChainDate(fragment).execute(symbol);

					// Get Quote News
					new GetQuoteNews(fragment).execute(symbol);

					// Update User Interface
					updateUI(quote);
				}

				// Reset WatchlistCount, then update watchlist, portfolio and order check boxes
				User user = application.getCurrentUser();
				if (user != null) {
					// The count is zeroed before setIcon, so afterwards it equals the number of
					// watchlist entries that match the current quote rather than a total across
					// updates. quoteFavoriteCheckBoxOnClick reads it to choose between direct
					// removal and the dialog. The same string serves as the preferences file name
					// and the key.
					SharedPreferences WatchlistCountSharedPreference = activity.getSharedPreferences(WatchlistCount, 0);
					SharedPreferences.Editor editor = WatchlistCountSharedPreference.edit();
					editor.putInt(WatchlistCount, 0);
					editor.apply();
					// Open orders are wrapped in OrderItem because setIcon takes that type.
					List<OrderItem> openOrders = new ArrayList<>();
					for (Order order : application.getOrderList(OrderListType.OPEN)) {
						openOrders.add(new OrderItem(order));
					}
					// curQuote is passed, not the local quote: it is the quote updateUI last
					// stored, or null before the first one, in which case setIcon does nothing.
					setIcon(curQuote, application.getAccountWatchlist(), application.getPortfolio(), openOrders);
				}
			}
		};

		// Find Input Symbol
		final TextView input = (TextView) activity.findViewById(R.id.input_quote_symbol);

		// Symbol resolution order is saved state, then a search-symbol or portfolio-redirect
		// argument, then the application's current research symbol, then the first portfolio
		// holding, then DEFAULT_SYMBOL.
		if(savedInstanceState != null && savedInstanceState.containsKey(bundleSymbol)){
			symbol = savedInstanceState.getString(bundleSymbol);
			preQuote = (Quote) savedInstanceState.getSerializable(bundleQuote);
			// The restored quote is passed to application.updateWatched. Keeping it as preQuote
			// also lets the first update after a rotation compare prices and animate.
			if(preQuote != null){
				application.updateWatched(preQuote);
			}
		} else if (args != null){
			// When args holds neither key, symbol stays null, and the check further down
			// substitutes DEFAULT_SYMBOL.
			if (args.getString(ActivityMainPlatform.SEARCH_SYMBOL) != null) {
				symbol = args.getString(ActivityMainPlatform.SEARCH_SYMBOL);
				input.setText(symbol);
			} else if (args.getSerializable(PortfolioOrderDialogFragment.Portfolio_Order_Redirect_Item) != null) {
				PortfolioOrderTransactionItem portfolioOrderTransactionItem = (PortfolioOrderTransactionItem) args.getSerializable(PortfolioOrderDialogFragment.Portfolio_Order_Redirect_Item);

				if (portfolioOrderTransactionItem != null) {
					Quote quote = portfolioOrderTransactionItem.getQuote();

					// Without a quote the method returns here, before the symbol check and the
					// watch registration below.
					if (quote == null) return;

					// An option position opens the page for its underlying symbol rather than the
					// option's own symbol.
					symbol = quote.isOption() ? quote.getUnderlyingSymbol() : quote.getSymbol();
				}

				input.setText(symbol);
			}
		} else if (application.getCurrentResearchQuoteSymbol() != null) {
			symbol  =  application.getCurrentResearchQuoteSymbol();
			input.setText(symbol);
		} else {
			// Falls back to the first portfolio entry. An empty portfolio gives DEFAULT_SYMBOL,
			// and a null portfolio leaves symbol null until the check below.
			final Portfolio portfolio = application.getPortfolio();
			if (portfolio != null) {
				if (portfolio.size() > 0) {
					PortfolioEntry portfolioEntry = portfolio.get(0);

					// A null entry or a null quote returns here, likewise skipping the watch
					// registration.
					if (portfolioEntry == null) return;

					Quote quote = portfolioEntry.getQuote();

					if (quote == null) return;

					symbol = quote.isOption() ? quote.getUnderlyingSymbol() : quote.getSymbol();
					input.setText(symbol);
				} else {
					symbol = DEFAULT_SYMBOL;
					input.setText(symbol);
				}
			}
		}

		// Symbol Check
		if (symbol == null || (symbol = symbol.trim().toUpperCase()).length() == 0) {
			// The condition also stores the trimmed, upper-cased form, so " goog " becomes "GOOG".
			// Null or whitespace-only input becomes DEFAULT_SYMBOL.
			symbol = DEFAULT_SYMBOL;
		}
		// Written again so the input box shows the normalized form, including on the saved-state
		// path, which does not set it above.
		input.setText(symbol);

		// Option Chain Dates
		new GetOptionChainDate(this).execute(symbol);

		// Set Up Current Quote Symbol
		application.setCurrentResearchQuoteSymbol(symbol);
		// Registers the symbol with the application's quote watch. onResume repeats this each time
		// the page returns, and updateUI removes it for a not-found quote.
		application.addQuoteWatch(symbol);
	}

	/**
	 * Sets the requested orientation to unspecified so this page can rotate; requireNonNull throws
	 * if the fragment has no activity at this point.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Screen rotation
		Objects.requireNonNull(getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Find Activity
		final Activity activity = getActivity();
		if (activity == null) return;

		// Find Application
		final OrbisApp application = (OrbisApp)activity.getApplication();
		if (application == null) return;

		// Both filters are registered on the same receiver, so it gets QUOTE_UPDATED and
		// QUOTE_NEWS_UPDATE; onPause undoes the registration.
		activity.registerReceiver(appBroadcastReceiver, new IntentFilter(QuoteService.QUOTE_UPDATED));
		activity.registerReceiver(appBroadcastReceiver, new IntentFilter(QUOTE_NEWS_UPDATE));

		// Adds the watch again, which updateUI may have removed for a not-found symbol.
		application.addQuoteWatch(symbol);

		View rootView = getView();

		// The root view takes focus so that its key listener receives Back presses.
		if (rootView != null) {
			rootView.setFocusableInTouchMode(true);
			rootView.requestFocus();
			rootView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Back with the toolbar closed is left to the activity, so the page is left as
					// usual. Every other case, including other keys, hides the toolbar and
					// consumes the event.
					if(keyCode == KeyEvent.KEYCODE_BACK && !fabToolbarOpenStatus){
						return false;
					}
					fabToolbarLayout.hide();
					fabToolbarOpenStatus = false;
					return true;
				}
			});
		}
	}

	/**
	 * Inflates the layout and wires every listener. The portrait-only parts (collapsing header,
	 * news list, favorite row) are neither looked up nor wired in landscape.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate Layout
		View rootView = inflater.inflate(R.layout.quote_page, container, false);

		// Find Activity
		final Activity activity = getActivity();
		// Without an activity, the plain inflated layout is returned with no listeners attached.
		if (activity == null) return rootView;

		// Find Application
		final OrbisApp application = (OrbisApp)activity.getApplication();
		if (application == null) return rootView;

		// Format
		df0.setMaximumFractionDigits(0);
		df0.setMinimumFractionDigits(0);
		df2.setMaximumFractionDigits(2);
		df2.setMinimumFractionDigits(2);

		// Resources
		final Resources resources = getResources();

		// Set Up Title
		activity.setTitle(R.string.drawerResearch);

		// Quote Period (Day, Month, Six Month, One Year, Three Year, Max)
		quoteDay = (TextView) rootView.findViewById(R.id.quote_one_day);
		quoteMonth = (TextView) rootView.findViewById(R.id.quote_one_month);
		quoteSixMonth = (TextView) rootView.findViewById(R.id.quote_six_month);
		quoteOneYear = (TextView) rootView.findViewById(R.id.quote_one_year);
		quoteThreeYear = (TextView) rootView.findViewById(R.id.quote_three_year);
		quoteMax = (TextView) rootView.findViewById(R.id.quote_max);
		// Day is highlighted first to match the pager's starting page, 0.
		setDateSelect(quoteDay);
		setDateUnselect(quoteMonth, quoteSixMonth, quoteOneYear, quoteThreeYear, quoteMax);
		// The child fragment manager ties the chart pages to this fragment rather than to the
		// activity.
		final QuotePageAdapter adapter = new QuotePageAdapter(getChildFragmentManager());
		final SlidingTabLayout tabs = (SlidingTabLayout) rootView.findViewById(R.id.quote_tab_strip);

		final ViewPager mViewPager = (ViewPager) rootView.findViewById(R.id.quote_view_page);
		if (mViewPager != null) {
			mViewPager.setAdapter(adapter);
			mViewPager.setOffscreenPageLimit(0);
			if (tabs != null) {
				tabs.setDistributeEvenly(true);
				tabs.setViewPager(mViewPager);
			}
			// Each period label selects the page with the same index used by
			// QuotePageAdapter.getItem and setDate: 0 day, 1 month, 2 six months, 3 one year, 4
			// three years, 5 max.
			if (quoteDay != null) {
				quoteDay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setDate(0);
						mViewPager.setCurrentItem(0);
					}
				});
			}
			if (quoteMonth != null) {
				quoteMonth.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setDate(1);
						mViewPager.setCurrentItem(1);
					}
				});
			}
			if (quoteSixMonth != null) {
				quoteSixMonth.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setDate(2);
						mViewPager.setCurrentItem(2);
					}
				});
			}

			if (quoteOneYear != null) {
				quoteOneYear.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setDate(3);
						mViewPager.setCurrentItem(3);
					}
				});
			}

			if (quoteThreeYear != null) {
				quoteThreeYear.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setDate(4);
						mViewPager.setCurrentItem(4);
					}
				});
			}

			if (quoteMax != null) {
				quoteMax.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setDate(5);
						mViewPager.setCurrentItem(5);
					}
				});
			}
		}

		if (tabs != null) {
			// Page changes reported through the tab strip, such as swipes, also move the
			// highlight, so the labels stay in step with the pager without a label click.
			tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				public void onPageScrollStateChanged(int state) {

				}

				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				}

				public void onPageSelected(int position) {
					setDate(position);
				}
			});
		}

		// Quote trade button fab toolbar
		fabToolbarLayout = (FABToolbarLayout) rootView.findViewById(R.id.fabToolbar);
		View fabToolbarMainButton = rootView.findViewById(R.id.quote_trade_fab_button);
		View fabToolbarTradeButton = rootView.findViewById(R.id.trade_fabToolbar_trade_button);
		View fabToolbarOptionChain = rootView.findViewById(R.id.trade_fabToolbar_option_chain_button);

        // The toolbar starts closed each time the view is created.
        fabToolbarOpenStatus = false;

		if (fabToolbarMainButton != null) {
			fabToolbarMainButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opening the toolbar sets the flag that the Back handling in onResume reads.
					fabToolbarLayout.show();
					fabToolbarOpenStatus = true;
				}
			});
		}

		if (fabToolbarTradeButton != null) {
			fabToolbarTradeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final FragmentActivity activity = getActivity();
					if (activity == null) return;

					final OrbisApp application = (OrbisApp) activity.getApplication();
					if (application == null) return;

					// haptic feedback
					v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

					Fragment fragment = new MainTradeFragment();
					// Runs queued transactions first, so findFragmentById sees what is really in
					// main_content, and a repeated tap does not stack a second trade page.
					activity.getSupportFragmentManager().executePendingTransactions();
					if (activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof MainTradeFragment) return;

					FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
					Bundle bundle = new Bundle();
					// The symbol goes into the arguments under QUOTE_SYMBOL and is also stored as
					// the application's research symbol.
					if (symbol != null) {
						bundle.putString(QUOTE_SYMBOL, symbol);
						application.setCurrentResearchQuoteSymbol(symbol);
					}
					fragment.setArguments(bundle);
					ft.replace(R.id.main_content, fragment).addToBackStack(null).commit();

					// Show select icon
					NavigationView navigationView = (NavigationView) activity.findViewById(R.id.platform_nav_view);
					// Marks the trade entry in the navigation drawer to match the page now shown.
					navigationView.setCheckedItem(R.id.platform_nav_trade_tag);
				}
			});
		}

		if(fabToolbarOptionChain != null){
			fabToolbarOptionChain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final FragmentActivity activity = getActivity();
					if (activity == null) return;

					final OrbisApp application = (OrbisApp) activity.getApplication();
					if (application == null) return;

					// haptic feedback
					v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

					Fragment fragment = new OptionChainFragment();
					activity.getSupportFragmentManager().executePendingTransactions();
					// A tap while the option chain is already shown does nothing.
					if (activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof OptionChainFragment) return;

					FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
					Bundle bundle = new Bundle();
					// Pass Current Quote to option chain page
					if (symbol != null) {
						application.setCurrentResearchQuoteSymbol(symbol);
					}
					// The option chain gets the full current quote under CURRENT_QUOTE once one
					// has arrived; the symbol reaches it only through the application.
					if (curQuote != null) {
						bundle.putSerializable(CURRENT_QUOTE, curQuote);
					}
					fragment.setArguments(bundle);
					ft.replace(R.id.main_content, fragment).addToBackStack(null).commit();
				}
			});
		}

		// Shortable Text animation
		quoteTextSwitcher = (TextSwitcher) rootView.findViewById(R.id.quote_shortability_text_switcher);
		// Old text slides out to the right while the new text slides in from the left.
		Animation quoteTextSwitcherOut = AnimationUtils.loadAnimation(activity, android.R.anim.slide_out_right);
		Animation quoteTextSwitcherIn = AnimationUtils.loadAnimation(activity, android.R.anim.slide_in_left);

		if (quoteTextSwitcher != null) {
			quoteTextSwitcher.setOutAnimation(quoteTextSwitcherOut);
			quoteTextSwitcher.setInAnimation(quoteTextSwitcherIn);
			quoteTextSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
				@Override
				public View makeView() {

					// Find Activity
					final Activity activity = getActivity();
					if (activity == null) return null;

					TextView textView = new TextView(activity);
					textView.setTextSize(20);
					// quoteContext is the activity stored in onAttach.
					textView.setTextColor(ContextCompat.getColor(quoteContext, R.color.quote_shortable_text_color));
					textView.setVisibility(View.GONE);
					textView.setShadowLayer(6, 6, 6, Color.BLACK);
					return textView;
				}
			});
			quoteTextSwitcher.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Each click flips shortableFlag, even when no shortability info has loaded
					// yet. With info loaded, a true flag shows the rate: a rate of 0.0525 becomes
					// 5.25, and df0 prints "5". A false flag shows the plain shortable text.
					QuoteShortabilityInfo quoteShortabilityInfo = null;
					if(curQuote != null){
                        quoteShortabilityInfo = curQuote.getQuoteShortabilityInfo();
					}

					if (quoteShortabilityInfo != null) {
						if (shortableFlag) {
							if (curQuote != null) {
								// Toggle between the shortable text and the short rate
								quoteTextSwitcher.setText(getString(R.string.quote_shortable_rate_text, df0.format(quoteShortabilityInfo.getRate() * 100.0)));
							}
						} else {
							quoteTextSwitcher.setText(getString(R.string.quote_shortable_text));
						}
					}
					shortableFlag = !shortableFlag;
				}
			});
		}

		// Only the portrait layout has the collapsing header and news list, so everything from
		// here to the return is set up only in portrait.
		if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			final CardView cardView = (CardView) rootView.findViewById(R.id.quote_card_view);
			final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.quote_toolbar);
			final CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) rootView.findViewById(R.id.quote_toolbar_layout);

			final AppBarLayout quoteAppBarLayout = (AppBarLayout) rootView.findViewById(R.id.quote_app_bar);
			quoteAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
				// scrollRange is read once, on the first offset change, when the app bar has its
				// laid-out size; isShow records whether the collapsed title is showing.
				int scrollRange = -1;
				boolean isShow = false;

				@Override
				public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
					Activity activity = getActivity();
					if (activity == null) return;

					if (scrollRange == -1) {
						scrollRange = appBarLayout.getTotalScrollRange();
					}
					// verticalOffset is 0 when the bar is fully expanded and minus the scroll
					// range when fully collapsed: a range of 300 and an offset of -300 sum to 0.
					// When collapsed, the price card is hidden and the title shows the symbol,
					// last price and change percent instead.
					if (scrollRange + verticalOffset == 0) {
						cardView.setVisibility(View.INVISIBLE);
						if(curQuote != null) {
							collapsingToolbarLayout.setTitle(getString(R.string.quote_title_quote_information, curQuote.getSymbol(), df2.format(curQuote.getLastPrice()), df2.format(curQuote.getChangePercent())));
						}
						toolbar.setBackgroundColor(ContextCompat.getColor(quoteContext, R.color.card_view_back_ground));
						collapsingToolbarLayout.setCollapsedTitleTextColor(ContextCompat.getColor(activity, android.R.color.primary_text_dark));
						isShow = true;
					} else if (isShow) {
						cardView.setVisibility(View.VISIBLE);
						collapsingToolbarLayout.setTitle(" ");
						toolbar.setBackgroundColor(ContextCompat.getColor(quoteContext, R.color.card_view_back_ground));
						collapsingToolbarLayout.setCollapsedTitleTextColor(ContextCompat.getColor(activity, android.R.color.primary_text_dark));
						isShow = false;
					}
				}
			});

			// News headline
			quoteNewsBoxLinearLayout = (LinearLayout) rootView.findViewById(R.id.quote_news_box);
			this.quoteNewsHeadLineRecycleView = (RecyclerView) rootView.findViewById(R.id.quote_news_headline_recycler_view);
			this.quoteNewsHeadLineLayoutManager = new LinearLayoutManager(activity);
			// The adapter wraps the newsHeadLineList field itself, so updateNews changes that same
			// list in place and then notifies the adapter.
			this.quoteNewsAdapter = new QuoteNewsAdapter(this.newsHeadLineList);
			this.quoteNewsHeadLineRecycleView.setItemAnimator(new DefaultItemAnimator());
			this.quoteNewsHeadLineRecycleView.setLayoutManager(this.quoteNewsHeadLineLayoutManager);
			this.quoteNewsHeadLineRecycleView.setAdapter(this.quoteNewsAdapter);

			this.quoteNewsHeadLineRecycleView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
			this.quoteNewsHeadLineRecycleView.setScrollbarFadingEnabled(false);

			// The handler is created on the main thread, so the runnable runs there 500 ms after
			// the view is built.
			Handler handler = new Handler();
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					final Activity activity = getActivity();
					if (activity == null) return;

					final OrbisApp application = (OrbisApp) activity.getApplication();
					if (application == null) return;

					// Restore the news list position when coming back from the news page
					if (application.getPreviousFragmentType() != null
							&& application.getCurrentNewsSymbol() != null
							&& quoteNewsUpdatePositionFlag
							&& application.getCurrentNewsSymbol().equals(symbol)
							&& application.getPreviousFragmentType().equals(FragmentType.QUOTE_NEWS)) {

						// The position saved by the headline click below is scrolled back into
						// view, and the header is collapsed so the list is visible. Clearing the
						// flag stops any later run.
						int position = application.getMarketNewsListViewPosition();
						if (quoteNewsHeadLineRecycleView != null) {
							quoteNewsHeadLineRecycleView.requestFocus();
							quoteNewsHeadLineRecycleView.smoothScrollToPosition(position);
						}
						quoteAppBarLayout.setExpanded(false);
						quoteNewsUpdatePositionFlag = false;
					}
				}
			};
			handler.postDelayed(runnable, 500);

			if (quoteNewsHeadLineRecycleView != null) {
				quoteNewsHeadLineRecycleView.addOnItemTouchListener(new RecyclerItemClickListener(activity,
						quoteNewsHeadLineRecycleView, new RecyclerItemClickListener.OnItemClickListener() {
					@Override
					public void onItemClick(View view, int position) {
						// Find Activity
						final FragmentActivity activity = getActivity();
						if (activity == null) return;

						// Find Application
						final OrbisApp application = (OrbisApp) activity.getApplication();
						if (application == null) return;

						// Position and symbol are saved in the application before leaving, for the
						// restore runnable to compare when this page is built again.
						application.setMarketNewsListViewPosition(position);
						application.setCurrentNewsSymbol(symbol);

						// haptic feedback
						view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

						// Link-only headlines open their URL through ACTION_VIEW in another app.
						// The rest open QuoteNewsFragment with the headline id and creation time.
						NewsHeadLine newsHeadLine = newsHeadLineList.get(position);

						if(newsHeadLine.isLinkOnly()){
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newsHeadLine.getNewsUrl())));
							return;
						}

						Bundle newsBundle = new Bundle();
						newsBundle.putLong(newsHeadlineId, newsHeadLine.getNewsId());
						newsBundle.putSerializable(newsHeadLineCreateOn, newsHeadLine.getCreatedOn());

						Fragment fragment = new QuoteNewsFragment();
						FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
						fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
						fragment.setArguments(newsBundle);
						fragmentTransaction.replace(R.id.main_content, fragment).addToBackStack(null).commit();
					}

					@Override
					public void onLongItemClick(View childView, int position) {

					}
				}));
			}

			// The whole favorite row is clickable, not just the check box.
			final LinearLayout quoteFavoriteLinearLayout = (LinearLayout) rootView.findViewById(R.id.quote_favorite_check_box_layout);
			if (quoteFavoriteLinearLayout != null) {
				quoteFavoriteLinearLayout.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						quoteFavoriteCheckBoxOnClick();
					}
				});
			}
		}
		return rootView;
	}

	/**
	 * Called by the receiver on each QUOTE_UPDATED with the application's watched quote. It
	 * redraws the header and stores the quote as curQuote for the toolbar, shortability, collapsed
	 * title and marker code.
	 */
	private void updateUI(Quote quote) {

		// Find Activity
		final Activity activity = getActivity();
		if (activity == null) return;

		// Find Application
		final OrbisApp application = (OrbisApp) activity.getApplication();
		if (application == null) return;

		// Shortability is requested once per fragment instance, for the first quote. Later quotes
		// that lack shortability info take it from curQuote, which is why this runs before
		// curQuote is replaced.
		if (firstTimeLoadQuote) {
			firstTimeLoadQuote = false;
			new GetQuoteShortability(this,quote).execute(symbol);
		} else if (curQuote != null && quote.getQuoteShortabilityInfo() == null) {
			quote.setQuoteShortabilityInfo(curQuote.getQuoteShortabilityInfo());
		}

		this.curQuote = quote;

		if (fabToolbarLayout != null) {

			User user = application.getCurrentUser();
			// When the toolbar exists and there is no user, the method stops here and no header
			// field is updated.
			if (user == null) return;

			// Hide Fab Toolbar when symbol market is null and user option trading is disabled
			if (curQuote.getSymbolMarket() == null && !user.isOptionTrading()) {
				fabToolbarLayout.setVisibility(View.GONE);
			} else {
				fabToolbarLayout.setVisibility(View.VISIBLE);
			}
		}

		// The trade button needs a symbol market and the option chain button needs option trading;
		// the toolbar as a whole shows if either is available.
		final View trade = activity.findViewById(R.id.trade_fabToolbar_trade_button);
		if (trade != null) {
			if (curQuote.getSymbolMarket() != null) {
				trade.setVisibility(View.VISIBLE);
			} else {
				trade.setVisibility(View.GONE);
			}
		}

		final View optionChain = activity.findViewById(R.id.trade_fabToolbar_option_chain_button);
		if (optionChain != null) {
			if (application.getCurrentUser().isOptionTrading()) {
				optionChain.setVisibility(View.VISIBLE);
			} else {
				optionChain.setVisibility(View.GONE);
			}
		}

		// Market Mapping
		final Map<String, String> iMicMap = application.getiMic();

		// Views
		final TextView symbolTextView                   = (TextView) activity.findViewById(R.id.quote_symbol);
		final TextView companyNameTextView              = (TextView) activity.findViewById(R.id.quote_company_name);
		final TextView lastPriceTextView                = (TextView) activity.findViewById(R.id.quote_last_price);
		final TextView changeTextView                   = (TextView) activity.findViewById(R.id.quote_change);
		final TextView bidTextView                      = (TextView) activity.findViewById(R.id.quote_bid_price);
		final TextView askTextView                      = (TextView) activity.findViewById(R.id.quote_ask_price);
		final TextView openingTextView                  = (TextView) activity.findViewById(R.id.quote_open_price);
		final TextView yesterdayCloseTextView           = (TextView) activity.findViewById(R.id.quote_close_price);
		final TextView volumeTextView                   = (TextView) activity.findViewById(R.id.quote_volume);
		final TextView averageVolume30TextView          = (TextView) activity.findViewById(R.id.quote_30day_volume);
		final TextView dayHighTextView                  = (TextView) activity.findViewById(R.id.quote_day_high);
		final TextView dayLowTextView                   = (TextView) activity.findViewById(R.id.quote_day_low);
		final TextView high52weekTextView               = (TextView) activity.findViewById(R.id.quote_52_week_high);
		final TextView low52weekTextView                = (TextView) activity.findViewById(R.id.quote_52_week_low);
		final TextView priceToEarningTextView           = (TextView) activity.findViewById(R.id.quote_pe);
		final TextView earningPerShareTextView          = (TextView) activity.findViewById(R.id.quote_eps);
		final TextView quoteProviderMessageTextView     = (TextView) activity.findViewById(R.id.quote_provider_message);
		final TextView quoteSourceMessageTextView       = (TextView) activity.findViewById(R.id.quote_source_message);

		// Collected so a not-found quote can blank every field in one loop; entries may be null.
		TextView [] allTextViews = {
				symbolTextView, companyNameTextView, lastPriceTextView, changeTextView,  bidTextView,        askTextView,
				openingTextView, yesterdayCloseTextView, volumeTextView, averageVolume30TextView,
				dayHighTextView, dayLowTextView, high52weekTextView, low52weekTextView, priceToEarningTextView,
				earningPerShareTextView, quoteProviderMessageTextView, quoteSourceMessageTextView};

		final View quoteTradeButton = activity.findViewById(R.id.quote_trade_fab_button);

		if (quoteTradeButton != null) {
			Resources resources = getResources();

			// The floating trade button shows only in portrait.
			if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				quoteTradeButton.setVisibility(View.VISIBLE);
			}
			if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				quoteTradeButton.setVisibility(View.GONE);
			}
		}

		if (symbolTextView != null) {
			// Checking not yet found equity
			if(quote.isNotFound()){
				for (TextView tv : allTextViews) {
					if(tv != null){
						tv.setText("");
					}
				}

				// Hide Fab button when not valid equity
				if(quoteTradeButton != null){
					quoteTradeButton.setVisibility(View.INVISIBLE);
				}

				symbolTextView.setText(getString(R.string.quoteNoQuoteInformation));
				// Stops watching a not-found symbol. Returning here also skips preQuote, so the
				// next valid quote is compared with the last valid one.
				application.removeQuoteWatch(symbol);
				return;
			}
			// A null mic shows the bare symbol. When the mic map is missing the text is left as
			// it was. A mic found in the map is shown by its mapped name next to the symbol.
			if (quote.getMic() == null) {
				symbolTextView.setText(quote.getSymbol());
			} else {
				if(iMicMap != null) {
					if (!iMicMap.containsKey(quote.getMic())) {
						symbolTextView.setText(quote.getSymbol());
					} else {
						symbolTextView.setText(getString(R.string.quoteSymbolAndMicTextView, iMicMap.get(quote.getMic()), quote.getSymbol()));
					}
				}
			}
		}

		if (companyNameTextView != null) {
			companyNameTextView.setText(quote.getCompanyName());
		}

		if (lastPriceTextView != null) {
			lastPriceTextView.setText(df2.format(quote.getLastPrice()));
		}

		if (changeTextView != null) {
			// A negative change loses its sign and gets the down arrow instead: -1.25 and -0.84
			// format as "-1.25" and "-0.84", and substring(1) leaves "1.25" and "0.84".
			if (quote.getChange() >= 0.0) {
				changeTextView.setText(getString(R.string.quoteChange, df2.format(quote.getChange()),
						df2.format(quote.getChangePercent()), getString(R.string.summaryChangeUpArrow)));

			} else {
				changeTextView.setText(getString(R.string.quoteChange, df2.format(quote.getChange()).substring(1),
						df2.format(quote.getChangePercent()).substring(1), getString(R.string.summaryChangeDownArrow)));
			}
		}

		// A price move on the same symbol flashes the change text, in the rise color when the
		// price went up and the fail color when it went down. A symbol switch or an unchanged
		// price gives no flash.
		if (preQuote != null && preQuote.getSymbol().equals(quote.getSymbol()) && preQuote.getLastPrice() != quote.getLastPrice()) {
			startColorAnimation(changeTextView, ContextCompat.getColor(quoteContext, quote.getLastPrice() > preQuote.getLastPrice() ? R.color.market_text_rise : R.color.market_text_fail));
		}

		// preQuote is replaced on every valid quote, so each update is compared with the one just
		// before it.
		preQuote = quote;

		if (bidTextView != null) {
			bidTextView.setText(df2.format(quote.getBid()));
		}

		if (askTextView != null) {
			askTextView.setText(df2.format(quote.getAsk()));
		}

		// Check Delayed Quote For Bid and Ask Price
		User user = application.getCurrentUser();
		// For delayed quotes, the bid and ask just written are replaced by "---".
		if (user != null && user.getQuoteType() == QuoteType.DELAYED) {
			if (bidTextView != null) {
				bidTextView.setText("---");
			}

			if (askTextView != null) {
				askTextView.setText("---");
			}
		}

		if (openingTextView != null) {
			openingTextView.setText(df2.format(quote.getOpeningPrice()));
		}

		if (yesterdayCloseTextView != null) {
			yesterdayCloseTextView.setText(df2.format(quote.getYesterdayClose()));
		}

		if (volumeTextView != null) {
			// Above 99,999 the volume is shown in millions through quoteVolumeM, so 250,000
			// becomes "0.25". From 1,000 to 99,999 it is shown in thousands through quoteVolumeK,
			// so 5,400 becomes "5.40". Up to 999 it is a whole number.
			if (quote.getVolume() > 99999L) {
				// to millions with two decimal places
				volumeTextView.setText(getString(R.string.quoteVolumeM, df2.format(quote.getVolume() / 1000000.0)));
			} else if (quote.getVolume() > 999L) {
				// to thousands with two decimal places
				volumeTextView.setText(getString(R.string.quoteVolumeK, df2.format(quote.getVolume() / 1000.0)));
			} else {
				volumeTextView.setText(df0.format(quote.getVolume()));
			}
		}

		// Same thresholds and scaling as the volume above.
		if (averageVolume30TextView != null) {
			if (quote.getAverageVolume30() > 99999L) {
				// to millions with two decimal places
				averageVolume30TextView.setText(getString(R.string.quoteVolumeM, df2.format(quote.getAverageVolume30() / 1000000.0)));
			} else if (quote.getAverageVolume30() > 999L) {
				// to thousands with two decimal places
				averageVolume30TextView.setText(getString(R.string.quoteVolumeK, df2.format(quote.getAverageVolume30() / 1000.0)));
			} else {
				averageVolume30TextView.setText(df0.format(quote.getAverageVolume30()));
			}
		}

		if (dayHighTextView != null) {
			dayHighTextView.setText(df2.format(quote.getDayHigh()));
		}

		if (dayLowTextView != null) {
			dayLowTextView.setText(df2.format(quote.getDayLow()));
		}

		if (high52weekTextView != null) {
			high52weekTextView.setText(df2.format(quote.getHigh52week()));
		}

		if (low52weekTextView != null) {
			low52weekTextView.setText(df2.format(quote.getLow52week()));
		}

		if (priceToEarningTextView != null) {
			priceToEarningTextView.setText(df2.format(quote.getPriceEarningRatio()));
		}

		if (earningPerShareTextView != null) {
			earningPerShareTextView.setText(df2.format(quote.getTrailing12MonthsEps()));
		}

		// The provider text and the source label are both built from the quote's source.
		final QuoteInfoMessage quoteInfoMessage = new QuoteInfoMessage(activity, quote.getQuoteSource());
		if (quoteProviderMessageTextView != null) {
			quoteProviderMessageTextView.setText(quoteInfoMessage.displayMessage());
		}
		if (quoteSourceMessageTextView != null) {
			quoteSourceMessageTextView.setText(quoteInfoMessage.displaySource());
			quoteSourceMessageTextView.setBackground(ContextCompat.getDrawable(activity, R.drawable.quote_source_circle));
		}
	}

	// Quote Chart Adapter
	private class QuotePageAdapter extends FragmentPagerAdapter {
		QuotePageAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		/**
		 * Positions 0 to 5 map to the day, one-month, six-month, one-year, three-year and max
		 * charts, matching setDate and the label listeners. Any other position gives null, but
		 * getCount limits the pager to 0 through 5.
		 */
		@Override
		public Fragment getItem(final int i) {
			Fragment fragment = null;

			switch (i){
				case 0:
					fragment = new QuoteDayChartFragment();
					break;
				case 1:
					fragment = new QuoteOneMonthChartFragment();
					break;
				case 2:
					fragment = new QuoteSixMonthChartFragment();
					break;
				case 3:
					fragment = new QuoteOneYearChartFragment();
					break;
				case 4:
					fragment = new QuoteThreeYearChartFragment();
					break;
				case 5:
					fragment = new QuoteMaxChartFragment();
					break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 6;
		}

		/**
		 * POSITION_NONE tells ViewPager that every page may have changed, so notifyDataSetChanged
		 * recreates the pages instead of keeping the old ones.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		/**
		 * Titles shown by the sliding tab strip, in the same order as the pages.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return getString(R.string.quoteDay);
				case 1:
					return getString(R.string.quoteMonth);
				case 2:
					return getString(R.string.quoteSixMonth);
				case 3:
					return getString(R.string.quoteYear);
				case 4:
					return getString(R.string.quoteThreeYear);
				case 5:
					return getString(R.string.quoteMax);
			}
			return "";
		}
	}

	// Quote period set style
	private void setDateSelect(final TextView view){
		// Find Activity
		final Activity activity = getActivity();
		if (activity == null) return;

		// The selected period gets the circle background; setDateUnselect clears it from the
		// others.
		view.setBackground(ContextCompat.getDrawable(activity, R.drawable.quote_text_circle));
	}

	/**
	 * Removes the background from each label passed in.
	 */
	private void setDateUnselect(TextView... views){
		for(TextView view: views){
			view.setBackground(null);
		}
	}

	/**
	 * Highlights exactly one period label for positions 0 to 5; any other position changes
	 * nothing.
	 */
	private void setDate(int position){
		switch (position){
			case 0:
				setDateSelect(quoteDay);
				setDateUnselect(quoteMonth, quoteSixMonth, quoteOneYear, quoteThreeYear, quoteMax);
				break;
			case 1:
				setDateSelect(quoteMonth);
				setDateUnselect(quoteDay, quoteSixMonth, quoteOneYear, quoteThreeYear, quoteMax);
				break;
			case 2:
				setDateSelect(quoteSixMonth);
				setDateUnselect(quoteDay, quoteMonth, quoteOneYear, quoteThreeYear, quoteMax);
				break;
			case 3:
				setDateSelect(quoteOneYear);
				setDateUnselect(quoteDay, quoteMonth, quoteSixMonth, quoteThreeYear, quoteMax);
				break;
			case 4:
				setDateSelect(quoteThreeYear);
				setDateUnselect(quoteDay, quoteMonth, quoteSixMonth, quoteOneYear, quoteMax);
				break;
			case 5:
				setDateSelect(quoteMax);
				setDateUnselect(quoteDay, quoteMonth, quoteSixMonth, quoteOneYear, quoteThreeYear);
				break;
		}
	}

	// Update news headlines
	private void updateNews(List<NewsHeadLine> newsHeadLineList){
		// Find Activity
		final Activity activity = getActivity();
		if (activity == null) return;

		final Resources resources = activity.getResources();
		if (resources == null) return;

		// The held list is cleared before the orientation check, so in landscape it ends up empty.
		this.newsHeadLineList.clear();

		// Landscape has no news views, since onCreateView only finds them in portrait.
		if(resources.getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT){
			return;
		}

		if (this.quoteNewsBoxLinearLayout!= null) {
			// A null or empty list hides the whole news box. Otherwise the new headlines are
			// copied into the field the adapter wraps, and the adapter is told to redraw.
			if (newsHeadLineList == null || newsHeadLineList.size() == 0) {
				this.quoteNewsBoxLinearLayout.setVisibility(View.GONE);
			} else {
				this.quoteNewsBoxLinearLayout.setVisibility(View.VISIBLE);
				if(this.newsHeadLineList != null) {
					this.newsHeadLineList.addAll(newsHeadLineList);
				}
				this.quoteNewsAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Blends the text color to endColor over 700 ms and back over another 700 ms: a repeat count
	 * of 1 with REVERSE plays the animation once forward and once backward. ArgbEvaluator
	 * interpolates each color channel on its own, so the blend passes through in-between colors
	 * rather than arbitrary integers.
	 */
	private void startColorAnimation(final TextView textView, final int endColor) {
		if (textView == null) return;

		final ValueAnimator valueAnimator = ObjectAnimator.ofInt(textView, "textColor", textView.getCurrentTextColor(), endColor);
		valueAnimator.setDuration(700);
		valueAnimator.setEvaluator(new ArgbEvaluator());
		valueAnimator.setRepeatCount(1);
		valueAnimator.setRepeatMode(ValueAnimator.REVERSE);
		valueAnimator.start();
	}

	/**
	 * Handles a tap on the favorite row. An unchecked box means add: with a single watchlist the
	 * entry is added at once, otherwise a dialog lets the user choose. A checked box means remove,
	 * decided by the WatchlistCount kept by the receiver and setIcon.
	 */
	private void quoteFavoriteCheckBoxOnClick() {

		// Find Activity
		final Activity activity = getActivity();
		if (activity == null) return;

		// Find Application
		final OrbisApp application = (OrbisApp) activity.getApplication();
		if (application == null) return;

		if (application.getCurrentUser() == null) return;

		UserAccount currentAccount = application.getCurrentAccount();
		CheckBox quoteFavoriteCheckBox = (CheckBox) activity.findViewById(R.id.quote_favorite_check_box);
		if(!quoteFavoriteCheckBox.isChecked()){
			AccountWatchlist accountWatchlist = application.getAccountWatchlist();
			// A title map of size 1 means only the default watchlist exists, so the add goes there
			// without asking.
			if(accountWatchlist.getTitleMap().size() == 1){
				//Default Watchlist
				new WatchlistAddEntry(this, currentAccount.getAccountId()).execute(symbol);
				// The box is checked right away, without waiting for the add task to finish.
				quoteFavoriteCheckBox.setChecked(true);
			}else{
				Bundle bundle = new Bundle();
				bundle.putString(quoteAddWatchlistSymbol, symbol);
				QuoteAddWatchListDialogFragment fragment = new QuoteAddWatchListDialogFragment();
				fragment.setArguments(bundle);
				fragment.setBaseFragment(this);
				fragment.show(activity.getFragmentManager(), "add watchlist");
			}
		}else {
			AccountWatchlist accountWatchlist = application.getAccountWatchlist();

			// Find in how many watchlists the current quote is listed
            SharedPreferences WatchlistCountSharedPreference = activity.getSharedPreferences(WatchlistCount, 0);
			// The count is the number of watchlist entries that matched the current quote at the
			// last quote update. Exactly 1 means the quote can be removed without asking; a count
			// of 2, for example, opens the removal dialog.
			int sharePreferenceValue = WatchlistCountSharedPreference.getInt(WatchlistCount, 0);

			if(sharePreferenceValue == 1){
				Map<Integer, List<Quote>> quoteMap;

				if (accountWatchlist != null) {
					quoteMap = accountWatchlist.getEntryMap();
					// remove current quote from the watchlist holding it
					for(int accountId: quoteMap.keySet()){
						for(Quote quote: Objects.requireNonNull(quoteMap.get(accountId))){
							if(quote == null || quote.isNotFound()) continue;

							if(curQuote.getSymbol().equals(quote.getSymbol())){
								// The map key, held here in accountId, is passed as the list to
								// remove from, together with the current account id.
								new WatchlistRemoveEntry(this, currentAccount.getAccountId(), accountId).execute(symbol);
								quoteFavoriteCheckBox.setChecked(false);
							}
						}
					}
				}
			} else {
				Bundle bundle = new Bundle();
				bundle.putString(quoteAddWatchlistSymbol, symbol);
				QuoteRemoveWatchlistDialogFragment fragment = new QuoteRemoveWatchlistDialogFragment();
				fragment.setArguments(bundle);
				fragment.setBaseFragment(this);
				// Both dialogs receive the symbol under the same key and are shown with the same
				// tag.
				fragment.show(activity.getFragmentManager(), "add watchlist");
			}
		}
	}

	/**
	 * Marks the watchlist, portfolio and order check boxes for the given quote, matching by
	 * symbol. The order box is cleared first; the others are only ever set to checked here. Each
	 * watchlist entry with a matching symbol also adds one to the stored WatchlistCount. Entries
	 * that are null or not found are skipped.
	 */
	private void setIcon(Quote quote, AccountWatchlist accountWatchlist, Portfolio portfolio, List<OrderItem> openOrders){

		// Find Activity
		final Activity activity = getActivity();
		if (activity == null || quote == null) return;

		if (accountWatchlist != null) {
			for (List<Quote> quoteList : accountWatchlist.getEntryMap().values()) {
				for (Quote q : quoteList) {
					// If quote is not found equity then ignore it
					if(q == null || q.isNotFound()) continue;

					if(quote.getSymbol().equals(q.getSymbol())){
						// Each match adds one through apply(), which updates the in-memory
						// preferences at once, so the next match reads the new value. Two matching
						// entries leave the count at 2 after the receiver's reset to 0.
						SharedPreferences WatchlistCountSharedPreference = activity.getSharedPreferences(WatchlistCount,0);
						SharedPreferences.Editor editor = WatchlistCountSharedPreference.edit();
						int WatchlistCountValue = WatchlistCountSharedPreference.getInt(WatchlistCount, 0);
						editor.putInt(WatchlistCount, WatchlistCountValue + 1);
						editor.apply();

						final CheckBox quoteWatchlistFavoriteCheckBox = (CheckBox) activity.findViewById(R.id.quote_favorite_check_box);
						if (quoteWatchlistFavoriteCheckBox != null) {
							quoteWatchlistFavoriteCheckBox.setChecked(true);
						}
					}
				}
			}
		}

		// The portfolio box is checked when any holding has the quote's symbol.
		if (portfolio != null) {
			for (PortfolioEntry entry : portfolio) {
				if(entry == null) return;
				if (entry.getSymbol().equals(quote.getSymbol())) {
					final CheckBox portfolioCheckBox = (CheckBox) activity.findViewById(R.id.quote_portfolio_check_box);
					if(portfolioCheckBox != null){
						portfolioCheckBox.setChecked(true);
					}
				}
			}
		}

		if (openOrders != null) {
			// The order box is cleared first, so that it follows the open orders as they are
			// cancelled or filled.
			final CheckBox orderBox = (CheckBox) activity.findViewById(R.id.quote_order_check_box);
			if (orderBox != null) {
				orderBox.setChecked(false);
			}
			for (OrderItem item : openOrders) {
				Order order = item.getOrder();
				if (order == null) return;
				// Any open order on the symbol checks the box again after the clear above.
				if (order.getSymbol().equals(quote.getSymbol())) {
					final CheckBox orderCheckBox = (CheckBox) activity.findViewById(R.id.quote_order_check_box);
					if(orderCheckBox != null){
						orderCheckBox.setChecked(true);
					}
				}
			}
		}
	}

	/**
	 * Unregistering here stops updates while the page is not in front; onResume registers again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		try {
			// Find Activity
			final Activity activity = getActivity();
			if (activity == null) return;

			if (appBroadcastReceiver != null) {
				activity.unregisterReceiver(appBroadcastReceiver);
			}
		} catch (IllegalArgumentException e) {
			Log.i(getClass().getSimpleName(), getString(R.string.app_broadcast_receiver_not_register));
		}
	}

	/**
	 * The receiver is normally already unregistered by onPause. unregisterReceiver then throws
	 * IllegalArgumentException, which is caught and logged.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Find Activity
			final Activity activity = getActivity();
			if (activity == null) return;

			if (appBroadcastReceiver != null) {
				activity.unregisterReceiver(appBroadcastReceiver);
			}
		} catch (IllegalArgumentException e) {
			Log.i(getClass().getSimpleName(), getString(R.string.app_broadcast_receiver_not_register));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the symbol and the last shown quote for the saved-state branch of
		// onActivityCreated.
		outState.putString(bundleSymbol, symbol);
		outState.putSerializable(bundleQuote, preQuote);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast assumes the host is a FragmentActivity. quoteContext supplies the colors in
		// makeView, the app bar listener and updateUI.
		this.quoteContext = (FragmentActivity) context;
	}
}
