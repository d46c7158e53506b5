/*
 * Fetches the option chain dates for params[0] and applies them to the option chain screen. On
 * success processResult stores the dates on the application object, shows the floating toolbar and
 * calls refresh on the fragment. On an error or a null result it shows a toast and hides the
 * toolbar. The success path casts the parent fragment to OptionChainFragment, so it must be one.
 */
package com.briretix.mobile.tasks;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.github.fafaldo.fabtoolbar.widget.FABToolbarLayout;
import com.briretix.api.OptionChainDate;
import com.briretix.api.OrbisAPI;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.option.OptionChainFragment;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;

public class OptionChainDateLoader extends AsyncTaskTemplate<OptionChainDate, Void>{

    public OptionChainDateLoader(Fragment parentFragment){
        super(parentFragment, null);
    }


    @Override
    public OptionChainDate process(OrbisApp orbisApp, OrbisAPI orbisAPI, String... params) throws JSONException, ParseException, IOException {
        return orbisAPI.getOptionChainDate(params[0]);
    }

    @Override
    public void processResult(OptionChainDate optionChainDate, Void aVoid, Fragment parentFragment, Throwable e) {
        Activity parentActivity = parentFragment.getActivity();
        if (parentActivity == null)
            return;
        OrbisApp orbisApp = ((OrbisApp)parentActivity.getApplication());
        if (orbisApp == null)
            return;
        // Looked up in the activity, not the fragment. Both branches use it, so the activity's
        // layout must contain this view.
        FABToolbarLayout toolbarLayout = (FABToolbarLayout)parentActivity.findViewById(R.id.quote_option_chain_floating_tool_bar);
        if (e == null && optionChainDate != null) {
            // Set before refresh is called on the fragment.
            orbisApp.setOptionChainDate(optionChainDate);
            toolbarLayout.setVisibility(View.VISIBLE);
            ((OptionChainFragment) parentFragment).refresh();
        } else {
            Toast.makeText(parentActivity,
                    parentActivity.getString(R.string.quoteOptionChainGetOptionDateErrorMessage),
                    Toast.LENGTH_LONG).show();
            // Hidden on failure, so the toolbar is only visible after a successful load.
            toolbarLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public int getErrorMessage() {
        return R.string.quoteOptionChainGetOptionDateErrorMessage;
    }

    @Override
    public void preProcess() {

    }
}
