/*
 * Previews a multi-leg option order on the server through previewOptionMultileg without placing
 * it. A SpreadOrderPreviewResponse that comes back is handed to the SpreadOptionTradingFragment to
 * show a confirmation. A missing response or an exception shows an error toast instead.
 */
package com.briretix.mobile.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.briretix.api.OrbisAPI;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.trade.SpreadOptionTraderOrderItem;
import com.briretix.mobile.trade.SpreadOptionTradingFragment;
import com.briretix.mobile.trade.SpreadOrderPreviewResponse;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;

/**
 * preview a multi-leg option order on the server, then show the confirmation
 */
public class ValidateSpreadOptionTrade extends AsyncTaskTemplate<SpreadOrderPreviewResponse, Void> {

    /**
     * The order to preview; it is read only in process.
     */
    private SpreadOptionTraderOrderItem spreadOptionTraderOrderItem;
    private ProgressDialog progress;

    public ValidateSpreadOptionTrade(Fragment fragment, SpreadOptionTraderOrderItem spreadOptionTraderOrderItem, ProgressDialog progress) {
        super(fragment, null);
        this.spreadOptionTraderOrderItem = spreadOptionTraderOrderItem;
        this.progress = progress;
    }

    @Override
    public void preProcess() {
        //do nothing
    }

    @Override
    public SpreadOrderPreviewResponse process(OrbisApp app, OrbisAPI api, String... params) throws JSONException, ParseException, IOException {
        return api.previewOptionMultileg(spreadOptionTraderOrderItem);
    }

    @Override
    public void processResult(SpreadOrderPreviewResponse response, Void param, Fragment fragment, Throwable e) {
        if (progress != null) {
            // Dismissed first, before the activity check, so the dialog closes even if the
            // fragment has been detached.
            progress.dismiss();
        }
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        OrbisApp app = (OrbisApp) activity.getApplication();
        if (app == null) {
            return;
        }

        // A null response with no exception still shows the error text, with nothing appended. The
        // success branch casts the fragment to SpreadOptionTradingFragment, so this task must be
        // given that fragment type or a ClassCastException follows.
        if (e != null || response == null) {
            Toast.makeText(activity, activity.getString(R.string.tradeCanNotSubmitOrderErrorMessage) + (e == null ? "" : e.getMessage()), Toast.LENGTH_LONG).show();
            return;
        } else {
            ((SpreadOptionTradingFragment) fragment).showConfirmOptionOrder(response);
        }

    }

    @Override
    public int getErrorMessage() {
        return R.string.tradeCanNotSubmitOrderErrorMessage;
    }

}
