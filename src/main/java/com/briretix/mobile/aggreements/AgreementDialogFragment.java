/*
 * Shows a non-cancelable dialog whose only control is a logout button. Tapping it logs the
 * application out, stops three background services and opens the login screen in a fresh task.
 * Instances must come from getInstance, since that is where cancellation is disabled.
 * logoutProcess only acts while the fragment is still attached to an activity.
 */
package com.briretix.mobile.aggreements;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.login.LoginActivity;
import com.briretix.mobile.service.PlatformService;
import com.briretix.mobile.service.QuoteChartService;
import com.briretix.mobile.service.QuoteService;

public class AgreementDialogFragment extends DialogFragment {

    public static AgreementDialogFragment getInstance() {
        AgreementDialogFragment agreementDialogFragment = new AgreementDialogFragment();

        // Without this, back or an outside touch would dismiss the dialog and leave the user past
        // it without logging out.
        agreementDialogFragment.setCancelable(false);
        return agreementDialogFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_fragment_agreements_unsign, container, false);

        Button logoutButton = view.findViewById(R.id.agreement_unsigned_logout_button);

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutProcess();
            }
        });

        return view;
    }

    /**
     * logout process and redirect to login screen
     */
    private void logoutProcess() {

        // getActivity returns null once the fragment is detached, for example if the click arrives
        // during teardown; then nothing at all is done.
        Activity act = getActivity();
        if (act == null) {
            return;
        }

        OrbisApp app = (OrbisApp) act.getApplication();
        if (app == null) {
            return;
        }

        // Logout runs first, before the services are stopped and the login screen is started from
        // the same activity.
        app.performLogout();

        Context context = act.getBaseContext();
        // Stop all services
        act.stopService(new Intent(context, PlatformService.class));
        act.stopService(new Intent(context, QuoteService.class));
        act.stopService(new Intent(context, QuoteChartService.class));

        // Go to the login page
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK empties the existing task so the new login activity is its only
        // entry, and back cannot reach screens opened before logout.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        // We are done with this activity.
        act.finish();
    }
}
