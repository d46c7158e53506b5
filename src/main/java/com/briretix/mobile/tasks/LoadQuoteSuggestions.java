/*
 * Runs a quote search for a typed symbol and loads at most ten results into a suggestion adapter.
 * process searches unless cancel has cleared the running flag. processResult builds a cursor of
 * (_id, symbol, company) rows and refills the caller's suggestions list in the same order, so row
 * i and suggestions.get(i) name the same quote. The two timestamps decide whether any rows are
 * added. An error or a null result shows a toast instead of touching the adapter.
 */
package com.briretix.mobile.tasks;

import android.app.Activity;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.briretix.api.OrbisAPI;
import com.briretix.api.Quote;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public class LoadQuoteSuggestions extends AsyncTaskTemplate<List<Quote>, Void> {
    private SimpleCursorAdapter adapter;
    private String symbol;
    /**
     * Owned by the caller and cleared on every successful result, including empty ones. Its order
     * always matches the cursor's rows.
     */
    private List<String> suggestions;
    private static final String SYMBOL = "symbol";
    private static final String COMPANY = "company";
    private long quoteSearchTimeStamp;
    private long lastSearchQuoteTimeStamp;

    /**
     * Starts true and only cancel clears it. Being atomic, the write in cancel is visible to the
     * read in process.
     */
    private AtomicBoolean running = new AtomicBoolean(true);

    public LoadQuoteSuggestions(Fragment parentFragment, String symbol, long quoteSearchTimeStamp, List<String> suggestions, SimpleCursorAdapter adapter, long lastSearchQuoteTimeStamp){
        super(parentFragment, null);
        this.symbol = symbol;
        this.quoteSearchTimeStamp = quoteSearchTimeStamp;
        this.suggestions = suggestions;
        this.adapter = adapter;
        this.lastSearchQuoteTimeStamp = lastSearchQuoteTimeStamp;
    }

    @Override
    public int getErrorMessage() {
        return R.string.quote_get_suggestion_quote_error;
    }

    @Override
    public List<Quote> process(OrbisApp orbisApp, OrbisAPI orbisAPI, String... params) throws JSONException, ParseException, IOException {
        // The flag is read only here, so a search already under way still completes; cancel also
        // cancels the task, so its result (or the null of a skipped search) is not shown.
        if (running.get()) {
            return orbisAPI.search(symbol);
        }
        return null;
    }

    @Override
    public void preProcess() {
    }

    @Override
    public void processResult(List<Quote> quotes, Void aVoid, Fragment parentFragment, Throwable e) {
        Activity parentActivity = parentFragment.getActivity();
        if (parentActivity == null)
            return;
        OrbisApp orbisApp = ((OrbisApp)parentActivity.getApplication());
        if (orbisApp == null)
            return;
        if (e == null && quotes != null) {
            // CursorAdapter needs the _id column. The adapter's bindings must use the SYMBOL and
            // COMPANY names.
            MatrixCursor cursor = new MatrixCursor(new String[]{BaseColumns._ID, SYMBOL, COMPANY});
            // reset the list
            suggestions.clear();
            if (quotes.size() == 0) {
                adapter.changeCursor(cursor);
            } else {
                // Both timestamps are fixed in the constructor, so this check is settled when the
                // task is created. When they differ, the adapter still receives the empty cursor
                // and the list stays cleared.
                if (quoteSearchTimeStamp == lastSearchQuoteTimeStamp) {
                    // Caps the rows at ten. For example, 25 results give rows with _id 0 to 9, and
                    // 4 results give _id 0 to 3.
                    int numQuotes = quotes.size() < 10 ? quotes.size() : 10;
                    for (int i = 0; i < numQuotes; i++) {
                        suggestions.add(quotes.get(i).getSymbol());
                        Object[] row = new Object[] {i, quotes.get(i).getSymbol(), quotes.get(i).getCompanyName()};
                        cursor.addRow(row);
                    }
                }
            }
            // changeCursor swaps in the new cursor and closes the adapter's previous one.
            adapter.changeCursor(cursor);
        } else {
            Toast.makeText(parentActivity,
                    parentActivity.getString(R.string.quote_get_suggestion_quote_error),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the flag before cancelling, so a process call that has not yet read it returns null
     * instead of searching.
     */
    public void cancel() {
        running.set(false);
        cancel(false);
    }
}
