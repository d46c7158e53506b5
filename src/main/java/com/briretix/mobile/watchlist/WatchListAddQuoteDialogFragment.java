/*
 * Shows a symbol search dialog whose autocomplete field is backed by a cursor adapter listing
 * symbol and company. Every text change cancels the previous LoadQuoteSuggestions task and starts
 * a new one, which receives the query, a timestamp, the shared suggestions list and the adapter.
 * Pressing Enter, picking a suggestion or tapping confirm all call addEntry, which runs
 * WatchlistAddEntry for the current account with the symbol field, then dismisses the dialog. The
 * symbol field is written by the text watcher and by the suggestion click and read by addEntry,
 * and setBaseFragment supplies the fragment that both tasks receive.
 */
package com.briretix.mobile.watchlist;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.briretix.api.User;
import com.briretix.api.UserAccount;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.tasks.LoadQuoteSuggestions;
import com.briretix.mobile.tasks.WatchlistAddEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * @ClassName : WatchListAddQuoteDialogFragment
 * @Description : This class is to show symbol add dialog
 **/

public class WatchListAddQuoteDialogFragment extends DialogFragment {
    /**
     * These column names must match the cursor the adapter is given; SYMBOL maps to text1 and
     * COMPANY maps to text2.
     */
    private static final String SYMBOL = "symbol";
    private static final String COMPANY = "company";

    private WatchListAddQuoteAutoCompleteTextView watchlistAddQuoteEditText;
    private SimpleCursorAdapter adapter;
    /* symbol */
    private String symbol;
    /**
     * Passed to each suggestion task and read by position in onItemClick, so its order has to
     * match the dropdown rows for a click to pick the right symbol.
     */
    private List<String> suggestions = new ArrayList<>();

    private LoadQuoteSuggestions loadSuggestions;
    private Fragment baseFragment;
    /**
     * Set to the current time in milliseconds on every text change and passed to the new
     * suggestion task.
     */
    private long lastSearchQuoteTimeStamp;

    public WatchListAddQuoteDialogFragment() {
        // Nothing to do
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        // Without a dialog the fragment is told not to show one before super runs, so the base
        // class skips its dialog setup and the view is used as a plain fragment view.
        if (getDialog() == null) {
            setShowsDialog(false);
        }
        super.onActivityCreated(arg0);
    }

    /**
     * Method: onCreateView
     * Description: Show watchlist add quote dialog
     *
     * @param inflater inflater
     * @param container parent view
     * @param savedInstanceState saved Instance
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.watchlist_add_quote_dialog, container, false);
        /* Watchlist add quote edittext */
        watchlistAddQuoteEditText = view.findViewById(R.id.watchlist_add_quote_edit_text);

        Activity theAppActivity = getActivity();
        if (theAppActivity == null) {
            // With no activity, the inflated layout is returned without an adapter or any
            // listeners.
            return view;
        }

        /* Initial quote suggestions SimpleCursorAdapter, and the layout of search suggestion */
        final String[] columnHeader = {SYMBOL, COMPANY};
        final int[] mTextViewIDs = {android.R.id.text1, android.R.id.text2};
        // The adapter starts with no cursor, so the dropdown is empty until a cursor is supplied.
        // It registers a content observer so changes to the current cursor's data refresh the
        // list.
        adapter = new SimpleCursorAdapter(theAppActivity, android.R.layout.simple_list_item_2, null,
                columnHeader, mTextViewIDs, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                /* Let the adapter provide a (recycled or new) view  */
                final View theView = super.getView(position, convertView, parent);
                /* Get quote symbol and exchange text label from it */
                final TextView symbolLabel = theView.findViewById(android.R.id.text1);
                final TextView exchangeLabel = theView.findViewById(android.R.id.text2);

                // The adapter can outlive the fragment's attachment; when it is detached, the row
                // keeps the adapter's default colors.
                final Activity theAppActivity = getActivity();
                if (theAppActivity == null) {
                    return theView;
                }

                final Context context = theAppActivity.getBaseContext();
                if (context == null) {
                    return theView;
                }

                // Colors are applied on every getView because the adapter may hand back a recycled
                // row.
                symbolLabel.setTextColor(ContextCompat.getColor(context, R.color.search_suggestion_symbol_color));
                exchangeLabel.setTextColor(ContextCompat.getColor(context, R.color.search_suggestion_company_name_color));

                return theView;
            }
        };


        final OrbisApp theApp = (OrbisApp) theAppActivity.getApplication();
        if (theApp == null) {
            return view;
        }

        /* Settings for watchlist add quote dialog */
        final Dialog dialog = getDialog();
        if (dialog != null) {
            final Window window = dialog.getWindow();
            if (window != null) {
                // Window features must be requested before the dialog's content is set, which
                // DialogFragment does only after onCreateView returns.
                window.requestFeature(Window.FEATURE_NO_TITLE);
                /* Location of watchlist add quote dialog */
                window.setGravity(Gravity.TOP | Gravity.START);

                // With gravity TOP|START, x and y are pixel offsets from the top-left corner:
                // 50,20 in portrait and 100,20 otherwise.
                WindowManager.LayoutParams params = window.getAttributes();

                Configuration configuration = getResources().getConfiguration();
                int orientation = configuration.orientation;

                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    params.x = 50;
                    params.y = 20;

                    /* Toggle the software keyboard */
                    InputMethodManager inputManager = (InputMethodManager) theAppActivity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        // toggleSoftInput flips the keyboard's current state, so it shows the
                        // keyboard only if the keyboard was hidden when the dialog opened.
                        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }


                } else {
                    params.x = 100;
                    params.y = 20;
                    /* Show keyboard */
                    watchlistAddQuoteEditText.requestFocus();
                    // In landscape the field takes focus and the window asks for a visible
                    // keyboard before the explicit show request.
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    InputMethodManager inputManager = (InputMethodManager) theAppActivity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        inputManager.showSoftInput(watchlistAddQuoteEditText, InputMethodManager.SHOW_IMPLICIT);
                    }

                }

                // The edited attributes are written back so the window applies the new offsets.
                window.setAttributes(params);
            }
        }

        /* Setup quote suggestions SimpleCursorAdapter*/
        watchlistAddQuoteEditText.setThreshold(1);
        // A threshold of 1 lets the dropdown open after a single typed character.
        watchlistAddQuoteEditText.setAdapter(adapter);

        if (watchlistAddQuoteEditText == null) {
            return view;
        }

        /* Set keyboard button listener for watchlistAddQuoteEditText */
        watchlistAddQuoteEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int i, KeyEvent event) {
                // Only the key-down of Enter is handled and consumed; every other key returns
                // false so typing goes through.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (i == KeyEvent.KEYCODE_ENTER)) {

                    final String symbol = watchlistAddQuoteEditText.getText().toString();
                    final Activity theAppActivity = getActivity();
                    if (theAppActivity == null) {
                        return true;
                    }
                    final OrbisApp theApp = (OrbisApp) theAppActivity.getApplication();
                    if (theApp == null) {
                        return true;
                    }

                    // Only a completely empty field closes the dialog without adding; text that is
                    // only spaces still reaches addEntry.
                    if (symbol.equals("")) {
                        WatchListAddQuoteDialogFragment.this.dismiss();
                        return true;
                    }

                    // addEntry reads the symbol field, which the text watcher has already set to
                    // the field's text.
                    addEntry();
                    WatchListAddQuoteDialogFragment.this.dismiss();

                    return true;
                }
                return false;
            }
        });


        // Load quote suggestions as the text changes
        watchlistAddQuoteEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(final Editable s) {
                final Activity theAppActivity = getActivity();
                if (theAppActivity == null) {
                    return;
                }
                final OrbisApp theApp = (OrbisApp) theAppActivity.getApplication();
                if (theApp == null) {
                    return;
                }

                Calendar calendar = Calendar.getInstance();
                // A new timestamp is taken on every edit, before the previous task is cancelled.
                lastSearchQuoteTimeStamp = calendar.getTimeInMillis();

                // Written before the task starts, so addEntry always sees the latest typed text
                // even if no suggestion was picked.
                symbol = watchlistAddQuoteEditText.getText().toString();

                // Kill off the "loadSuggestions" search task if it's still running:
                // we don't want to be getting stuff back for a prior query if a new one has been started.
                if (loadSuggestions != null) {
                    // Cancelling the older task first means that only the newest query can keep
                    // running, so results for an earlier query should not arrive after results for
                    // a later one.
                    loadSuggestions.cancel();
                }

                // Load the suggestions as an asynchronous task
                loadSuggestions = new LoadQuoteSuggestions(baseFragment, symbol, lastSearchQuoteTimeStamp, suggestions, adapter, lastSearchQuoteTimeStamp);
                /* start background task */
                loadSuggestions.execute();
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                // Nothing to do
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Nothing to do
            }
        });

        /* Set suggestion item click listener for watchlistAddQuoteEditText */
        watchlistAddQuoteEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Activity theAppActivity = getActivity();
                if (theAppActivity == null) {
                    return;
                }
                final OrbisApp theApp = (OrbisApp) theAppActivity.getApplication();
                if (theApp == null) {
                    return;
                }
                // A click whose position is outside the suggestions list is ignored and the dialog
                // stays open.
                if (position < 0 || position >= suggestions.size()) {
                    return;
                }
                symbol = suggestions.get(position);
                // A null or empty suggestion is ignored and the dialog stays open.
                if (symbol == null || symbol.isEmpty()) {
                    return;
                }

                // setText fires afterTextChanged, which starts another suggestion search and sets
                // the symbol field again to the same text before addEntry runs.
                watchlistAddQuoteEditText.setText(symbol);
                // Moves the cursor to the end of the inserted symbol.
                watchlistAddQuoteEditText.setSelection(symbol.length());

                InputMethodManager inputManager = (InputMethodManager) theAppActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    // The keyboard is hidden before the dialog is dismissed.
                    inputManager.hideSoftInputFromWindow(watchlistAddQuoteEditText.getWindowToken(), 0);
                }
                addEntry();
                WatchListAddQuoteDialogFragment.this.dismiss();

            }
        });

        // watchlist add quote dialog confirm button
        Button addQuoteConfirmButton = view.findViewById(R.id.watchlist_add_quote_dialog_confirm_button);
        if (addQuoteConfirmButton != null) {
            addQuoteConfirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The keyboard is hidden before any other check, so it closes even when the
                    // dialog only dismisses or nothing is added.
                    if (watchlistAddQuoteEditText != null) {
                        /* Gone keyboard, before the dialog closes */
                        InputMethodManager inputManager = (InputMethodManager) view.getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputManager != null) {
                            inputManager.hideSoftInputFromWindow(watchlistAddQuoteEditText
                                    .getWindowToken(), 0);
                        }
                        // Empty text closes the dialog without adding.
                        if (watchlistAddQuoteEditText.getText().toString().equals("")) {
                            WatchListAddQuoteDialogFragment.this.dismiss();
                            return;
                        }
                        // When the fragment is detached, the click neither adds the symbol nor
                        // dismisses the dialog.
                        final Activity theAppActivity = getActivity();
                        if (theAppActivity == null) {
                            return;
                        }
                        final OrbisApp theApp = (OrbisApp) theAppActivity.getApplication();
                        if (theApp == null) {
                            return;
                        }

                        addEntry();
                        WatchListAddQuoteDialogFragment.this.dismiss();
                    }
                }
            });
        }

        /* watchlist add quote dialog cancel button*/
        Button addQuoteCancelButton = view.findViewById(R.id.watchlist_add_quote_dialog_go_back_button);
        if (addQuoteCancelButton != null) {
            addQuoteCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel only dismisses the dialog; it adds nothing and leaves any running
                    // suggestion task alone.
                    WatchListAddQuoteDialogFragment.this.dismiss();
                }
            });
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Describe: Setter for baseFragment.
     *
     * @param baseFragment The value for baseFragment.
     */
    public void setBaseFragment(final Fragment baseFragment) {
        // Passed to every suggestion task and to WatchlistAddEntry, so it must be set before the
        // dialog is used; otherwise the tasks receive null.
        this.baseFragment = baseFragment;
    }


    /**
     * Does nothing when there is no activity, application, current user or current account.
     * Otherwise it starts WatchlistAddEntry with the account id and the symbol field, which holds
     * whatever the text watcher or suggestion click last wrote and is null if neither has run.
     */
    private void addEntry() {
        Activity theAppActivity = getActivity();
        if (theAppActivity == null) {
            return;
        }
        OrbisApp theApp = (OrbisApp) theAppActivity.getApplication();
        if (theApp == null) {
            return;
        }
        User user = theApp.getCurrentUser();
        if (user == null) {
            return;
        }
        UserAccount account = theApp.getCurrentAccount();
        if (account == null) {
            return;
        }

        new WatchlistAddEntry(this.baseFragment, account.getAccountId()).execute(symbol);
    }

}
