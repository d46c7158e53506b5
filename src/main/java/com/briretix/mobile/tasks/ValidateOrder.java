/*
 * Asks the server to preview an equity order for an account, without placing it; process only
 * calls equityOrderPreview. When a previewed EquityOrder comes back, it is handed to the
 * EquityTradeFragment to show a confirmation. Otherwise a toast shows the error text plus any
 * exception message.
 */
package com.briretix.mobile.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.briretix.api.EquityOrder;
import com.briretix.api.OrbisAPI;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.trade.EquityTradeFragment;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;

/**
 * preview an equity order on the server, then show the confirmation
 */
public class ValidateOrder extends AsyncTaskTemplate<EquityOrder, Void> {

    /**
     * The order to preview; together with accountId it is passed to equityOrderPreview.
     */
    private EquityOrder equityOrder;
    private ProgressDialog progress;
    private long accountId;

    public ValidateOrder(Fragment fragment, EquityOrder equityOrder, long accountId, ProgressDialog progress) {
        super(fragment, null);
        this.equityOrder = equityOrder;
        this.accountId = accountId;
        this.progress = progress;
    }

    @Override
    public void preProcess() {
        //do nothing
    }

    @Override
    public EquityOrder process(OrbisApp app, OrbisAPI api, String... params) throws JSONException, ParseException, IOException {
        return api.equityOrderPreview(equityOrder, accountId);
    }

    @Override
    public void processResult(EquityOrder order, Void param, Fragment fragment, Throwable e) {
        if (progress != null) {
            // cancel() rather than dismiss() also fires any cancel listener set on the dialog
            // before dismissing it.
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
        // A null order with no exception also fails. The success branch casts the fragment to
        // EquityTradeFragment, so this task must be created with that fragment type or a
        // ClassCastException follows.
        if (e != null || order == null) {
            Toast.makeText(activity, activity.getString(R.string.tradeCanNotSubmitOrderErrorMessage) + (e == null ? "" : e.getMessage()), Toast.LENGTH_LONG).show();
        } else {
            ((EquityTradeFragment) fragment).showConfirmOrder(order);
        }

    }

    @Override
    public int getErrorMessage() {
        return R.string.tradeCanNotSubmitOrderErrorMessage;
    }

}
