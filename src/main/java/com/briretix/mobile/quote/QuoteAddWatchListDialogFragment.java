package com.briretix.mobile.quote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;

import com.briretix.api.AccountWatchlist;
import com.briretix.api.UserAccount;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.tasks.WatchlistAddEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Dialog that lets the user pick the watch list that gets the quote page's symbol. Call
 * setBaseFragment before showing it, because that fragment is passed to the task.
 */
public class QuoteAddWatchListDialogFragment extends DialogFragment {

    // The symbol argument, under the key QuoteFragment writes it
    private static final String quoteAddWatchlistSymbol = String.valueOf(QuoteFragment.class) + "_symbol";

    private Fragment baseFragment;

    public QuoteAddWatchListDialogFragment() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        final OrbisApp app = (OrbisApp) activity.getApplication();
        final String symbol = getArguments() == null ? null : getArguments().getString(quoteAddWatchlistSymbol);

        // The watch lists of the account, ids and titles in the same order
        final List<Integer> ids = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        AccountWatchlist accountWatchlist = app.getAccountWatchlist();
        if (accountWatchlist != null && accountWatchlist.getTitleMap() != null) {
            for (Map.Entry<Integer, String> entry : accountWatchlist.getTitleMap().entrySet()) {
                ids.add(entry.getKey());
                titles.add(entry.getValue());
            }
        }

        return new AlertDialog.Builder(activity)
                .setTitle(R.string.watchlist_direct_add_new_quote_text)
                .setItems(titles.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserAccount account = app.getCurrentAccount();
                        if (app.getCurrentUser() == null || account == null || symbol == null) {
                            return;
                        }
                        // WatchlistAddEntry adds to the default list, so the picked list becomes
                        // the default one.
                        app.setAccountWatchlistDefaultTag(ids.get(which));
                        new WatchlistAddEntry(baseFragment, account.getAccountId()).execute(symbol);

                        CheckBox quoteFavoriteCheckBox = (CheckBox) activity.findViewById(R.id.quote_favorite_check_box);
                        if (quoteFavoriteCheckBox != null) {
                            quoteFavoriteCheckBox.setChecked(true);
                        }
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
