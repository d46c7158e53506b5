/*
 * Shows the page reached after account setup succeeds, resets the stored app settings to their
 * defaults, and offers two ways forward: a plain login or a fingerprint login. onAttach stores the
 * host activity, and onCreateView uses it for preferences, the fingerprint service and fragment
 * transactions, so the host must be a FragmentActivity. Both click handlers swap the main_content
 * container and push the change on the back stack. Each first flushes pending transactions, so a
 * screen already on top is not added again. The fingerprint option is hidden below API 23 or when
 * the device reports no fingerprint hardware.
 */
package com.briretix.mobile.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.setting.SettingsDialogFragment;

public class SetupAccessFragment extends Fragment {

    /**
     * Host activity cast in onAttach. While it is null, onCreateView returns the bare layout with
     * no listeners and no settings reset.
     */
    private FragmentActivity setupAccessContext;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.setup_access_page, container, false);

        final Activity activity = getActivity();

        if (activity == null) return view;
        if (setupAccessContext == null) return view;

        activity.setTitle(R.string.drawerConfigSuccessfully);

        TextView loginNow = (TextView) view.findViewById(R.id.loginNow);

        final LinearLayout setSecurityLogin = (LinearLayout) view.findViewById(R.id.set_security_login);

        // Reset the app settings to their defaults
        final SharedPreferences sharedPreferences = setupAccessContext.getSharedPreferences(SettingsDialogFragment.AppSetting, Context.MODE_PRIVATE);
        // clear() drops every key in the settings file, including any chosen sound URI or earnings
        // switch. DisplayNotification.sendNotification then reads the missing earnings flag as
        // true. This reset runs each time the view is created, including on return through the
        // back stack.
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.clear();
        edit.putBoolean(SettingsDialogFragment.SoundNotification, true);
        edit.putBoolean(SettingsDialogFragment.VibrateNotification, true);
        edit.putBoolean(SettingsDialogFragment.LightNotification, true);
        edit.putBoolean(SettingsDialogFragment.StreamingQuotes, true);
        edit.apply();

        SharedPreferences tokenSetting = setupAccessContext.getSharedPreferences(SecurityLogin.TokenSetting, Context.MODE_PRIVATE);
        SharedPreferences.Editor tokenSettingEditor = tokenSetting.edit();
        // Sets the fingerprint-set flag in the token preferences to false on every creation of
        // this view.
        tokenSettingEditor.putBoolean(SecurityLogin.FINGERPRINT_BEEN_SET, false);
        tokenSettingEditor.apply();

        if (loginNow != null)
            loginNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity1 = getActivity();
                    if (activity1 == null) return;

                    // open the login screen and check its drawer item
                    OrbisApp mOrbisApp1 = (OrbisApp) activity1.getApplication();
                    if (mOrbisApp1 == null) return;
                    Fragment supportableFragment1 = new LoginFragment();
                    // Applies any committed but not yet run transaction, so the instanceof check
                    // below sees the real current fragment and a second tap cannot push another
                    // LoginFragment.
                    setupAccessContext.getSupportFragmentManager().executePendingTransactions();
                    if (setupAccessContext.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof LoginFragment) return;

                    setupAccessContext.getSupportFragmentManager().
                            beginTransaction().replace(R.id.main_content, supportableFragment1).
                            addToBackStack(null).
                            commit();

                    // Checks the login drawer item so the navigation drawer matches the screen
                    // just shown.
                    NavigationView navigationView = activity1.findViewById(R.id.login_nav_view);
                    navigationView.setCheckedItem(R.id.login_nav_login_tag);
                }
            });

        // FingerprintManager and getSystemService(Class) exist only from API 23, so older devices
        // hide the option and return here.
        if (Build.VERSION.SDK_INT < 23) {
            setSecurityLogin.setVisibility(View.GONE);
            return view;
        }

        final FingerprintManager fingerprintManager = setupAccessContext.getSystemService(FingerprintManager.class);

        if (setSecurityLogin != null) {
            // When fingerprintManager is null, the row keeps the visibility the layout gives it.
            if (fingerprintManager != null && !fingerprintManager.isHardwareDetected()) {
                    setSecurityLogin.setVisibility(View.GONE);
            } else if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                setSecurityLogin.setVisibility(View.VISIBLE);
            }

            setSecurityLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a device that has the hardware but no enrolled fingerprint is sent to
                    // settings. No manager, no hardware, or enrolled fingerprints all fall through
                    // to open SecurityLogin.
                    if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                        if (!fingerprintManager.hasEnrolledFingerprints()) {
                            // no fingerprint enrolled yet: send the user to the security settings
                            Toast.makeText(setupAccessContext, SetupAccessFragment.this.getString(R.string.login_set_request_message), Toast.LENGTH_LONG).show();
                            final Intent securitySettingIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                            // The settings screen opens 1500 ms after the toast appears. isAdded()
                            // stops startActivity from running on a fragment that was detached
                            // during the wait.
                            setSecurityLogin.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isAdded()) return;
                                    startActivity(securitySettingIntent);
                                }
                            }, 1500);

                            return;
                        }
                    }
                    Activity activity = getActivity();
                    if (activity == null) return;

                    // open the security login screen
                    OrbisApp mOrbisApp1 = (OrbisApp) activity.getApplication();
                    if (mOrbisApp1 == null) return;
                    SecurityLogin supportableFragment1 = new SecurityLogin();
                    // Same flush-and-check as the login handler, so a SecurityLogin already on top
                    // is not pushed twice.
                    setupAccessContext.getSupportFragmentManager().executePendingTransactions();
                    if (setupAccessContext.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof SecurityLogin) return;

                    setupAccessContext.getSupportFragmentManager().
                            beginTransaction().replace(R.id.main_content, supportableFragment1).
                            addToBackStack(null).
                            commit();
                }
            });
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException if the host is not a FragmentActivity.
        setupAccessContext = (FragmentActivity) context;
    }

}
