/*
 * Asks the server to preview a single option order for an account through optionOrderPreview. When
 * a previewed OptionOrder comes back, it is passed to the RegularOptionTradeFragment to show a
 * confirmation. Otherwise a toast shows the error text with any exception message appended.
 */
package com.briretix.mobile.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.briretix.api.OptionOrder;
import com.briretix.api.OrbisAPI;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.trade.RegularOptionTradeFragment;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;

/**
 * preview an option order on the server, then show the confirmation
 */
public class ValidateRegularOptionOrder extends AsyncTaskTemplate<OptionOrder, Void> {

    /**
     * The order to preview; together with accountId it is sent unchanged to optionOrderPreview.
     */
    private OptionOrder optionOrder;
    private long accountId;
    private ProgressDialog progress;

    public ValidateRegularOptionOrder(Fragment fragment, OptionOrder optionOrder, long accountId, ProgressDialog progress) {
        super(fragment, null);
        this.optionOrder = optionOrder;
        this.accountId = accountId;
        this.progress = progress;
    }

    @Override
    public void preProcess() {
        //do nothing
    }

    @Override
    public OptionOrder process(OrbisApp app, OrbisAPI api, String... params) throws JSONException, ParseException, IOException {
        return api.optionOrderPreview(optionOrder, accountId);
    }


    @Override
    public void processResult(OptionOrder order, Void param, Fragment fragment, Throwable e) {
        if (progress != null) {
            // cancel() fires any cancel listener on the dialog as well as dismissing it.
            progress.cancel();
        }
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        OrbisApp app = (OrbisApp) activity.getApplication();
        if (app == null) {
            return;
        }
        // A null order without an exception is also reported as failure. On success the fragment
        // is cast to RegularOptionTradeFragment, so the task must be built with that fragment
        // type.
        if (e != null || order == null) {
            Toast.makeText(activity, activity.getString(R.string.tradeCanNotSubmitOrderErrorMessage) + (e == null ? "" : e.getMessage()), Toast.LENGTH_LONG).show();
        } else {
            ((RegularOptionTradeFragment) fragment).showConfirmOptionOrder(order);
        }

    }

    @Override
    public int getErrorMessage() {
        return R.string.tradeCanNotSubmitOrderErrorMessage;
    }

}
