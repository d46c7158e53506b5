/*
 * Drives alice's watchlist screen through the app and its server. It covers the default list's
 * rows against quote service updates, and creating, renaming, switching and deleting lists from
 * the bottom sheet. It also covers adding a quote from search suggestions, removing one by swipe,
 * and the item page's links to the Quote and Trade screens. Each test but the last begins with
 * open, which logs in, sets main and waits for the three default rows; the helpers read main's
 * views and fragments, so they need that call first. Rows are touched by motion events dispatched
 * to the RecyclerView, with host steps between them. The last test runs the suggestion task on its
 * own bare activity, without a login.
 */
package com.briretix.mobile.watchlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.briretix.host.AppTest;
import com.briretix.host.Host;
import com.briretix.mobile.R;
import com.briretix.mobile.platform.ActivityMainPlatform;
import com.briretix.mobile.quote.QuoteFragment;
import com.briretix.mobile.service.QuoteService;
import com.briretix.mobile.tasks.LoadQuoteSuggestions;
import com.briretix.mobile.trade.MainTradeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.text.NumberFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The watchlist jobs for alice, whose lists are Favourites (AAPL, MSFT, KO, the default) and Banks (JPM); a phone that shows 4 rows. */
@Config(qualifiers = "w360dp-h900dp")
public class WatchListTest extends AppTest {
    /**
     * Set by open and read by the helpers; it is null until open has run.
     */
    private ActivityMainPlatform main;

    /** The default list's quotes, redrawn from each quote service update. */
    @Test
    public void defaultListShowsTheQuoteServiceQuotes() throws Exception {
        open();
        assertEquals("Watchlist: Favourites", text(R.id.watchlist_tag_title));
        List<String> symbols = Arrays.asList("AAPL", "MSFT", "KO");
        assertEquals(symbols, column(0));
        List<String> prices = new ArrayList<>();
        NumberFormat format = NumberFormat.getInstance();
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        // Each quote update rebuilds the prices from the app's watched quotes with two decimals in
        // the default locale; a symbol without a quote gives null.
        main.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                prices.clear();
                for (String symbol : symbols) {
                    prices.add(app().getWatchedQuote(symbol) == null ? null : format.format(app().getWatchedQuote(symbol).getLastPrice()));
                }
            }
        }, new IntentFilter(QuoteService.QUOTE_UPDATED));
        // The receiver is registered after open, so this waits for a later update carrying all
        // three quotes. The step then lets the list redraw from that update before the column is
        // read.
        await(() -> prices.size() == 3 && !prices.contains(null));
        Host.step();
        assertEquals(prices, column(1));
    }

    /** Back from the background, the rows follow the quote service again. */
    @Test
    public void rowsFollowUpdatesAfterTheAppReturnsFromTheBackground() throws Exception {
        open();
        String shown = column(1).get(2);  // KO
        Host.backgroundAndBack();
        // The server moves KO after the return, so only a list that follows updates again can show
        // a new price.
        server.movePrice("KO", 0.5);
        await(() -> !column(1).get(2).equals(shown));
    }

    /** Create a list, rename it by a long press, switch lists from the sheet, delete a list by swipe. */
    @Test
    public void createRenameSwitchAndDeleteLists() throws Exception {
        open();
        // Row 0 of the sheet is its "Add new watchlist" action.
        tap(sheet(), 0);
        DialogFragment create = dialog("WatchListAddWatchListDialogFragment");
        ((TextView) create.getView().findViewById(R.id.watchlist_add_new_watchlist_edit_text)).setText("Tech");
        create.getView().findViewById(R.id.watchlist_add_watchlist_dialog_confirm_button).performClick();
        // The new list becomes the shown one, with no rows.
        await(() -> "Watchlist created".equals(ShadowToast.getTextOfLatestToast())
                && "Watchlist: Tech".equals(text(R.id.watchlist_tag_title)) && quotes().getChildCount() == 0);

        // Two action rows come first, then the titles, which puts Tech at position 4.
        assertEquals(Arrays.asList("Add new watchlist", "Add new quote", "Banks", "Favourites", "Tech"), titles(sheet()));
        // This press is held for 40 host steps.
        longPress(sheet(), 4);
        DialogFragment rename = dialog("WatchListRenameDialogFragment");
        ((TextView) rename.getView().findViewById(R.id.watchlist_rename_dialog_change_name)).setText("Growth");
        rename.getView().findViewById(R.id.watchlist_rename_dialog_confirm_button).performClick();
        await(() -> "Watchlist renamed".equals(ShadowToast.getTextOfLatestToast())
                && "Watchlist: Growth".equals(text(R.id.watchlist_tag_title)));

        // Position 2 is Banks.
        tap(sheet(), 2);
        await(() -> "Watchlist: Banks".equals(text(R.id.watchlist_tag_title)) && column(0).equals(Arrays.asList("JPM")));

        // The sheet is kept in a variable because each sheet() call clicks the floating button
        // again; the same view is checked after the delete.
        RecyclerView titles = sheet();
        assertEquals(Arrays.asList("Add new watchlist", "Add new quote", "Banks", "Favourites", "Growth"), titles(titles));
        // This swipes Growth, which is not the shown list, so the title stays Banks.
        swipe(titles, 4);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Watchlist deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("Add new watchlist", "Add new quote", "Banks", "Favourites"), titles(titles));
        // The account's model loses the title too, not just the sheet.
        assertFalse(app().getAccountWatchlist().getTitleMap().containsValue("Growth"));
        assertEquals("Watchlist: Banks", text(R.id.watchlist_tag_title));
    }

    /**
     * Typing offers the server's symbols (a fast typist sees no error for the searches overtaken), picking one
     * adds it; a quote swiped away and confirmed leaves the list at once and then the server's list.
     */
    @Test
    public void addQuoteFromSuggestionsAndRemoveOne() throws Exception {
        open();
        tap(sheet(), 1);
        DialogFragment add = dialog("WatchListAddQuoteDialogFragment");
        AutoCompleteTextView field = add.getView().findViewById(R.id.watchlist_add_quote_edit_text);
        // The phone gives the shown dialog's window its visibility and focus.
        field.getRootView().getViewRootImpl().dispatchAppVisibility(true);
        ((ShadowViewRootImpl) Shadow.extract(field.getRootView().getViewRootImpl())).callWindowFocusChanged(true);
        field.requestFocus();
        // Toasts are counted before typing, so any error toast from an overtaken search would show
        // up in the count below.
        int toasts = ShadowToast.shownToastCount();
        // Three keystrokes in a row, each search overtaken by the next; the cursor is kept at the
        // end, where typing would leave it.
        for (String typed : new String[] {"Q", "QQ", "QQQ"}) {
            field.setText(typed);
            field.setSelection(typed.length());
        }
        await(() -> field.isPopupShowing() && field.getAdapter().getCount() == 1);
        // This lets any late result or toast from the earlier searches arrive before the checks.
        Host.run(500);
        Cursor suggestion = (Cursor) field.getAdapter().getItem(0);
        // Cursor columns 1 and 2 hold the symbol and the company name.
        assertEquals(Arrays.asList("QQQ", "Invesco QQQ Trust"), Arrays.asList(suggestion.getString(1), suggestion.getString(2)));
        assertEquals(toasts, ShadowToast.shownToastCount());
        field.setListSelection(0);
        // Picking the suggestion, as a user would, adds it to the shown list.
        field.performCompletion();
        await(() -> "Quote added".equals(ShadowToast.getTextOfLatestToast())
                && column(0).equals(Arrays.asList("AAPL", "MSFT", "KO", "QQQ")));

        // Row 1 is MSFT.
        swipe(quotes(), 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the main looper is idled, so the removal checked here comes before the server's
        // reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList("AAPL", "KO", "QQQ"), column(0));
        await(() -> "Quote removed".equals(ShadowToast.getTextOfLatestToast()));
        // After the server's reply and more host time, the rows stay the same.
        Host.run(500);
        assertEquals(Arrays.asList("AAPL", "KO", "QQQ"), column(0));
        // The default list in the account model also holds three entries.
        assertEquals(3, app().getAccountWatchlist().getEntryMap().get(app().getAccountWatchlistDefaultTag()).size());
    }

    /** A row opens its item page; its Quote and Trade buttons open those screens, and back leads to the list. */
    @Test
    public void itemPageOpensQuoteAndTradeAndBackReturns() throws Exception {
        open();
        // Row 0 is AAPL.
        tap(quotes(), 0);
        await(() -> shown() instanceof WatchListItemDialogFragment);
        List<String> page = Host.texts(shown().getView());
        assertEquals(Arrays.asList("AAPL", "Apple Inc."), page.subList(0, 2));

        click(R.id.watchlist_direct_quote_button);
        await(() -> shown() instanceof QuoteFragment);
        // The Quote screen gets the symbol under SEARCH_SYMBOL; the Trade screen below gets it
        // under QUOTE_SYMBOL.
        assertEquals("AAPL", shown().getArguments().getString(ActivityMainPlatform.SEARCH_SYMBOL));
        back(WatchListItemDialogFragment.class);

        click(R.id.watchlist_direct_trade_button);
        await(() -> shown() instanceof MainTradeFragment);
        assertEquals("AAPL", shown().getArguments().getString(QuoteFragment.QUOTE_SYMBOL));
        back(WatchListItemDialogFragment.class);
        // A second back leaves the item page for the list itself.
        back(WatchListFragment.class);
        await(() -> column(0).equals(Arrays.asList("AAPL", "MSFT", "KO")));
    }

    /** Symbol suggestions: a search overtaken by the next keystroke shows nothing, a failed one its error. */
    @Test
    public void overtakenSuggestionSearchIsSilentAndAFailedOneShowsItsError() {
        // A bare activity with one fragment gives the task a host without any login or watchlist
        // screen.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment base = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(base, "base").commitNow();
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_2, null,
                new String[] {"symbol", "company"}, new int[] {android.R.id.text1, android.R.id.text2}, 0);
        List<String> suggestions = new ArrayList<>();
        // This search is cancelled before it runs, as a search overtaken by the next keystroke
        // would be.
        LoadQuoteSuggestions overtaken = new LoadQuoteSuggestions(base, "Q", 1, suggestions, adapter, 1);
        overtaken.cancel();
        overtaken.execute();
        // Not logged in: the search has no server to go to.
        new LoadQuoteSuggestions(base, "QQ", 2, suggestions, adapter, 2).execute();
        // The second search fails. The wait ends at its toast, and 200 ms more give the cancelled
        // search time to show a toast if it would.
        await(() -> ShadowToast.shownToastCount() > 0);
        Host.run(200);
        // Exactly one toast, the failure's, so the cancelled search stayed silent.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Could not load suggestions", ShadowToast.getTextOfLatestToast());
    }

    /** Logs in and opens the watchlists from the drawer; returns once the default list's rows show. */
    private void open() throws Exception {
        main = login("alice");
        ((DrawerLayout) main.findViewById(R.id.platform_nav_drawer)).openDrawer(Gravity.START);
        // A host step lets the drawer open before its menu item is used.
        Host.step();
        ((NavigationView) main.findViewById(R.id.platform_nav_view)).getMenu().performIdentifierAction(R.id.platform_nav_watchlist_tag, 0);
        // Waits for the watchlist fragment and the three rows of Favourites.
        await(() -> shown() instanceof WatchListFragment && quotes() != null && quotes().getChildCount() == 3);
    }

    private Fragment shown() {
        // The fragment in the main content area, which is replaced as the user moves between
        // screens.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private void back(Class<? extends Fragment> to) {
        main.onBackPressed();
        // Back is done once the support manager holds only one fragment and it is of the expected
        // type, so no dialog is left over.
        await(() -> main.getSupportFragmentManager().getFragments().size() == 1 && to.isInstance(shown()));
    }

    private RecyclerView quotes() {
        // Null while the watchlist screen is not shown.
        return main.findViewById(R.id.watchlist_item_recycler_view);
    }

    /** Opens the sheet with the floating button; returns its rows. */
    private RecyclerView sheet() {
        // Each call clicks the floating button again; 500 ms let the sheet appear.
        click(R.id.watchlist_quote_floating_button);
        Host.run(500);
        return main.findViewById(R.id.watchlist_title_item_recycler_view);
    }

    private DialogFragment dialog(String tag) {
        // These dialogs are framework fragments, found by tag on the framework manager and used
        // only once their view exists.
        await(() -> main.getFragmentManager().findFragmentByTag(tag) != null
                && main.getFragmentManager().findFragmentByTag(tag).getView() != null);
        return (DialogFragment) main.getFragmentManager().findFragmentByTag(tag);
    }

    /** One column of the shown quote rows: 0 symbol, 1 last price. */
    private List<String> column(int index) {
        // A RecyclerView's children are only its laid-out rows, so every row read here must fit on
        // the screen.
        List<String> column = new ArrayList<>();
        for (int i = 0; i < quotes().getChildCount(); i++) {
            column.add(Host.texts(quotes().getChildAt(i)).get(index));
        }
        return column;
    }

    private static List<String> titles(RecyclerView sheet) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < sheet.getChildCount(); i++) {
            // A row's texts are joined, so a row with several text views gives one string.
            titles.add(Host.texts(sheet.getChildAt(i)).stream().collect(Collectors.joining()));
        }
        return titles;
    }

    private static void tap(RecyclerView list, int position) {
        touch(list, position, 0, 0);
    }

    private static void longPress(RecyclerView list, int position) {
        touch(list, position, 40, 0);
    }

    private static void swipe(RecyclerView list, int position) {
        // The finger moves 0.8 of the row width, then 500 ms let the swipe take effect.
        touch(list, position, 0, 0.8f);
        Host.run(500);
    }

    /** Puts a finger on the row, holds it for some host turns, moves it left by a share of the row, lifts it. */
    private static void touch(RecyclerView list, int position, int hold, float left) {
        // The row must already be laid out, since its view holder is looked up by adapter
        // position.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The touch starts near the row's right edge at its vertical middle, so a leftward move
        // has room.
        float x = row.getLeft() + row.getWidth() * 0.9f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Host steps run while the finger stays down: 40 of them make longPress a long press, and
        // 0 make tap a tap.
        for (int i = 0; i < hold; i++) {
            Host.step();
        }
        // Ten moves, each a tenth of the given share of the row width; there are none when left is
        // 0.
        for (int i = 1; i <= 10 && left > 0; i++) {
            x -= row.getWidth() * left / 10;
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
            Host.step();
        }
        // The finger lifts where the last move ended, and a step lets the gesture be handled.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Host.step();
    }
}
