/*
 * Runs the signed-in trading screen. It starts the three background services, lets the navigation
 * drawer swap fragments in main_content, and keeps an account switcher under the drawer header. An
 * action-bar SearchView sends each text change to QuoteSearch, fills a MatrixCursor with
 * suggestions and opens QuoteFragment with the picked or typed symbol. An idle CountDownTimer,
 * restarted by onUserInteraction, logs out after an hour; the logout paths stop the services and
 * open LoginActivity in a cleared task. Notification intents switch to the order or portfolio
 * fragment, and the shown fragment is saved in onSaveInstanceState and put back in onCreate.
 */
package com.briretix.mobile.platform;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briretix.api.DataUseType;
import com.briretix.api.Quote;
import com.briretix.api.QuoteType;
import com.briretix.api.User;
import com.briretix.api.UserAccount;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.aggreements.AgreementDialogFragment;
import com.briretix.mobile.contact.ContactUs;
import com.briretix.mobile.contact.ContactUsFragment;
import com.briretix.mobile.contact.ContactUsPreviousStatus;
import com.briretix.mobile.login.LoginActivity;
import com.briretix.mobile.notification.DisplayNotification;
import com.briretix.mobile.notification.NotificationType;
import com.briretix.mobile.order.MainOrderFragment;
import com.briretix.mobile.portfolio.PortfolioFragment;
import com.briretix.mobile.quote.QuoteFragment;
import com.briretix.mobile.service.NotificationFirebaseInstanceIdService;
import com.briretix.mobile.service.PlatformService;
import com.briretix.mobile.service.QuoteChartService;
import com.briretix.mobile.service.QuoteService;
import com.briretix.mobile.setting.SettingsDialogFragment;
import com.briretix.mobile.summary.SummaryFragment;
import com.briretix.mobile.tasks.AsyncTaskResponse;
import com.briretix.mobile.tasks.QuoteSearch;
import com.briretix.mobile.tasks.RegisterFirebaseToken;
import com.briretix.mobile.trade.MainTradeFragment;
import com.briretix.mobile.watchlist.RecyclerItemClickListener;
import com.briretix.mobile.watchlist.WatchListFragment;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

/**
 * Main platform activity. Navigation Drawer is added to this Activity and choosing each option for the Drawer redirect to the destined fragment
 *
 */
public class ActivityMainPlatform extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{
	
	/*--------------------------------------------- Members ---------------------------------------------*/
	
	/**
	 * Argument key used to pass a searched symbol to Quote Fragment.
	 * @see QuoteFragment
	 */
	public static final String SEARCH_SYMBOL = ActivityMainPlatform.class + "_SEARCH_SYMBOL";

	/**
	 * Cursor column names shared by the suggestion adapter's from-columns and the MatrixCursor
	 * rows built in getSuggestionQuotes, so both sides must use the same names.
	 */
	private static final String SYMBOL = "symbol";
	private static final String COMPANY = "company";

	/**
	 * Bundle key under which onSaveInstanceState stores the fragment in main_content and onCreate
	 * reads it back.
	 */
	private static final String CURRENT_FRAGMENT = ActivityMainPlatform.class + "_CURRENT_FRAGMENT";
	/**
	 * Length of the idle timer in milliseconds: 60 * 60 * 1000 = 3,600,000.
	 */
	private static final long logoutTime = 3600000;//one hour
	/**
	 * Used by the suggestion adapter's getView to look up row text colours; it is set before the
	 * adapter is built.
	 */
	private Context applicationContext;
    /**
     * Restarted from onUserInteraction and cancelled in onDestroy; onFinish logs out.
     */
    private CountDownTimer logoutCountDownTime;

	// Variable set from List used view with screen element
	private NavigationView navigationView;
	private Menu navigationMenu;
	private LinearLayout platformNavAccountLayout;
	private ImageView platformMultiAccountIcon;
	/**
	 * True while the drawer menu items are shown and the account list is hidden. A header-icon
	 * click flips it, and changeAccount sets it back to true.
	 */
	private boolean multiAccountVisible = true;
	private TextView platformNavHeadAccount, platformNavHeaderAccountBuyingPower;

	private RecyclerView accountRecycleView;
	private RecyclerView.LayoutManager accountLayoutManager;

	/**
	 * The QuoteSearch most recently started, kept so the next text change can cancel it.
	 */
	private QuoteSearch quoteSearch;

	/**
	 * Suggestion adapter for the SearchView; it starts with a null cursor and gets a new
	 * MatrixCursor after each search.
	 */
	private SimpleCursorAdapter mAdapter;

	/**
	 * onQueryTextChange sets this and lastSearchQuoteTimeStamp to the same time; processFinish
	 * skips filling rows when the two differ.
	 */
	private long quoteSearchTimeStamp;
	private long lastSearchQuoteTimeStamp;

	private MenuItem searchMenuItem;

	/**
	 * Holds the symbols in the same order as the suggestion cursor rows, so a clicked suggestion
	 * position indexes straight into it.
	 */
	private List<String> suggestionSymbols;

	private DrawerLayout drawer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.platform_main);

		// These three services get update actions from changeAccount and are stopped by
		// logoutProcess, the logout menu item and onDestroy.
		startService(new Intent(this, PlatformService.class));
		startService(new Intent(this, QuoteService.class));
		startService(new Intent(this, QuoteChartService.class));

		//Create Toolbar
		Toolbar toolbar = findViewById(R.id.platform_toolbar);
		setSupportActionBar(toolbar);

		// Creating an ActionBarDrawerToggle object and bind Drawer Layout and Toolbar
		drawer = findViewById(R.id.platform_nav_drawer);
		
		// The toggle links the drawer to the toolbar's navigation icon, and syncState makes the
		// icon match the drawer's current open or closed state.
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();
		
		navigationView = findViewById(R.id.platform_nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		
		navigationMenu = navigationView.getMenu();
		
		// Timer to handle auto logout after no user interaction (Set to 1hr (60*60*1000= 3600000ms)
		logoutCountDownTime = new CountDownTimer(logoutTime, 1000) {
			@Override
			public void onTick(long l) {
			}

			@Override
			public void onFinish() {
				logoutProcess();
				Toast.makeText(ActivityMainPlatform.this, getString(R.string.session), Toast.LENGTH_SHORT).show();
			}
		};
		logoutCountDownTime.start();
		
		// Hides keyboard if it is displayed
		Window window = getWindow();
		if(window!= null) {
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		applicationContext = getApplicationContext();

		suggestionSymbols = new Vector<>();
		String[] autoCompleteElement = new String[] {SYMBOL, COMPANY};
		int[] fieldElement = new int[] {android.R.id.text1, android.R.id.text2};
		
		// Binds the SYMBOL column to text1 and COMPANY to text2 of the two-line list item.
		mAdapter = new SimpleCursorAdapter(ActivityMainPlatform.this, android.R.layout.simple_list_item_2, null, autoCompleteElement, fieldElement, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {                    
				// Recolours both lines after the base class binds the row, so symbol and company
				// name show in their own colours.
				View view = super.getView(position, convertView, parent);
				((TextView) view.findViewById(android.R.id.text1)).setTextColor(ContextCompat.getColor(applicationContext, R.color.search_suggestion_symbol_color));
				((TextView) view.findViewById(android.R.id.text2)).setTextColor(ContextCompat.getColor(applicationContext, R.color.search_suggestion_company_name_color));
				return view;
			}
		};

		// Returning here skips all the setup below, including the account header, account list and
		// default fragment.
		OrbisApp application = (OrbisApp) getApplication();
		if(application == null){
			return;
		}
		// The saved streaming-quotes switch gives the data use type that paces QuoteService's polls.
		application.setDataUseType(getSharedPreferences(SettingsDialogFragment.AppSetting, Context.MODE_PRIVATE).getBoolean(SettingsDialogFragment.StreamingQuotes, true) ? DataUseType.FULL_DATA : DataUseType.CONSERVE_DATA);

		// Get Firebase token from SharePreference which is saved when init
		SharedPreferences prefs = getSharedPreferences(NotificationFirebaseInstanceIdService.TOKEN, Context.MODE_PRIVATE);
		// Falls back to an empty string when no token was saved; the value goes to
		// RegisterFirebaseToken unchanged.
		String firebaseTokenFromSharedPreference = prefs.getString(NotificationFirebaseInstanceIdService.TOKEN, "");

		// A weak reference lets the task finish without keeping this activity alive.
		RegisterFirebaseToken registerToken = new RegisterFirebaseToken(new WeakReference<>(this), firebaseTokenFromSharedPreference);
		registerToken.execute();
		User user = application.getCurrentUser();
		// With no current user the method ends here, so the drawer header, account list and
		// restore steps below never run.
		if(user == null){
			return;
		}

		// The agreement dialog opens only when the quote type is not DELAYED and there is at least
		// one agreement.
		if(user.getQuoteType() != QuoteType.DELAYED && user.getAgreements() != null && user.getAgreements().size() > 0){
			showAgreementDialogFragment();
		}

		// Balances show two decimals, e.g. 1234.5 formats as 1,234.50 in an English locale.
		df2.setMaximumFractionDigits(2);
		df2.setMinimumFractionDigits(2);

		platformNavAccountLayout = findViewById(R.id.platform_nav_account_layout);
		
		// The header is index 0 of the NavigationView headers; the account icon and labels are
		// found inside it.
		View headerView = navigationView.getHeaderView(0);
		platformMultiAccountIcon = headerView.findViewById(R.id.platform_multi_account_icon);
		platformNavHeadAccount = headerView.findViewById(R.id.platform_nav_header_account);
		platformNavHeaderAccountBuyingPower = headerView.findViewById(R.id.platform_nav_header_account_buying_power);
		
		// Kept in a field so the account-list click listener below can index it by row position.
		accountList = user.getAccounts();
		// Needs the header views found above and df2 set up first.
		setDefaultAccount();

		// A fresh start shows Summary; on re-creation the saved fragment is put back near the end
		// of this method.
		if (savedInstanceState == null) {
			setDefaultFragment();
		}

		if(platformMultiAccountIcon != null){
			// Each click swaps between the menu and the account list: from true it hides the menu
			// items, shows the account layout, then stores false.
			platformMultiAccountIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					setMenuVisible(!multiAccountVisible);
					platformNavAccountLayout.setVisibility(multiAccountVisible?View.VISIBLE:View.GONE);
					multiAccountVisible = !multiAccountVisible;
				}
			});
		}

		initUserAccountList(accountList);

		if(accountRecycleView != null) {
			// Tapping an account row marks it selected in the adapter and makes that account
			// current.
			accountRecycleView.addOnItemTouchListener(
					new RecyclerItemClickListener(this, accountRecycleView, new RecyclerItemClickListener.OnItemClickListener() {
						@Override
						public void onItemClick(View view, int position) {
							if (position < 0 || position > accountList.size()) {
								return;
							}

							accountAdapter.setSelectedPosition(position);
							accountAdapter.notifyDataSetChanged();

							UserAccount account = accountList.get(position);
							changeAccount(account);
						}

						@Override
						public void onLongItemClick(View view, int position) {
						}
					})
			);
		}

		// An intent that carries extras, such as one from a notification, can open a page at once.
		Intent intent = getIntent();
		if(intent != null && intent.getExtras() != null){
			processIntent(intent);
		}

		// Puts back the fragment saved under CURRENT_FRAGMENT. requireNonNull throws if nothing
		// was stored, which happens when main_content was empty at save time.
		if(savedInstanceState != null){
			FragmentManager fragmentManager = getSupportFragmentManager();
			Fragment currentFragmentState = fragmentManager.getFragment(savedInstanceState, CURRENT_FRAGMENT);

			fragmentManager.beginTransaction().replace(R.id.main_content, Objects.requireNonNull(currentFragmentState)).commit();
		}

		// Runs after layout, because getNotchParams posts its work to the decor view.
		getNotchParams();
	}

	/**
	 * Summary is not added to the back stack, so pressing back from it finds a count of 0 and asks
	 * to log out.
	 */
	private void setDefaultFragment(){
		// Default Fragment is Summary Fragment that is created in onCreate function
		SummaryFragment summaryFragment = new SummaryFragment();

		getSupportFragmentManager().beginTransaction().replace(R.id.main_content, summaryFragment).commit();
		navigationView.setCheckedItem(R.id.platform_nav_summary_tag);
    }
	
	/**
	 * Shows the current account's number and its available cash formatted by df2 in the drawer
	 * header.
	 */
	private void setDefaultAccount(){
		OrbisApp application = (OrbisApp) getApplication();
		if(application == null){
			return;
		}

		platformNavHeadAccount.setText(application.getCurrentAccount().getAccountNumber());
		platformNavHeaderAccountBuyingPower.setText(df2.format(application.getCurrentAccount().getBalance().getAvailableCash()));
	}

	private List<UserAccount> accountList;
	private PlatformAccountAdapter accountAdapter;
	/**
	 * Hides the switch icon when there are 0 or 1 accounts, since there is nothing to switch to.
	 */
	private void initUserAccountList(List<UserAccount> userAccountList){
		platformMultiAccountIcon.setVisibility(userAccountList.size() <= 1?View.GONE:View.VISIBLE);
		accountRecycleView = findViewById(R.id.platform_nav_account_recycler_view);

		accountLayoutManager = new LinearLayoutManager(this);

		accountRecycleView.setItemAnimator(new DefaultItemAnimator());
		
		accountAdapter = new PlatformAccountAdapter(userAccountList);

		accountRecycleView.setLayoutManager(accountLayoutManager);
		accountRecycleView.setAdapter(accountAdapter);

		OrbisApp application = (OrbisApp) getApplication();
		if(application == null){
			return;
		}

		// Selects the row whose account id matches the current account. The loop runs over the
		// whole list, so if ids repeat the last match stays selected.
		for(int i = 0; i < userAccountList.size(); i++){
			if(userAccountList.get(i).getAccountId() != application.getCurrentAccount().getAccountId()){
				continue;
			}
			accountAdapter.setSelectedPosition(i);
			accountAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Hiding all menu items leaves the drawer free for the account list, and showing them restores
	 * it.
	 */
	private void setMenuVisible(boolean visible){
		for(int i = 0; i < navigationMenu.size(); i++){
			navigationMenu.getItem(i).setVisible(visible);
		}
	}

    /**
     * Makes the account current, then sends each service its update action so the data reloads for
     * it. After that it closes the drawer, shows the menu again, hides the account list and
     * refreshes the header.
     */
    public void changeAccount(UserAccount account){
		OrbisApp application = (OrbisApp) getApplication();
		if(application == null){
			return;
		}

		application.setCurrentAccount(account);

		Intent intent = new Intent(this, PlatformService.class);
		intent.setAction(PlatformService.UPDATE_DATA);
		startService(intent);

		Intent intentQuote = new Intent(this, QuoteService.class);
		intentQuote.setAction(QuoteService.UPDATE_QUOTE);
		startService(intentQuote);

		Intent quoteChartIntent = new Intent(this, QuoteChartService.class);
		quoteChartIntent.setAction(QuoteChartService.UPDATE_CHART);
		startService(quoteChartIntent);

        drawer.closeDrawer(Gravity.START);

        // Resets the toggle state so the next header-icon click opens the account list again.
        multiAccountVisible = true;
        setMenuVisible(true);

        platformNavAccountLayout.setVisibility(View.GONE);

        platformNavHeadAccount.setText(account.getAccountNumber());
        platformNavHeaderAccountBuyingPower.setText(df2.format(account.getBalance().getAvailableCash()));
    }
	
	/**
	 * Built with the activity instance; onCreate sets it to exactly two fraction digits before the
	 * first balance is formatted.
	 */
	private final NumberFormat df2 = DecimalFormat.getInstance();
	
	/*--------------------------------------------- Handle Navigation Drawer Item Selected ---------------------------------------------*/

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Stays null for an id with no case here, and then only the drawer closes.
		Fragment fragment = null;

		//Identifying different condition to choose destined fragment

		switch (item.getItemId()) {
			case R.id.platform_nav_summary_tag:
				fragment = new SummaryFragment();
				break;
			case R.id.platform_nav_research_tag:
				fragment = new QuoteFragment();
				break;
			case R.id.platform_nav_trade_tag:
				fragment = new MainTradeFragment();
				break;
			case R.id.platform_nav_portfolio_tag:
				fragment = new PortfolioFragment();
				break;
			case R.id.platform_nav_order_tag:
				fragment = new MainOrderFragment();
				break;
			case R.id.platform_nav_watchlist_tag:
				fragment = new WatchListFragment();
				break;
			case R.id.platform_nav_contact_us_tag:
				fragment = new ContactUsFragment();
				break;
			// The privacy policy opens in an external viewer. Returning false keeps the item from
			// being marked as checked.
			case R.id.platform_nav_privacy_policy_tag:
				Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy)));
				startActivity(urlIntent);
				drawer.closeDrawer(Gravity.START);
				return false;
			// Only shows the confirm dialog; logging out happens on Yes.
			case R.id.platform_nav_logout_tag:
				logout();
				return true;
		}
		
		// Delay the fragment change until the navigation Drawer has closed
		final Fragment finalFragment = fragment;
		// The new fragment goes on the back stack, so back returns to the previous page.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (finalFragment != null) {
					getSupportFragmentManager().beginTransaction().replace(R.id.main_content, finalFragment).addToBackStack(null).commit();
				}
			}
		}, 350);
		
		drawer.closeDrawer(Gravity.START);
		return true;
	}
	
	@Override
	public void onBackPressed(){
		// While the drawer is open, back only closes it.
		if(drawer.isDrawerOpen(Gravity.START)){
			drawer.closeDrawer(Gravity.START);
			return;
		}
		FragmentManager fragmentManager = getSupportFragmentManager();  // provide compatibility to all the versions

		// A count of 0 means the root fragment is showing, so back asks to log out instead of
		// closing the activity.
		int count = fragmentManager.getBackStackEntryCount();

		if(count == 0){
			logout();
			return;
		}
		
		// The base call pops the back stack; the checks below then read the fragment now in
		// main_content.
		super.onBackPressed();
		
		// Checks the drawer item for the fragment now showing. ContactUsFragment has no branch, so
		// the checked item stays as it was for it.
		if(count > 0){
			Fragment backStateFragment = fragmentManager.findFragmentById(R.id.main_content);
			
			if(backStateFragment instanceof SummaryFragment){
				navigationView.setCheckedItem(R.id.platform_nav_summary_tag);
			}else if(backStateFragment instanceof QuoteFragment){
				navigationView.setCheckedItem(R.id.platform_nav_research_tag);
			}else if(backStateFragment instanceof MainTradeFragment){
				navigationView.setCheckedItem(R.id.platform_nav_trade_tag);
			}else if(backStateFragment instanceof PortfolioFragment){
				navigationView.setCheckedItem(R.id.platform_nav_portfolio_tag);
			}else if(backStateFragment instanceof MainOrderFragment){
				navigationView.setCheckedItem(R.id.platform_nav_order_tag);
			}else if(backStateFragment instanceof WatchListFragment){
				navigationView.setCheckedItem(R.id.platform_nav_watchlist_tag);
			}
		}
	}
	
	/**
	 * Confirmation dialog: Yes runs logoutProcess, and No only closes the dialog.
	 */
	private void logout(){
		new AlertDialog.Builder(this)
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setTitle(getString(R.string.exitAppTitle))
		        .setMessage(getString(R.string.exitAppMessage))
		        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) { 
		               logoutProcess();
		            }
		        })
	        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).create().show();
	}
	
    @Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The menu is inflated only for a user with a quote type set; otherwise it stays empty and
		// the size check below returns early.
		OrbisApp application = (OrbisApp) getApplication();
		if(application == null){
			return true;
		}

		MenuInflater menuInflater = getMenuInflater();

		User user = application.getCurrentUser();

		if(user != null && user.getQuoteType() != null) {
			menuInflater.inflate(R.menu.menu, menu);
		}
		if(menu.size() < 2){
			return true;
		}

		// The item at index 2 of the inflated menu is collapsed after each redirect to a quote
		// page.
		final MenuItem myActionMenuItem = menu.getItem(2);

		// Start search view configuration with custom action
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();

		if(searchView != null) {
			// Capital-letter input so typed symbols come out in upper case.
			searchView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			if (searchManager != null) {
				searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			}
			// Removes the default width limit so the expanded search field can fill the toolbar.
			searchView.setMaxWidth(Integer.MAX_VALUE);
			searchView.setQueryHint(null);

			// Clear the query when the search view loses focus
			searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean gainFocus) {
					if (!gainFocus) {
						searchView.setQuery("", true);
					}
                }
			});
		}

		if (searchView != null) {
            searchView.setSuggestionsAdapter(mAdapter);

			// Use an event listener to capture when a suggestion has been clicked
			searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
			    @Override
			    public boolean onSuggestionSelect(int position) {
			        return true;
			    }
			    
			    @Override
			    public boolean onSuggestionClick(int position) {
			        searchMenuItem = menu.findItem(R.id.search);
					if (searchMenuItem != null) {
						searchMenuItem.collapseActionView();
					}

			        redirectQuotePage(position, searchView, myActionMenuItem);
					return true;
			    }
			});
			// Use an TextChangeListener to capture when search view has been changed
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					searchMenuItem = menu.findItem(R.id.search);
					if (searchMenuItem != null) {
						searchMenuItem.collapseActionView();
					}

					redirectQuotePage(query, searchView, myActionMenuItem);
					return true;
				}

				@Override
				public boolean onQueryTextChange(String query) {
					long timeStamp = Calendar.getInstance().getTimeInMillis();
					lastSearchQuoteTimeStamp = timeStamp;

					if (quoteSearch != null) {
						quoteSearch.cancel();
					}

					quoteSearchTimeStamp = timeStamp;
					getSuggestionQuotes(query);
					return false;
				}
			});
        }
		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The position indexes suggestionSymbols, which is filled in cursor row order; e.g. tapping
	 * the second row gives position 1 and suggestionSymbols.get(1). The quote page goes on the
	 * back stack, the keyboard is hidden, the search closes and Research is checked in the drawer.
	 */
	private void redirectQuotePage(int position, SearchView searchView, MenuItem myActionMenuItem) {
		OrbisApp application = (OrbisApp) getApplication();
		if(application == null){
			return;
		}
		Fragment fragment = new QuoteFragment();

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		Bundle args = new Bundle();
		// Pass Symbol as argument to QuoteFragment
		args.putString(SEARCH_SYMBOL, suggestionSymbols.get(position));
		fragment.setArguments(args);

		fragmentTransaction.replace(R.id.main_content, fragment).addToBackStack(null).commit();

		InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if(getCurrentFocus() != null && input != null) {
			input.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

		// Close search after select a recommend symbol from Dropdown List
		searchView.onActionViewCollapsed();
		searchView.clearFocus();
		myActionMenuItem.collapseActionView();

		navigationView.setCheckedItem(R.id.platform_nav_research_tag);
	}

	/**
	 * Same steps as the position variant, but the query string itself becomes the SEARCH_SYMBOL
	 * argument.
	 */
	private void redirectQuotePage(String query, SearchView searchView, MenuItem myActionMenuItem) {
		OrbisApp application = (OrbisApp) getApplication();
		if(application == null){
			return;
		}
		Fragment fragment = new QuoteFragment();

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		Bundle args = new Bundle();
		// Pass Symbol as argument to QuoteFragment
		args.putString(SEARCH_SYMBOL, query);
		fragment.setArguments(args);

		fragmentTransaction.replace(R.id.main_content, fragment).addToBackStack(null).commit();

		InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if(getCurrentFocus() != null && input != null) {
			input.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

		// Close search after submitting a query
		searchView.onActionViewCollapsed();
		searchView.clearFocus();
		myActionMenuItem.collapseActionView();

		navigationView.setCheckedItem(R.id.platform_nav_research_tag);
	}
	
	private void getSuggestionQuotes(String query){
		// Weak reference so the running search does not keep the activity alive.
		WeakReference<android.app.Activity> wrContext = new WeakReference<>(this);
		
		quoteSearch = new QuoteSearch(wrContext, query, new AsyncTaskResponse<List<Quote>>() {
			@Override
			public void processFinish(List<Quote> result) {
				// CursorAdapter needs an "_id" column; each row's row index is used as its id.
				String[] columns = new String[] { "_id", SYMBOL, COMPANY };

				MatrixCursor matrixCursor = new MatrixCursor(columns);

				// Clearing before the empty check means an empty result leaves both the symbol
				// list and the shown cursor empty.
				suggestionSymbols.clear();

                if(result== null || result.size() ==0){
                    mAdapter.changeCursor(matrixCursor);
                    return;
                }
				// Ignore results of an outdated search
				if(quoteSearchTimeStamp != lastSearchQuoteTimeStamp) return;

                // Caps the list at 10 rows: 25 results give 10 rows, 3 results give 3.
                int adapterSize = 10;
                if(result.size() < 10){
						adapterSize = result.size();
                }

                for(int i = 0; i< adapterSize; i++){
                    suggestionSymbols.add(result.get(i).getSymbol());

                    Object[] rowData = new Object[]{ i, result.get(i).getSymbol(), result.get(i).getCompanyName()};

                    matrixCursor.addRow(rowData);
                }

                mAdapter.changeCursor(matrixCursor);
			}
		});

		quoteSearch.execute();
	}
	
	/**
	 * Logs out in the application, stops the three services and opens LoginActivity with flags
	 * that clear the task, so back cannot return here; then this activity finishes.
	 */
	private void logoutProcess(){
        OrbisApp application = (OrbisApp) getApplication();
        if(application == null){
			return;
		}

        application.performLogout();
		Context applicationContext = getBaseContext();
		stopService(new Intent(applicationContext, PlatformService.class));
		stopService(new Intent(applicationContext, QuoteService.class));
		stopService(new Intent(applicationContext, QuoteChartService.class));
		
		Intent intent = new Intent(applicationContext, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		startActivity(intent);
		finish();
	}

	@Override
	public void onUserInteraction(){
	     super.onUserInteraction();

	     // Cancel then start restarts the full hour from this interaction.
	     logoutCountDownTime.cancel();
	     logoutCountDownTime.start();
	 }

	@Override
	public void onNewIntent(Intent intent){
		super.onNewIntent(intent);

		if(intent.getExtras() != null){
			processIntent(intent);
		}
	}

	/**
	 * The NOTIFICATION extra must name a NotificationType constant. An unknown name makes valueOf
	 * throw IllegalArgumentException, which is caught, leaves the type null and ends the method.
	 */
	private void processIntent(Intent intent){
		OrbisApp application = (OrbisApp) getApplication();

		Bundle extras = intent.getExtras();

		if(extras == null || application == null){
			return;
		}

		NotificationType displayNotificationType = null;
		try {
			String notification = extras.getString(DisplayNotification.NOTIFICATION);
			if(notification != null){
				displayNotificationType = NotificationType.valueOf(notification);
			}
		} catch (java.lang.IllegalArgumentException e) { }

		if(displayNotificationType == null){
			return;
		}
		switch (displayNotificationType){
			// The drawer check is set first, then the matching fragment replaces main_content on
			// the back stack.
			case ORDERNOTIFICATION:
				navigationView.setCheckedItem(R.id.platform_nav_order_tag);
				redirectFragmentPage(new MainOrderFragment());

				break;
			case PORTFOLIONOTIFICAITON:
				navigationView.setCheckedItem(R.id.platform_nav_portfolio_tag);
				redirectFragmentPage(new PortfolioFragment());
				break;
			default:
				break;
		}
	}

	/**
	 * Every page opened from a notification goes on the back stack, so back returns to the page
	 * shown before.
	 */
	private void redirectFragmentPage(Fragment fragment){
		if(fragment == null){
			return;
		}
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.main_content, fragment)
				.addToBackStack(null).commit();
	}

	/**
	 * Handles possible cleanup and if the process is still running, then it tries to clean up the other started service from this application.
	 * @exclude
	 */
	@Override
    public void onDestroy() {
    	super.onDestroy();
    	// The idle timer of a closed screen would otherwise log out the next session an hour later.
    	logoutCountDownTime.cancel();

    	// A failure while stopping the services is logged and not rethrown.
    	try {
			stopService(new Intent(this, PlatformService.class));
			stopService(new Intent(this, QuoteService.class));
			stopService(new Intent(this, QuoteChartService.class));

        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), getString(R.string.exception_stop_service), e);
        }
	}
	/**
	 * Remember current Fragment state
	 * @exclude
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment currentFragment = fragmentManager.findFragmentById(R.id.main_content);

		// Nothing is stored if main_content holds no fragment at save time. onCreate reads
		// this entry back under the same key.
		if(currentFragment != null){
			fragmentManager.putFragment(outState, CURRENT_FRAGMENT, currentFragment);
		}
	}
	
    /**
     * All three branches return true once handled; other items go to the base class.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		OrbisApp application = (OrbisApp) getApplication();
		if(application == null){
			return true;
		}

		// Handle action bar item clicks here.

		if (item.getItemId() == R.id.logout) {
            application.performLogout();
			stopService(new Intent(this, PlatformService.class));
			stopService(new Intent(this, QuoteService.class));
			stopService(new Intent(this, QuoteChartService.class));
			
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("finish", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			startActivity(intent);
			finish();
			return true;
		}

		if (item.getItemId() == R.id.contactUs) {
			// ContactUs is told it was opened from the platform through the PLATFORM previous
			// status.
			Intent intent = new Intent(ActivityMainPlatform.this, ContactUs.class);
			Bundle b = new Bundle();
			b.putSerializable(ContactUs.PREVIOUS_STATUS, ContactUsPreviousStatus.PLATFORM);
			intent.putExtras(b);
			startActivity(intent);
			return true;
		}
		
		if (item.getItemId() == R.id.dataSet) {
			SettingsDialogFragment settingsDialogFragment = new SettingsDialogFragment();
			
			// Running pending transactions first lets a dialog shown a moment ago be found by its
			// tag, so a fast second tap does not open a second copy.
			getFragmentManager().executePendingTransactions();
			if(getFragmentManager().findFragmentByTag(SettingsDialogFragment.class.getName()) == null){
				settingsDialogFragment.setStyle(SettingsDialogFragment.STYLE_NORMAL, R.style.DialogTheme);
				settingsDialogFragment.show(getFragmentManager(), SettingsDialogFragment.class.getName());
			}
			return true;
		}
	    return super.onOptionsItemSelected(item);
	}

	/**
	 * The work is posted to the decor view so that root window insets exist when it runs. On API
	 * 28 and up, no cutout or a cutout with bounding rects gives NEVER, and a cutout with no rects
	 * gives DEFAULT; older versions change nothing.
	 */
	public void getNotchParams(){
		final View decorView = getWindow().getDecorView();

		decorView.post(new Runnable() {
			@Override
			public void run() {
				WindowManager.LayoutParams params;
				if (Build.VERSION.SDK_INT >= 28) {
					DisplayCutout displayCutout = decorView.getRootWindowInsets().getDisplayCutout();

					if (displayCutout == null) {
						params = getWindow().getAttributes();
						params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
						getWindow().setAttributes(params);
					} else {

						List<Rect> rects = Objects.requireNonNull(displayCutout).getBoundingRects();

						if (rects == null || rects.size() == 0) {
							params = getWindow().getAttributes();
							params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
							getWindow().setAttributes(params);
						} else {
							params = getWindow().getAttributes();
							params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
							getWindow().setAttributes(params);
						}
					}
				}
			}
		});
	}

	/**
	 * Shows the agreement dialog under the tag "Agreements" on the support fragment manager.
	 */
	private void showAgreementDialogFragment(){
		FragmentManager fragmentManager = getSupportFragmentManager();
		AgreementDialogFragment agreementEntryDialogFragment = AgreementDialogFragment.getInstance();
		agreementEntryDialogFragment.show(fragmentManager, "Agreements");
	}
}
