package com.briretix.mobile.quote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.briretix.api.AccountWatchlist;
import com.briretix.api.Quote;
import com.briretix.api.UserAccount;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.tasks.WatchlistRemoveEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Dialog that lets the user pick the watch list, among those holding the quote page's symbol, that
 * loses it. Call setBaseFragment before showing it, because that fragment is passed to the task.
 */
public class QuoteRemoveWatchlistDialogFragment extends DialogFragment {

    // The symbol argument, under the key QuoteFragment writes it
    private static final String quoteAddWatchlistSymbol = String.valueOf(QuoteFragment.class) + "_symbol";

    private Fragment baseFragment;

    public QuoteRemoveWatchlistDialogFragment() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        final OrbisApp app = (OrbisApp) activity.getApplication();
        final String symbol = getArguments() == null ? null : getArguments().getString(quoteAddWatchlistSymbol);

        // The watch lists holding the symbol, ids and titles in the same order; none when it is
        // in no list.
        final List<Integer> ids = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        AccountWatchlist accountWatchlist = app.getAccountWatchlist();
        if (accountWatchlist != null && accountWatchlist.getEntryMap() != null && symbol != null) {
            for (Map.Entry<Integer, List<Quote>> entry : accountWatchlist.getEntryMap().entrySet()) {
                for (Quote quote : entry.getValue()) {
                    if (quote == null || quote.isNotFound()) continue;

                    if (symbol.equals(quote.getSymbol())) {
                        ids.add(entry.getKey());
                        titles.add(accountWatchlist.getTitleMap().get(entry.getKey()));
                        break;
                    }
                }
            }
        }

        return new AlertDialog.Builder(activity)
                .setTitle(R.string.watchlist_direct_remove_quote_title)
                .setItems(titles.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserAccount account = app.getCurrentAccount();
                        if (app.getCurrentUser() == null || account == null) {
                            return;
                        }
                        new WatchlistRemoveEntry(baseFragment, account.getAccountId(), ids.get(which)).execute(symbol);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Describe: Setter for baseFragment.
     *
     * @param baseFragment The value for baseFragment.
     */
    public void setBaseFragment(final Fragment baseFragment) {
        this.baseFragment = baseFragment;
    }
}
