/*
 * Feeds hand-made quote lists straight into OptionChainLoader.processResult and checks the rows it
 * builds: one row per strike, with the call on the left and the put on the right. On a live chain
 * page, it also checks which window of strikes is shown around the underlying's price. chainPage
 * stores the expiry dates in the app and hosts an OptionChainFragment in a bare activity.
 * strikesShown moves the watched price through a quote broadcast, then hands the fragment's own
 * row list to the loader, so the loader fills what the page displays. The app's display-all flag
 * lifts the window.
 */
package com.briretix.mobile.option;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.briretix.api.OptionChainDate;
import com.briretix.api.PutOrCall;
import com.briretix.api.Quote;
import com.briretix.host.AppTest;
import com.briretix.host.Host;
import com.briretix.mobile.R;
import com.briretix.mobile.quote.QuoteFragment;
import com.briretix.mobile.service.QuoteService;
import com.briretix.mobile.tasks.OptionChainLoader;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** How OptionChainLoader pairs calls and puts, and which strikes the chain shows near the money. */
public class OptionChainRulesTest extends AppTest {

    /**
     * The one expiry shared by every option and by the app's date list.
     */
    private static final Date EXPIRY = new Date(1900000000000L);

    @Test
    public void callsAndPutsPairedByStrike() throws Exception {
        // Here the page only hosts the loader. rows is passed both to the constructor and to
        // processResult, and it is the list that gets filled.
        OptionChainFragment page = chainPage(152);
        Quote underlying = quote("XYZ", 152);
        Quote stock = quote("XYZ", 152);
        // Sides and strikes arrive out of order with a non-option quote mixed in, so sorting by
        // strike, pairing and filtering are checked at once.
        List<Quote> quotes = new ArrayList<>(Arrays.asList(option(PutOrCall.Put, 60), option(PutOrCall.Call, 65), stock,
                option(PutOrCall.Call, 50), option(PutOrCall.Put, 55), option(PutOrCall.Call, 60), option(PutOrCall.Put, 50)));
        List<OptionChainListViewItem> rows = new ArrayList<>();
        new OptionChainLoader(page, underlying, "2030-03-15", rows).processResult(quotes, rows, page, null);

        assertEquals(4, rows.size());  // the stock is no option: left out
        assertEquals(Arrays.asList("XYZ C50", "XYZ P50"), sides(rows.get(0)));
        assertEquals(Arrays.asList(null, "XYZ P55"), sides(rows.get(1)));   // a put alone: blank call
        assertEquals(Arrays.asList("XYZ C60", "XYZ P60"), sides(rows.get(2)));  // the call goes left whichever came first
        assertEquals(Arrays.asList("XYZ C65", null), sides(rows.get(3)));
        for (OptionChainListViewItem row : rows) {
            assertSame(underlying, row.getCurrentQuote());  // the strikes are weighed against the underlying's price
        }
    }

    @Test
    public void nearMoneyWindowAroundTheNearestStrike() throws Exception {
        OptionChainFragment page = chainPage(152);
        // strikes 100, 105 ... 195
        List<Quote> quotes = new ArrayList<>();
        // Twenty strikes, 100 to 195 in steps of 5, each with a call and a put. They are shuffled
        // so that the order shown must come from the loader.
        for (int strike = 100; strike < 200; strike += 5) {
            quotes.add(option(PutOrCall.Call, strike));
            quotes.add(option(PutOrCall.Put, strike));
        }
        Collections.shuffle(quotes);
        // At 171 the nearest strike is 170: the window takes the seven strikes below it (135 to
        // 165), then 170 up to 195, where the chain ends, so 13 rows instead of 14. At 151.5 the
        // nearest is 150, and the full 14 run from 115 to 180. At 90, below every strike, the
        // nearest is 100, and only 100 through 130 show.
        assertEquals(Arrays.asList(135, 140, 145, 150, 155, 160, 165, 170, 175, 180, 185, 190, 195), strikesShown(page, quotes, 171));
        assertEquals(Arrays.asList(115, 120, 125, 130, 135, 140, 145, 150, 155, 160, 165, 170, 175, 180), strikesShown(page, quotes, 151.5));
        assertEquals(Arrays.asList(100, 105, 110, 115, 120, 125, 130), strikesShown(page, quotes, 90));
        // With the display-all flag set, all 20 strikes show.
        app().setOptionChainDisplayAllStatus(true);
        assertEquals(20, strikesShown(page, quotes, 151.5).size());
    }

    /** An option chain page for XYZ, whose first expiry is held, opened with the underlying's quote. */
    private static OptionChainFragment chainPage(double last) {
        // The dates are stored before the fragment is added, so the page finds the first expiry
        // when it starts.
        OptionChainDate dates = new OptionChainDate();
        dates.setDates(Collections.singletonList(EXPIRY));
        dates.setFirst(EXPIRY);
        app().setOptionChainDate(dates);
        app().setFirstDate(EXPIRY);
        // A bare activity is given a frame with the main content id, so the page is added as the
        // platform adds its pages. commitNow ensures the view exists on return.
        FragmentActivity activity = Host.launch(FragmentActivity.class);
        FrameLayout content = new FrameLayout(activity);
        content.setId(R.id.main_content);
        activity.setContentView(content);
        OptionChainFragment page = new OptionChainFragment();
        Bundle args = new Bundle();
        // The starting quote goes under the quote fragment's key; later prices arrive through
        // updateWatched.
        args.putSerializable(QuoteFragment.CURRENT_QUOTE, quote("XYZ", last));
        page.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.main_content, page).commitNow();
        return page;
    }

    /** The strikes shown once the underlying's price is last and the chain has come. */
    @SuppressWarnings("unchecked")
    private static List<Integer> strikesShown(OptionChainFragment page, List<Quote> quotes, double last) throws Exception {
        // The new price is stored as the watched quote. The broadcast, plus an idle main looper,
        // lets the page take it in before the chain is loaded.
        app().updateWatched(quote("XYZ", last));
        app().sendBroadcast(new Intent(QuoteService.QUOTE_UPDATED));
        shadowOf(Looper.getMainLooper()).idle();
        Field field = OptionChainFragment.class.getDeclaredField("optionChainListViewItems");  // the list given to the loader
        // Reflection reaches the fragment's private row list, so the rows built here are the
        // page's own.
        field.setAccessible(true);
        List<OptionChainListViewItem> rows = (List<OptionChainListViewItem>) field.get(page);
        // A fresh copy on each call keeps the shared shuffled list unchanged across every call.
        new OptionChainLoader(page, app().getWatchedQuote("XYZ"), "2030-03-15", rows).processResult(new ArrayList<>(quotes), rows, page, null);
        ListView list = page.getView().findViewById(R.id.quote_option_chain_list_view);
        List<Integer> strikes = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Strikes are read from the put side; in this chain every strike has both sides.
            strikes.add((int) ((OptionChainListViewItem) list.getItemAtPosition(i)).getPutOption().getStrikePrice());
        }
        return strikes;
    }

    private static List<String> sides(OptionChainListViewItem row) {
        // A blank side comes back as a quote with a null symbol, not as a null quote, which is
        // what the pairing test expects.
        return Arrays.asList(row.getCallOption().getSymbol(), row.getPutOption().getSymbol());
    }

    private static Quote quote(String symbol, double last) {
        Quote quote = new Quote();
        quote.setSymbol(symbol);
        quote.setLastPrice(last);
        return quote;
    }

    private static Quote option(PutOrCall side, int strike) {
        // Symbols read like XYZ C60, so a row's two sides can be compared as text.
        Quote option = quote("XYZ " + (side == PutOrCall.Call ? "C" : "P") + strike, 1);
        option.setOption(true);
        option.setPutOrCall(side);
        option.setStrikePrice(strike);
        option.setUnderlyingSymbol("XYZ");
        option.setExpirationDate(EXPIRY);
        return option;
    }
}
