/*
 * Shows the user's watchlists as a list of titles inside a floating-button sheet, and shows the
 * quotes of the selected watchlist in a second list that supports swipe-to-delete and
 * tap-for-details. Most user actions start QuoteService with UPDATE_QUOTE. A receiver registered
 * in onStart and unregistered in onStop waits for QUOTE_UPDATED, reads the account watchlist held
 * by OrbisApp, and passes it to setAccountWatchList. That method rebuilds both lists in place,
 * refreshes their adapters, and sets the header, add-button and spinner visibility. OrbisApp's
 * default watchlist tag and its first-time-load flag are the shared state that decides which
 * quotes are shown and where they come from. onAttach must store the host activity before
 * onCreateView runs, because every view is built with that context.
 */
package com.briretix.mobile.watchlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gordonwong.materialsheetfab.MaterialSheetFab;
import com.briretix.api.AccountWatchlist;
import com.briretix.api.Quote;
import com.briretix.api.QuoteType;
import com.briretix.api.User;
import com.briretix.api.UserAccount;
import com.briretix.message.MarketInfoMessage;
import com.briretix.message.QuoteProviderMessage;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.service.QuoteService;
import com.briretix.mobile.tasks.WatchlistDelete;
import com.briretix.mobile.tasks.WatchlistRemoveEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Most state lives in fields so that the broadcast receiver, the swipe and click callbacks and the
 * lifecycle methods can all reach the same views and lists. Fields stay null until onCreateView
 * reaches the code that assigns them.
 */
public class WatchListFragment extends Fragment {
    private ProgressBar spinner;
    private TextView watchlistTagTitle;
    private TextView watchlistQuoteProviderMessage;
    /**
     * Set only by the quote receiver. It is written to the saved state in onSaveInstanceState, so
     * it is null there if no QUOTE_UPDATED broadcast has arrived yet.
     */
    private AccountWatchlist watchlist;
    /**
     * The host activity, cast and stored in onAttach. It is used as the context for resources,
     * layout managers and alert dialogs.
     */
    private FragmentActivity watchlistContext;
    private RecyclerView watchlistItemRecycleView;
    private RecyclerView watchListTitleItemRecycleView;
    private RecyclerView.LayoutManager watchlistLayoutManager;
    private RecyclerView.LayoutManager watchlistTitleItemManager;
    private WatchListAdapter watchlistAdapter;
    private WatchListTitleAdapter watchlistTitleAdapter;
    /**
     * Controls the bottom sheet that holds the title list. The receiver, a title click and the
     * back key all hide it, but only after checking that it is visible, except in the title-click
     * path.
     */
    private MaterialSheetFab materialSheetFab;
    private Button watchlistAddNewWatchlistButton;

    /**
     * These two lists are handed to the title and quote adapters in onCreateView. After that they
     * are only cleared, added to or removed from, never reassigned, and each change is followed by
     * a notify call on the matching adapter.
     */
    private List<WatchListTitleItem> watchListTitleList = new ArrayList<>();
    private List<Quote> quoteList = new ArrayList<>();
    /**
     * Index into watchListTitleList of the watchlist last chosen by tapping, which is the adapter
     * position minus TITLE_COUNT. It is saved and restored across recreation.
     */
    private int checkPosition;
    /**
     * Bundle keys for the selected title index and the serialized account watchlist, used by
     * onSaveInstanceState and read back in onCreateView.
     */
    private final static String SELECTED_ITEM = "TITLE_RECYCLE_VIEW_SELECT_ITEM";
    private final static String ACCOUNT_WATCH_LIST = "ACCOUNT_WATCH_LIST";

    // broadcast receiver to get updates when quote has been updated
    private BroadcastReceiver quoteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The fragment may already be detached when a broadcast arrives. In that case there is
            // nothing to update.
            Activity activity = getActivity();
            if (activity == null || intent == null)
                return;

            OrbisApp orbisApp = (OrbisApp) activity.getApplication();
            // application null, unable to continue
            if (orbisApp == null)
                return;

            String action = intent.getAction();
            // update quote action, update the watchlist quote
            if (action != null && !action.isEmpty()) {
                // Only QUOTE_UPDATED is handled. Any other action, or an empty one, leaves the
                // views unchanged.
                if (QuoteService.QUOTE_UPDATED.equals(action)) {
                    // remove loading progress bar
                    if (spinner != null) {
                        // Loading is over once the service reports an update, so the spinner is
                        // replaced by the quote provider message.
                        spinner.setVisibility(View.GONE);
                    }
                    if (watchlistQuoteProviderMessage != null) {
                        watchlistQuoteProviderMessage.setVisibility(View.VISIBLE);
                    }

                    // get the user account watch list
                    if (orbisApp.getAccountWatchlist() != null && orbisApp.getAccountWatchlistDefaultTag() != null) {
                        watchlist = orbisApp.getAccountWatchlist();
                        setAccountWatchList(watchlist, orbisApp);

                        // The sheet-close flag is read from OrbisApp. The sheet is hidden and the
                        // flag reset only when the sheet is visible. If the sheet is already
                        // hidden, the flag stays true for a later broadcast.
                        Boolean watchlistSheetCloseTag = orbisApp.getWatchlistSheetCloseTag();
                        if (watchlistSheetCloseTag != null && watchlistSheetCloseTag) {
                            if (materialSheetFab.isSheetVisible()) {
                                materialSheetFab.hideSheet();
                                orbisApp.setWatchlistSheetCloseTag(false);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * The title list treats adapter positions 0 and 1 as the fixed "add watchlist" and "add quote"
     * rows. Real watchlists start at position TITLE_COUNT. For example, adapter position 4 maps to
     * watchListTitleList index 2.
     */
    private static final int ADD_WATCHLIST_POSITION = 0;
    private static final int ADD_QUOTE_POSITION = 1;
    private static final int TITLE_COUNT = 2;

    public WatchListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Asks QuoteService to refresh quotes as soon as the fragment is created. The answer
        // arrives later as a QUOTE_UPDATED broadcast.
        Intent updateIntent = new Intent(activity, QuoteService.class);
        updateIntent.setAction(QuoteService.UPDATE_QUOTE);
        activity.startService(updateIntent);
        // Resets the host activity's requested orientation to unspecified. Because of this,
        // rotation recreates the fragment, and the state is saved in onSaveInstanceState.
        Objects.requireNonNull(getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.watchlist_page, container, false);

        Activity activity = getActivity();
        // watchlistContext comes from onAttach. If it or the activity is missing, the layout is
        // returned without being wired, and every field set below stays null.
        if (activity == null || watchlistContext == null) {
            return rootView;
        }

        OrbisApp orbisApp = (OrbisApp) activity.getApplication();
        // no user account
        if (orbisApp == null)
            return (rootView);

        activity.setTitle(R.string.drawerWatchLists);
        // A second UPDATE_QUOTE request is sent each time the view is built, for example after
        // returning from the back stack, not only when the fragment is first created.
        Intent updateIntent = new Intent(activity, QuoteService.class);
        updateIntent.setAction(QuoteService.UPDATE_QUOTE);
        activity.startService(updateIntent);

        // spinner update
        spinner = (ProgressBar) rootView.findViewById(R.id.watchlist_loading_process_bar);

        watchlistQuoteProviderMessage = (TextView) rootView.findViewById(R.id.watchlist_quote_provider_message);

        // create the bottom sheet fab page
        WatchListFloatingButton watchListFloatingButton =
                rootView.findViewById(R.id.watchlist_quote_floating_button);
        View watchListFloatingButtonSheetView =
                rootView.findViewById(R.id.watchlist_pop_up_view);
        View overlay = rootView.findViewById(R.id.overlay);
        // The sheet and the button use the same color resource.
        int sheetColor = ContextCompat.getColor(watchlistContext,
                R.color.watchlist_floating_button_sheet_color);
        int fabColor = ContextCompat.getColor(watchlistContext,
                R.color.watchlist_floating_button_sheet_color);

        // Create material sheet FAB
        materialSheetFab = new MaterialSheetFab<>(watchListFloatingButton,
                watchListFloatingButtonSheetView, overlay, sheetColor, fabColor);

        // start watchlist quote page recycler view
        watchlistItemRecycleView = (RecyclerView) rootView.findViewById(R.id.watchlist_item_recycler_view);
        // The quote list gets its own layout manager. A layout manager instance can serve only one
        // RecyclerView.
        watchlistLayoutManager = new LinearLayoutManager(watchlistContext);
        watchlistItemRecycleView.setItemAnimator(new DefaultItemAnimator());
        watchlistAdapter = new WatchListAdapter(quoteList);
        watchlistItemRecycleView.setLayoutManager(watchlistLayoutManager);
        watchlistItemRecycleView.setAdapter(watchlistAdapter);
        // set up swipe to delete
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(
                new ItemTouchHelper.SimpleCallback(ItemTouchHelper.LEFT, ItemTouchHelper.LEFT) {

                    // Reordering is turned off. Only the left swipe given to SimpleCallback is
                    // acted on.
                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        return false;
                    }

                    @Override
                    public void onSwiped(final RecyclerView.ViewHolder viewHolder, int swipeDirection) {
                        // ItemTouchHelper has already swiped the row off screen when this dialog
                        // opens. setCancelable(false) forces the user to pick yes or no, so one of
                        // the two handlers below always runs.
                        new AlertDialog.Builder(watchlistContext)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(watchlistContext.getString(R.string.watchlist_direct_remove_quote_title))
                                .setMessage(watchlistContext.getString(R.string.watchlist_direct_remove_quote_message))
                                .setCancelable(false)
                                .setPositiveButton(watchlistContext.getString(R.string.yes),
                                        (dialog,which) -> {
                                            // The adapter position is read again when the user
                                            // confirms, because the list may have been rebuilt by
                                            // a broadcast while the dialog was open. A position of
                                            // -1 or one past the end means the row is gone, and
                                            // nothing is removed.
                                            int position = viewHolder.getAdapterPosition();
                                            if (quoteList == null || position < 0 || position >= quoteList.size()) {
                                                return;
                                            }
                                            Quote quote = quoteList.get(position);
                                            if (quote == null) {
                                                return;
                                            }

                                            // The server-side removal task is started, and then
                                            // the row is removed locally straight away. The local
                                            // list does not wait for the task to finish.
                                            removeEntry(quote.getSymbol());
                                            quoteList.remove(position);
                                            watchlistAdapter.notifyItemRemoved(position);
                                        })
                                .setNegativeButton(watchlistContext.getString(R.string.no),
                                        (dialog, which) -> {
                                            // Choosing "no" sends a new UPDATE_QUOTE request. If
                                            // the service answers with QUOTE_UPDATED, the receiver
                                            // rebuilds quoteList and calls notifyDataSetChanged,
                                            // which redraws the row that was swiped away.
                                            Activity activity1 = getActivity();
                                            if (activity1 == null) {
                                                return;
                                            }
                                            Intent updateIntent = new Intent(activity1, QuoteService.class);
                                            updateIntent.setAction(QuoteService.UPDATE_QUOTE);
                                            activity1.startService(updateIntent);
                                        })
                                .create().show();
                    }
                });
        itemTouchHelper.attachToRecyclerView(watchlistItemRecycleView);
        watchlistItemRecycleView.setNestedScrollingEnabled(true);

        // start watchlist item title page
        watchListTitleItemRecycleView = (RecyclerView) rootView.findViewById(R.id.watchlist_title_item_recycler_view);
        // The title list is set up the same way as the quote list, with its own layout manager and
        // adapter over watchListTitleList.
        watchlistTitleItemManager = new LinearLayoutManager(watchlistContext);
        watchListTitleItemRecycleView.setItemAnimator(new DefaultItemAnimator());
        watchlistTitleAdapter = new WatchListTitleAdapter(watchListTitleList);
        watchListTitleItemRecycleView.setLayoutManager(watchlistTitleItemManager);
        watchListTitleItemRecycleView.setAdapter(watchlistTitleAdapter);
        // set up swipe to delete
        ItemTouchHelper itemTouchHelper_title = new ItemTouchHelper(
                new ItemTouchHelper.SimpleCallback(ItemTouchHelper.LEFT, ItemTouchHelper.LEFT) {

                    @Override
                    public boolean onMove(RecyclerView recyclerView,
                                          RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        return false;
                    }

                    @Override
                    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        // The two fixed header rows return zero movement flags, so they cannot be
                        // swiped. Every other title row can be swiped left.
                        if (viewHolder.getAdapterPosition() == ADD_WATCHLIST_POSITION
                                || viewHolder.getAdapterPosition() == ADD_QUOTE_POSITION) {
                            return makeMovementFlags(0, 0);
                        }
                        return makeMovementFlags(0, ItemTouchHelper.LEFT);
                    }

                    @Override
                    public void onSwiped(final RecyclerView.ViewHolder viewHolder, int swipeDirection) {
                          new AlertDialog.Builder(watchlistContext)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(watchlistContext.getString(R.string.watchlist_direct_remove_watchlist_title))
                                .setMessage(watchlistContext.getString(R.string.watchlist_direct_remove_watchlist_message))
                                .setCancelable(false)
                                .setPositiveButton(watchlistContext.getString(R.string.yes),
                                        (dialog,which) -> {
                                            // Converts the adapter position to an index in
                                            // watchListTitleList. For example, position 3 becomes
                                            // index 1. Header rows or stale positions give an
                                            // index outside the list, and the handler returns.
                                            int position = viewHolder.getAdapterPosition() - TITLE_COUNT;
                                            if (position < 0 || position >= watchListTitleList.size()) {
                                                return;
                                            }

                                            // The key of the swiped watchlist goes to removeList,
                                            // and then the item is removed from the local list.
                                            // notifyDataSetChanged rebinds every row, including
                                            // the header rows before it.
                                            removeList(watchListTitleList.get(viewHolder.getAdapterPosition()
                                                    - TITLE_COUNT).getKey());
                                            watchListTitleList.remove(viewHolder.getAdapterPosition() -
                                                    TITLE_COUNT);
                                            watchlistTitleAdapter.notifyDataSetChanged();
                                        })
                                .setNegativeButton(watchlistContext.getString(R.string.no),
                                        (dialog, which) -> {
                                            // On "no", a quote refresh is requested, in the same
                                            // way as for the quote list, so that the swiped title
                                            // row can be redrawn when the update arrives.
                                            Intent updateIntent = new Intent(watchlistContext, QuoteService.class);
                                            updateIntent.setAction(QuoteService.UPDATE_QUOTE);
                                            watchlistContext.startService(updateIntent);
                                        })
                                .create().show();
                    }
                });
        itemTouchHelper_title.attachToRecyclerView(watchListTitleItemRecycleView);

        // watch list item on touch listener
        watchlistItemRecycleView.addOnItemTouchListener(
                new RecyclerItemClickListener(watchlistContext, watchlistItemRecycleView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        FragmentActivity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        OrbisApp orbisApp = (OrbisApp) activity.getApplication();
                        // application not set. Unable to continue.
                        if (orbisApp == null)
                            return;

                        // Guards against a tap on a position that no longer exists, for example
                        // after a rebuild that shortened quoteList.
                        if (position < 0 || position >= quoteList.size()) {
                            return;
                        }
                        Quote selectedQuote = quoteList.get(position);

                        // The instance comes from getInstance. If that instance is already added,
                        // a second tap is ignored instead of replacing the fragment with itself.
                        WatchListItemDialogFragment dialogFragment = WatchListItemDialogFragment.getInstance();
                        if (dialogFragment.isAdded())
                            return;

                        // create the bundle as input
                        Bundle bundle = new Bundle();
                        // The selected Quote is passed as a Serializable argument. The detail page
                        // receives the object stored in the list at the moment of the tap.
                        bundle.putSerializable(WatchListItemDialogFragment.WATCHLIST_ITEM_QUOTE, selectedQuote);
                        // enter the bundle to data fragment
                        dialogFragment.setArguments(bundle);

                        // change page to watch list item dialog fragment
                        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                        // The detail page replaces the main content area and is added to the back
                        // stack, so back returns to this fragment and onCreateView runs again.
                        transaction.setCustomAnimations(R.anim.enter_from_right,
                                R.anim.exit_to_left);
                        transaction.replace(R.id.main_content, dialogFragment)
                                .addToBackStack(null)
                                .commit();
                    }

                    @Override
                    public void onLongItemClick(View view, int position) {
                        // Do nothing
                    }
                })
        );
        // item title touch listener
        watchListTitleItemRecycleView.addOnItemTouchListener(
                new RecyclerItemClickListener(watchlistContext, watchListTitleItemRecycleView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }

                        OrbisApp orbisApp = (OrbisApp) activity.getApplication();
                        // no user account
                        if (orbisApp == null)
                            return;

                        // Position 0 opens the add-watchlist dialog and position 1 opens the
                        // add-quote dialog. Any other position selects a watchlist.
                        if (position == ADD_WATCHLIST_POSITION) {
                            showAddWatchlistDialogFragment();
                        } else if (position == ADD_QUOTE_POSITION) {
                            showAddQuoteDialogFragment();
                        } else {
                            // Until the next update arrives, the spinner is shown and the provider
                            // message is hidden. The receiver reverses both.
                            spinner.setVisibility(View.VISIBLE);
                            if (watchlistQuoteProviderMessage != null) {
                                watchlistQuoteProviderMessage.setVisibility(View.INVISIBLE);
                            }

                            // For example, tapping adapter position 2 selects the first sorted
                            // title. Its key becomes the default tag, and the first-time flag is
                            // set so that setAccountWatchList takes the branch that copies the
                            // quotes and adds each symbol to the quote watch.
                            checkPosition = position - TITLE_COUNT;
                            if (checkPosition >= 0 && checkPosition < watchListTitleList.size()) {
                                orbisApp.setAccountWatchlistDefaultTag(watchListTitleList.get(checkPosition).getKey());
                                orbisApp.setFirstTimeLoadWatchlist(true);
                                materialSheetFab.hideSheet();
                            }
                        }

                        // This runs for every branch, including the two header rows. Each title
                        // tap therefore also requests a quote refresh.
                        Intent updateIntent = new Intent(activity, QuoteService.class);
                        updateIntent.setAction(QuoteService.UPDATE_QUOTE);
                        activity.startService(updateIntent);
                    }

                    @Override
                    public void onLongItemClick(View view, int position) {

                        // not longer the add watch list and add quote
                        if (position == ADD_WATCHLIST_POSITION || position == ADD_QUOTE_POSITION) {
                            return;
                        }
                        // A long press on a real watchlist row opens the rename dialog. The
                        // position is converted to a list index inside that method.
                        showRenameWatchlistDialogFragment(position);
                    }
                })
        );

        watchlistTagTitle = (TextView) rootView.findViewById(R.id.watchlist_tag_title);

        // Shown only when the account has no watchlists. This gives an entry point that does not
        // need the sheet.
        watchlistAddNewWatchlistButton = (Button) rootView.findViewById(R.id.watchlist_add_new_watchlist_button);
        if (watchlistAddNewWatchlistButton != null) {
            watchlistAddNewWatchlistButton.setOnClickListener(view -> {
                showAddWatchlistDialogFragment();
            });
        }

        // Sets the header from the watchlist already cached in OrbisApp, so the title is correct
        // before any broadcast arrives. An empty title map shows the add button instead of the
        // header.
        AccountWatchlist watchlist = orbisApp.getAccountWatchlist();
        if (watchlist != null) {
            Map<Integer, String> titleMap = watchlist.getTitleMap();
            if (titleMap != null) {
                if (titleMap.size() == 0) {
                    watchlistAddNewWatchlistButton.setVisibility(View.VISIBLE);
                    watchlistTagTitle.setVisibility(View.GONE);
                } else {
                    watchlistAddNewWatchlistButton.setVisibility(View.GONE);
                    watchlistTagTitle.setVisibility(View.VISIBLE);
                    Integer key = orbisApp.getAccountWatchlistDefaultTag();
                    // The header text is set only when the default tag matches a known watchlist.
                    // Otherwise the header keeps its layout text.
                    if (titleMap.containsKey(key)) {
                        watchlistTagTitle.setText(watchlistContext.
                                getString(R.string.watchlist_quote_title_text,
                                        titleMap.get(key)));
                    }
                }
            }
        }

        // After recreation, the watchlist saved in onSaveInstanceState fills both lists straight
        // away. It does not wait for the next broadcast. setAccountWatchList returns without
        // changes if the saved value is null.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SELECTED_ITEM)) {
                checkPosition = savedInstanceState.getInt(SELECTED_ITEM);
            }

            // check if watch list in the saved instance
            if (savedInstanceState.containsKey(ACCOUNT_WATCH_LIST)) {
                AccountWatchlist watchlist1 = (AccountWatchlist)savedInstanceState.getSerializable(ACCOUNT_WATCH_LIST);
                // restore watch list list in during the rotation
                setAccountWatchList(watchlist1, orbisApp);
            }
        }
        // check if quote provider is delayed or realtime
        TextView bidAndAskTitle = (TextView) rootView.findViewById(R.id.watchlist_quote_bid_and_ask_price_title_text_view);
        User user = orbisApp.getCurrentUser();
        // user is using delayed quote provider, remove bid and ask price from the watchlist
        if (user != null && user.getQuoteType() == QuoteType.DELAYED) {
            if (bidAndAskTitle != null) {
                bidAndAskTitle.setVisibility(View.GONE);
            }
        }

        // set the first time load watchlist flag
        orbisApp.setFirstTimeLoadWatchlist(true);

        if (user != null && watchlistQuoteProviderMessage != null) {
            // The provider message text depends on the user's quote type. It is set only when a
            // user is present.
            QuoteProviderMessage quoteProviderMessage = new MarketInfoMessage(activity, user.getQuoteType());
            watchlistQuoteProviderMessage.setText(quoteProviderMessage.displayMessage());
        }
        return rootView;
    }

    // Method to show the add watchlist dialog fragment
    private void showAddWatchlistDialogFragment() {
        // Each show method checks for a live activity, flushes pending transactions, and looks for
        // a dialog already shown under the same tag. The flush makes a dialog committed just
        // before visible to findFragmentByTag, so a quick double tap opens only one dialog.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        WatchListAddWatchListDialogFragment dialogFragment = new WatchListAddWatchListDialogFragment();
        activity.getFragmentManager().executePendingTransactions();
        if (activity.getFragmentManager().findFragmentByTag("WatchListAddWatchListDialogFragment") != null) {
            return;
        }
        // set the base fragment for the add watchlist title dialog fragment
        dialogFragment.setBaseFragment(this);
        dialogFragment.show(activity.getFragmentManager(),
                "WatchListAddWatchListDialogFragment");
    }

    // Method to show the add quote to watchlist dialog fragment
    private void showAddQuoteDialogFragment() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        WatchListAddQuoteDialogFragment dialogFragment = new WatchListAddQuoteDialogFragment();
        activity.getFragmentManager().executePendingTransactions();
        if (activity.getFragmentManager().findFragmentByTag("WatchListAddQuoteDialogFragment") != null) {
            return;
        }

        // set the base fragment for the add quote to watchlist dialog fragment
        dialogFragment.setBaseFragment(this);
        dialogFragment.show(activity.getFragmentManager(),
                "WatchListAddQuoteDialogFragment");

    }

    private void showRenameWatchlistDialogFragment(int position) {
        Bundle args = new Bundle();
        // For example, a long press at adapter position 5 reads watchListTitleList index 3. The
        // key and title of that watchlist are passed to the rename dialog as arguments.
        position = position - TITLE_COUNT;
        if (position < 0 || position >= watchListTitleList.size()) {
            return;
        }
        args.putInt(WatchListRenameDialogFragment.WATCHLIST_ID, watchListTitleList.get(position).getKey());
        args.putString(WatchListRenameDialogFragment.TITLE, watchListTitleList.get(position).getTitle());
        WatchListRenameDialogFragment renameDialogFragment = new WatchListRenameDialogFragment();

        // The same duplicate-dialog check is used here with the rename tag. requireNonNull throws
        // if the fragment has no activity at this point.
        Objects.requireNonNull(getActivity()).getFragmentManager().executePendingTransactions();
        if (getActivity().getFragmentManager().findFragmentByTag("WatchListRenameDialogFragment") != null) {
            return;
        }

        renameDialogFragment.setArguments(args);

        renameDialogFragment.setBaseFragment(this);
        renameDialogFragment.show(Objects.requireNonNull(getActivity()).getFragmentManager(),
                "WatchListRenameDialogFragment");
    }

    // Method to remove the watchlist after the user selects yes
    private void removeList(int watchListKey) {
        // Requires an activity, an OrbisApp and a current account. If any of them is missing,
        // nothing happens and nothing is reported to the user.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        OrbisApp orbisApp = (OrbisApp)activity.getApplication();
        // application not set. Unable to continue
        if (orbisApp == null)
            return;

        UserAccount userAccount = orbisApp.getCurrentAccount();
        // no account object, unable to continue
        if (userAccount == null)
            return;

        // The delete runs as a task that receives this fragment, the watchlist key, the account id
        // and the shared title list.
        new WatchlistDelete(this,
                watchListKey,
                userAccount.getAccountId(),
                watchListTitleList)
                .execute();
    }

    // Method to remove the quote from the current watchlist
    public void removeEntry(String ticker) {
        // Requires an activity, an OrbisApp, a current user and a current account. If any of them
        // is missing, nothing happens.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        OrbisApp orbisApp = (OrbisApp)activity.getApplication();
        // application not set. Unable to continue
        if (orbisApp == null)
            return;

        // no user information in orbisApp, unable to remove quote
        if (orbisApp.getCurrentUser() == null)
            return;

        UserAccount currentAccount = orbisApp.getCurrentAccount();
        // no account object, unable to remove quote
        if (currentAccount == null)
            return;

        // The quote is removed from the watchlist identified by the current default tag, which is
        // the watchlist shown on screen. The ticker is the task's execute argument.
        new WatchlistRemoveEntry(this, currentAccount.getAccountId(),
                orbisApp.getAccountWatchlistDefaultTag())
                .execute(ticker);
    }

    // Method to set account list to the watchlist view
    private void setAccountWatchList(AccountWatchlist watchlist, OrbisApp orbisApp) {
        // Rebuilds both lists from one AccountWatchlist. It is called by the receiver and by the
        // restore in onCreateView. A null watchlist or app leaves every view unchanged.
        if (watchlist == null || orbisApp == null) {
            return;
        }
        if (watchListTitleList != null) {
            // clear the watch list tag dialog
            watchListTitleList.clear();
            // get the title map
            Map<Integer, String> titleMap = watchlist.getTitleMap();
            if (titleMap != null) {
                for (Map.Entry<Integer, String> entry : titleMap.entrySet()) {
                    watchListTitleList.add(new WatchListTitleItem(entry.getValue(), entry.getKey()));
                }
            }
            // Titles are sorted with String.compareTo, which is case-sensitive, so "Tech" comes
            // before "energy". Every title must be non-null for the comparator. The sorted order
            // defines which adapter position maps to which key.
            Collections.sort(watchListTitleList, (o1, o2) -> o1.getTitle().compareTo(o2.getTitle()));
            watchlistTitleAdapter.notifyDataSetChanged();
        }
        if (quoteList != null) {
            // clear the watchlist view list
            quoteList.clear();
            // check if user change the watchlist
            Boolean firstTimeLoadWatchlist = orbisApp.getFirstTimeLoadWatchlist();
            // With the first-time flag unset or false, each stored entry is replaced by the quote
            // OrbisApp holds for that symbol, in the stored order. getWatchedQuote's result is
            // added as it is, whatever it returns.
            if (firstTimeLoadWatchlist == null || !firstTimeLoadWatchlist) {
                // get the title map
                Map<Integer, List<Quote>> titleMap = watchlist.getEntryMap();
                Integer key = orbisApp.getAccountWatchlistDefaultTag();
                if (titleMap != null && titleMap.containsKey(key)) {
                    List<Quote> quotes = titleMap.get(key);
                    if (quotes != null) {
                        // get the quote in order, using the data from the quote service
                        for (Quote quote : quotes) {
                            quoteList.add(orbisApp.getWatchedQuote(quote.getSymbol()));
                        }
                    }
                }
            } else {
                // With the flag true, the stored Quote objects are shown as they are, and each
                // symbol is added to OrbisApp's quote watch.
                Map<Integer, List<Quote>> titleMap = watchlist.getEntryMap();
                Integer key = orbisApp.getAccountWatchlistDefaultTag();
                // get all the quote item in the current tag
                if (titleMap != null && titleMap.containsKey(key)) {
                    List<Quote> quotes = titleMap.get(key);
                    if (quotes != null) {
                        for (Quote quote : quotes) {
                            quoteList.add(quote);
                            // add quote symbol into quote service watch symbol list
                            orbisApp.addQuoteWatch(quote.getSymbol());

                        }
                    }
                }
            }
        }

        if (watchlistAdapter != null) {
            watchlistAdapter.notifyDataSetChanged();
        }

        // get the title map
        Map<Integer, String> titleMap = watchlist.getTitleMap();
        // The header and button are toggled here the same way as in onCreateView, so adding a
        // first watchlist or deleting the last one changes the header on the next update.
        if (watchlistAddNewWatchlistButton != null && watchlistTagTitle != null
                && titleMap != null) {
            if (titleMap.isEmpty()) {
                watchlistAddNewWatchlistButton.setVisibility(View.VISIBLE);
                watchlistTagTitle.setVisibility(View.GONE);
            } else {
                watchlistAddNewWatchlistButton.setVisibility(View.GONE);
                watchlistTagTitle.setVisibility(View.VISIBLE);
                Integer key = orbisApp.getAccountWatchlistDefaultTag();
                // If the default tag is null or unknown, the method returns here. The spinner and
                // provider message updates below are then skipped.
                if (key == null || !titleMap.containsKey(key)) {
                    return;
                }
                watchlistTagTitle.setText(getString(R.string.watchlist_quote_title_text,
                        titleMap.get(key)));
            }
        }

        // Hides the loading indicator once the lists are filled. This matters for the restore path
        // in onCreateView, where the receiver has not run first.
        if (spinner != null) {
            spinner.setVisibility(View.GONE);
        }

        if (watchlistQuoteProviderMessage != null) {
            watchlistQuoteProviderMessage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The selected index and the last watchlist from a broadcast are saved before the
        // superclass call. onCreateView reads them back after rotation.
        outState.putInt(SELECTED_ITEM, checkPosition);
        // save the watch list
        outState.putSerializable(ACCOUNT_WATCH_LIST, watchlist);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        // close the sheet fab page when the user presses back
        View watchList = getView();
        if(watchList != null){
            // The root view takes focus so that it receives the back key. The listener uses back
            // only to close a visible sheet. Otherwise it returns false and the activity handles
            // back normally.
            watchList.setFocusableInTouchMode(true);
            watchList.requestFocus();
            watchList.setOnKeyListener((v, keyCode, event) -> {
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    if(materialSheetFab.isSheetVisible()){
                        materialSheetFab.hideSheet();
                        return true;
                    }
                }
                return false;
            });
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered each time the screen is shown again and unregistered in onStop.
        Activity activity = getActivity();
        if (activity != null) {
            // Registering in onStart and unregistering in onStop means updates are received only
            // while the fragment is started.
            activity.registerReceiver(quoteReceiver, new IntentFilter(QuoteService.QUOTE_UPDATED));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example when onStart found no activity. That case is only logged.
        try {
            // remove quote receiver
            Activity activity = getActivity();
            // If the activity is already gone, the method returns without unregistering.
            if (activity == null) {
                return;
            }
            activity.unregisterReceiver(quoteReceiver);
        } catch (IllegalArgumentException ex) {
            Log.e(getClass().getSimpleName(), "quoteReceiver not register");
        }
    }

    /**
     * Attach activity context
     * @param context the hosting activity
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Saves context for later use
        this.watchlistContext = (FragmentActivity) context;
    }
}
