/*
 * Runs a four-digit PIN login: each keypad press edits a hidden text field, four dots are
 * recolored to match its length, and the fourth digit calls processLogin. The PIN is padded to 16
 * characters and used as an AES key to decrypt the Base64 "config" entry in the "VT_CONFIG"
 * preferences, and the result must parse as a signed JWT. process stores that token and its
 * "domain" and "uri" claims on the application object and runs LoginProcess; its callback starts a
 * short timer that asks the host LoginActivity to redirect. Network or JWT errors instead start an
 * error timer that clears the dots and may switch to the fingerprint screen. A second path
 * decrypts a token with an Android Key Store key and feeds it into the same process step, asking
 * for device credentials when the key needs recent authentication.
 */
package com.briretix.mobile.login;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.tasks.AsyncTaskResponse;
import com.briretix.mobile.tasks.LoginProcess;
import com.briretix.no.ime.edittext.NoImeEditText;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.ParseException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Fragment for displaying login screen and functionality.
 */

public class LoginFragment extends Fragment {

    /**
     * These view fields are filled once by setView from the inflated layout; most later uses check
     * for null because findViewById returns null for an id missing from the layout.
     */
    private LinearLayout firstTimeLoginBox;
    private LinearLayout keyBoardBox;
    private Button setPinCodeButton;

    //to pick up the error state and reset the lock screen
    private CountDownTimer loginErrorCountDownTimer;
    //delay before redirecting after a successful login
    private CountDownTimer processLoginCountDownTimer;

    /**
     * String.valueOf on a Class gives "class " plus the fully qualified name, so the key cannot
     * clash with other fragments' keys; onCreateView reads it as an int and treats it as a count
     * of dots to fill.
     */
    private static final String PIN_CODE =  String.valueOf(LoginFragment.class) + ".PIN_CODE";

    /**
     * Both context fields hold the same attached activity, cast two ways in onAttach, and are used
     * after attachment without a null check.
     */
    private LoginActivity loginActivityContext;
    private FragmentActivity loginFragmentContext;
    private NoImeEditText passwordEditText;
    private ProgressBar loginProcessBar;
    private LinearLayout loginPinCodeLayout;
    private TextView forgotPin;
    private ImageView NumberKeyboardBackSpace;
    private TextView NumberKeyboardNum_0;
    private TextView NumberKeyboardNum_1;
    private TextView NumberKeyboardNum_2;
    private TextView NumberKeyboardNum_3;
    private TextView NumberKeyboardNum_4;
    private TextView NumberKeyboardNum_5;
    private TextView NumberKeyboardNum_6;
    private TextView NumberKeyboardNum_7;
    private TextView NumberKeyboardNum_8;
    private TextView NumberKeyboardNum_9;
    /**
     * Dot views whose background drawables are cached below and recolored to show how many digits
     * have been typed.
     */
    private View pinCode_1;
    private View pinCode_2;
    private View pinCode_3;
    private View pinCode_4;

    /**
     * setView casts each dot's background to GradientDrawable, so the layout must give the dots
     * shape backgrounds or it throws ClassCastException; setColor on these objects recolors the
     * dot views in place.
     */
    private GradientDrawable pinCode_shape_1;
    private GradientDrawable pinCode_shape_2;
    private GradientDrawable pinCode_shape_3;
    private GradientDrawable pinCode_shape_4;

    /**
     * Created and shown by process, dismissed in onPause and cancelled in resetLogin.
     */
    private ProgressDialog progressDialog;
    /**
     * Filled in onCreateView and used by showAuthenticationScreen to build the device-credential
     * intent.
     */
    private KeyguardManager fingerprintKeyguardManager;
    /**
     * Request code sent with the credential intent and matched in onActivityResult, which handles
     * no other code.
     */
    private static final int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS = 1;

    /**
     * Both timers are built once per fragment instance, before any view exists; their callbacks
     * use fields that onAttach and onCreateView fill later, so they must only be started after
     * those have run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //make a delay before redirecting after login
        processLoginCountDownTimer = new CountDownTimer(300, 100) {
            public void onTick(long millisUntilFinished) {
            }
            // Fires 300 ms after start; resetLogin then cancels this timer, which has already
            // finished, and closes the progress dialog left by process.
            public void onFinish() {
                loginActivityContext.processRedirect();
                resetLogin();
            }
        };

        //make a delay before resetting the lock screen after an error
        loginErrorCountDownTimer = new CountDownTimer(500, 300) {
            public void onTick(long millisUntilFinished) {
                // not in use.
            }
            // Fires 500 ms after start: resetLoginWithError may swap in the fingerprint screen,
            // then setDefaultPinColor(true) clears the typed digits, hides the spinner, shows the
            // dots again and reveals the forgot-PIN link.
            public void onFinish() {
                resetLoginWithError();
                setDefaultPinColor(true);
            }
        };
    }

    /**
     * Cancelling here stops a pending redirect from reaching the activity after the fragment
     * pauses, and closing the dialog keeps its window from outliving the paused screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        //cancel the login timer and dismiss the progress dialog
        if (processLoginCountDownTimer != null) {
            processLoginCountDownTimer.cancel();
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Inflates layout for login fragment.
     *
     * @param inflater           inflater used to inflate layout
     * @param container          Container that fragment will be displayed in.
     * @param savedInstanceState used to save fragment on rotate.
     * @return fragment view that was inflated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View rootView = inflater.inflate(R.layout.login_fragment, container, false);
        Activity activity = getActivity();
        // Without an activity or application object the bare layout is returned, with no listeners
        // and no PIN state.
        if (activity == null) {
            return rootView;
        }
        OrbisApp orbisApp = (OrbisApp) (activity.getApplication());
        if (orbisApp == null) {
            return rootView;
        }
        activity.setTitle(R.string.drawerLogin);
        // A missing config means the device has not been set up yet; both null and an empty string
        // leave the PIN field and login button disabled.
        String configJson = activity.getSharedPreferences(
                "VT_CONFIG",
                Context.MODE_PRIVATE).getString("config", null);
        // Example: a config of "" gives configLoaded false, yet it is not null, so the first-time
        // layout below is not shown and the keypad stays visible.
        boolean configLoaded = (configJson != null && configJson.length() > 0);
        passwordEditText = (NoImeEditText) rootView.findViewById(R.id.pin_code);
        if (passwordEditText != null) {
            passwordEditText.setEnabled(configLoaded);
        }
        Button loginButton = (Button) rootView.findViewById(R.id.btn_login);
        if (loginButton != null) {
            loginButton.setEnabled(configLoaded);
        }
        // setView must run before setDefaultPinColor and setLogin, because both read the fields it
        // fills.
        setView(rootView);
        setDefaultPinColor(false);

        // The saved int is passed as the pin length, so a saved 2 colors the first two dots; the
        // text field itself stays empty, since setDefaultPinColor has just cleared it.
        if (savedInstanceState != null && savedInstanceState.containsKey(PIN_CODE)) {
            //get the password
            int pinCode = savedInstanceState.getInt(PIN_CODE);
            //set the password dots to current value
            setLogin(pinCode_shape_1, pinCode_shape_2, pinCode_shape_3, pinCode_shape_4, pinCode);

        }

        // Only a null config switches to the first-time layout, which hides the dots and keypad
        // and shows the set-PIN button.
        if (configJson == null) {
            setFirstTimeLoginLayout();
        } else if (firstTimeLoginBox != null){
            firstTimeLoginBox.setVisibility(View.GONE);
        }

        // Every key listener first edits the text through onT9KeyClicked and then calls setLogin,
        // which reads the new length; reversing the two calls would make the dots lag one press
        // behind. Backspace sends -1.
        if (NumberKeyboardBackSpace != null) {
            NumberKeyboardBackSpace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onT9KeyClicked(-1);
                    setLogin(v, pinCode_shape_1, pinCode_shape_2, pinCode_shape_3, pinCode_shape_4);
                }
            });
        }

        if (NumberKeyboardNum_0 != null) {
            NumberKeyboardNum_0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onT9KeyClicked(0);
                    setLogin(v, pinCode_shape_1, pinCode_shape_2, pinCode_shape_3, pinCode_shape_4);
                }
            });
        }

        if (NumberKeyboardNum_1 != null) {
            NumberKeyboardNum_1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onT9KeyClicked(1);
                    setLogin(v, pinCode_shape_1, pinCode_shape_2, pinCode_shape_3, pinCode_shape_4);
                }
            });
        }
        if (NumberKeyboardNum_2 != null) {
            NumberKeyboardNum_2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onT9KeyClicked(2);
                    setLogin(v, pinCode_shape_1, pinCode_shape_2, pinCode_shape_3, pinCode_shape_4);
                }
            });
        }

        if (NumberKeyboardNum_3 != null) {
            NumberKeyboardNum_3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onT9KeyClicked(3);
                    setLogin(v, pinCode_shape_1, pinCode_shape_2, pinCode_shape_3, pinCode_shape_4);
                }
            });
        }

        if (NumberKeyboardNum_4 != null) {
            NumberKeyboardNum_4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onT9KeyClicked(4);
                    setLogin(v, pinCode_shape_1, pinCode_shape_2, pinCode_shape_3, pinCode_shape_4);
                }
            });
        }

        if (NumberKeyboardNum_5 != null) {
            NumberKeyboardNum_5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onT9KeyClicked(5);
                    setLogin(v, pinCode_shape_1, pinCode_shape_2, pinCode_shape_3, pinCode_shape_4);
                }
            });
        }

        if (NumberKeyboardNum_6 != null) {
            NumberKeyboardNum_6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onT9KeyClicked(6);
                    setLogin(v, pinCode_shape_1, pinCode_shape_2, pinCode_shape_3, pinCode_shape_4);
                }
            });
        }

        if (NumberKeyboardNum_7 != null) {
            NumberKeyboardNum_7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onT9KeyClicked(7);
                    setLogin(v, pinCode_shape_1, pinCode_shape_2, pinCode_shape_3, pinCode_shape_4);
                }
            });
        }
        if (NumberKeyboardNum_8 != null) {
            NumberKeyboardNum_8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onT9KeyClicked(8);
                    setLogin(v, pinCode_shape_1, pinCode_shape_2, pinCode_shape_3, pinCode_shape_4);
                }
            });
        }
        if (NumberKeyboardNum_9 != null) {
            NumberKeyboardNum_9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onT9KeyClicked(9);
                    setLogin(v, pinCode_shape_1, pinCode_shape_2, pinCode_shape_3, pinCode_shape_4);
                }
            });
        }
        // Forgot PIN opens the pairing screen in main_content without adding it to the back stack,
        // so Back does not return to this login screen.
        if (forgotPin != null) {
            forgotPin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    OrbisApp orbisApp = (OrbisApp) (activity.getApplication());
                    if (orbisApp == null) {
                        return;
                    }
                    PairingFragment pairingFragment = new PairingFragment();
                    //open registration page
                    FragmentManager fragmentManager = ((FragmentActivity) (activity)).getSupportFragmentManager();
                    // Running pending transactions first lets findFragmentById see any replace
                    // already committed, so a quick double tap does not open a second pairing
                    // screen.
                    fragmentManager.executePendingTransactions();
                    //check if the page is already showing
                    if (fragmentManager.findFragmentById(R.id.main_content) instanceof PairingFragment) {
                        return;
                    }
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.main_content, pairingFragment).commit();
                }
            });
        }

        // Fetched before the version check so the credential path has a manager on every API
        // level.
        fingerprintKeyguardManager = (KeyguardManager)loginFragmentContext.getSystemService(Context.KEYGUARD_SERVICE);

        // FingerprintManager exists only from API 23 (M); on older devices the fingerprint icon is
        // hidden and the view is returned with no fingerprint handling.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ImageView loginFingerprintButton = (ImageView) rootView.findViewById(R.id.login_fingerprint_icon);
            loginFingerprintButton.setVisibility(View.GONE);
            return rootView;
        }
        // The Class overload of getSystemService is also API 23, which the early return above
        // guarantees here.
        final FingerprintManager fingerprintManager = loginFragmentContext.getSystemService(FingerprintManager.class);
        SharedPreferences mPref = loginFragmentContext.getSharedPreferences(SecurityLogin.TokenSetting, Context.MODE_PRIVATE);
        Boolean isFingerPrintSet = mPref.getBoolean(SecurityLogin.FINGERPRINT_BEEN_SET, false);
        // When fingerprint login was turned on earlier and the device has a sensor with enrolled
        // fingerprints, this screen is replaced right away by the fingerprint fragment in its
        // login stage.
        if (isFingerPrintSet && fingerprintManager != null &&
                fingerprintManager.isHardwareDetected() &&
                fingerprintManager.hasEnrolledFingerprints()) {
            FingerprintFragment frag = new FingerprintFragment();
            if (!frag.isAdded()) {
                frag.setStage(Stage.LOGIN_FINGERPRINT);
                FragmentTransaction transaction = loginFragmentContext.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_content, frag).commit();
            }

        }
        // The icon is hidden only when a manager exists and reports no hardware; if the manager is
        // null, the icon keeps its layout visibility.
        final ImageView loginFingerprintButton = (ImageView) rootView.findViewById(R.id.login_fingerprint_icon);
        if (loginFingerprintButton != null) {
            if (fingerprintManager != null && !fingerprintManager.isHardwareDetected()) {
                loginFingerprintButton.setVisibility(View.GONE);
            } else if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                loginFingerprintButton.setVisibility(View.VISIBLE);
            }
            loginFingerprintButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With hardware but no enrolled fingerprints, the user gets a message and is
                    // sent to the system security settings after 1.5 s.
                    if ( fingerprintManager != null && fingerprintManager.isHardwareDetected() && !fingerprintManager.hasEnrolledFingerprints()) {//checks if fingerprints have been enrolled
                        Toast.makeText(loginFragmentContext, getString(R.string.login_set_request_message), Toast.LENGTH_LONG).show();
                        final Intent securitySettingIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                        // The delayed runnable checks isAdded because the fragment may have been
                        // detached within the 1.5 s, and startActivity on a detached fragment
                        // throws IllegalStateException.
                        loginFingerprintButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded()) return;
                                startActivity(securitySettingIntent);
                            }
                        }, 1500);
                    }
                    else {
                        // Any other tap clears FINGERPRINT_BEEN_SET first, so later onCreateView
                        // calls do not jump to the fingerprint screen until that flag is set true
                        // again, then opens the security settings screen.
                        SharedPreferences mPref= loginFragmentContext.getSharedPreferences(SecurityLogin.TokenSetting, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = mPref.edit();
                        editor.putBoolean(SecurityLogin.FINGERPRINT_BEEN_SET, false);
                        editor.apply();
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        OrbisApp orbisApp = (OrbisApp) (activity.getApplication());
                        if (orbisApp == null) {
                            return;
                        }
                        SecurityLogin frag = new SecurityLogin();
                        FragmentManager fragmentManager = loginFragmentContext.getSupportFragmentManager();
                        fragmentManager.executePendingTransactions();
                        // Returns when that screen is already in main_content;
                        // executePendingTransactions above makes this check see recent commits.
                        if (fragmentManager.findFragmentById(R.id.main_content) instanceof SecurityLogin) {
                            return;
                        }
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        // Unlike the pairing screen, this replace goes on the back stack so Back
                        // returns to the login screen.
                        fragmentTransaction.replace(R.id.main_content, frag).addToBackStack(null).commit();
                        // The navigation drawer item is marked as checked so the menu matches the
                        // screen that was just opened.
                        NavigationView loginNavView = (NavigationView) (activity).findViewById(R.id.login_nav_view);
                        loginNavView.setCheckedItem(R.id.login_nav_setting_access_tag);
                    }

                }
            });

        }
        return rootView;
    }

    /**
     * set all the view before use them, otherwise, the view will return null.
     */
    private void setView(View view) {
        firstTimeLoginBox = (LinearLayout) view.findViewById(R.id.first_time_login_box);
        keyBoardBox = (LinearLayout) view.findViewById(R.id.keyboard_box);
        setPinCodeButton = (Button) view.findViewById(R.id.set_pin_code);
        loginProcessBar = (ProgressBar) view.findViewById(R.id.login_process_bar);
        loginPinCodeLayout = (LinearLayout) view.findViewById(R.id.login_pin_code_layout);
        forgotPin = (TextView) view.findViewById(R.id.forgot_pin);
        NumberKeyboardBackSpace = (ImageView) view.findViewById(R.id.number_keyboard_backspace);
        NumberKeyboardNum_0 = (TextView) view.findViewById(R.id.number_keyboard_num_0);
        NumberKeyboardNum_1 = (TextView) view.findViewById(R.id.number_keyboard_num_1);
        NumberKeyboardNum_2 = (TextView) view.findViewById(R.id.number_keyboard_num_2);
        NumberKeyboardNum_3 = (TextView) view.findViewById(R.id.number_keyboard_num_3);
        NumberKeyboardNum_4 = (TextView) view.findViewById(R.id.number_keyboard_num_4);
        NumberKeyboardNum_5 = (TextView) view.findViewById(R.id.number_keyboard_num_5);
        NumberKeyboardNum_6 = (TextView) view.findViewById(R.id.number_keyboard_num_6);
        NumberKeyboardNum_7 = (TextView) view.findViewById(R.id.number_keyboard_num_7);
        NumberKeyboardNum_8 = (TextView) view.findViewById(R.id.number_keyboard_num_8);
        NumberKeyboardNum_9 = (TextView) view.findViewById(R.id.number_keyboard_num_9);
        pinCode_1 = view.findViewById(R.id.pin_code_1);
        pinCode_2 = view.findViewById(R.id.pin_code_2);
        pinCode_3 = view.findViewById(R.id.pin_code_3);
        pinCode_4 = view.findViewById(R.id.pin_code_4);

        // getBackground is called without a null check, so each of the four dot views must be
        // present in the layout.
        pinCode_shape_1 = (GradientDrawable) pinCode_1.getBackground();
        pinCode_shape_2 = (GradientDrawable) pinCode_2.getBackground();
        pinCode_shape_3 = (GradientDrawable) pinCode_3.getBackground();
        pinCode_shape_4 = (GradientDrawable) pinCode_4.getBackground();
    }

    /**
     * Puts the PIN entry back in its idle state. onCreateView passes false so the forgot-PIN link
     * keeps its layout visibility; the error paths pass true to show it.
     */
    private void setDefaultPinColor(boolean resetLogin) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        OrbisApp orbisApp = (OrbisApp) (activity.getApplication());
        if (orbisApp == null) {
            return;
        }
        // Clearing the text resets the length that setLogin reads, so the next key press starts a
        // new PIN at one dot.
        passwordEditText.setText("");
        if (loginProcessBar != null) {
            loginProcessBar.setVisibility(View.INVISIBLE);
        }
        if (loginPinCodeLayout != null ) {
            loginPinCodeLayout.setVisibility(View.VISIBLE);
        }
        if (pinCode_1 != null) {
            pinCode_shape_1.setColor(ContextCompat.getColor(activity, R.color.login_page_back_ground));
        }
        if (pinCode_2 != null) {
            pinCode_shape_2.setColor(ContextCompat.getColor(activity, R.color.login_page_back_ground));
        }
        if (pinCode_3 != null) {
            pinCode_shape_3.setColor(ContextCompat.getColor(activity, R.color.login_page_back_ground));
        }
        if (pinCode_4 != null) {
            pinCode_shape_4.setColor(ContextCompat.getColor(activity, R.color.login_page_back_ground));
        }
        // Only the reset paths reveal the forgot-PIN link; the value passed at view creation
        // leaves it untouched.
        if (forgotPin != null && resetLogin) {
            forgotPin.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Used when no config exists. INVISIBLE keeps the dots' space in the layout, while GONE
     * removes the keypad from it.
     */
    private void setFirstTimeLoginLayout() {
        pinCode_1.setVisibility(View.INVISIBLE);
        pinCode_2.setVisibility(View.INVISIBLE);
        pinCode_3.setVisibility(View.INVISIBLE);
        pinCode_4.setVisibility(View.INVISIBLE);
        if (firstTimeLoginBox != null) {
            firstTimeLoginBox.setVisibility(View.VISIBLE);
        }
        if (keyBoardBox != null) {
            keyBoardBox.setVisibility(View.GONE);
        }
        if (setPinCodeButton != null) {
            // The set-PIN button clears any typed digits and opens the pairing screen, using the
            // same duplicate check as the forgot-PIN link.
            setPinCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    OrbisApp orbisApp = (OrbisApp) (activity.getApplication());
                    if (orbisApp == null) {
                        return;
                    }
                    //clean the password, and give a hand to the registration page so user can set a new one
                    if (passwordEditText != null) {
                        passwordEditText.setText("");
                    }
                    PairingFragment pairingFragment = new PairingFragment();
                    //open registration page
                    FragmentManager fragmentManager = ((FragmentActivity) (activity)).getSupportFragmentManager();
                    fragmentManager.executePendingTransactions();
                    //check if the page is already showing
                    if (fragmentManager.findFragmentById(R.id.main_content) instanceof PairingFragment) {
                        return;
                    }
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    fragmentTransaction.replace(R.id.main_content, pairingFragment).commit();
                }
            });
        }
    }





    /**
     * Turns a key code into a text edit: 0 to 9 append that digit, -1 deletes the last character,
     * and any other value is ignored. Length is not capped here; setPinCode acts only when it
     * reaches exactly 4.
     */
    private void onT9KeyClicked(int number) {

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        OrbisApp orbisApp = (OrbisApp) (activity.getApplication());
        if (orbisApp == null) {
            return;
        }
        if (passwordEditText == null) {
            return;
        }
        // The application's password-reset flag makes the next key press start from empty text,
        // and it is cleared at once so only one press does this. Example: text "12" with the flag
        // set, then pressing 3, gives "3".
        if (orbisApp.isPasswordResetFlag()) {
            passwordEditText.setText("");
            orbisApp.setPasswordResetFlag(false);
        }

        // handle T9 click
        switch (number) {
            case 0:
                if (passwordEditText != null) {
                    passwordEditText.append("0");
                }
                break;
            case 1:
                if (passwordEditText != null) {
                    passwordEditText.append("1");
                }
                break;
            case 2:
                if (passwordEditText != null) {
                    passwordEditText.append("2");
                }
                break;
            case 3:
                if (passwordEditText != null) {
                    passwordEditText.append("3");
                }
                break;
            case 4:
                if (passwordEditText != null) {
                    passwordEditText.append("4");
                }
                break;
            case 5:
                if (passwordEditText != null) {
                    passwordEditText.append("5");
                }
                break;
            case 6:
                if (passwordEditText != null) {
                    passwordEditText.append("6");
                }
                break;
            case 7:
                if (passwordEditText != null) {
                    passwordEditText.append("7");
                }
                break;
            case 8:
                if (passwordEditText != null) {
                    passwordEditText.append("8");
                }
                break;
            case 9:
                if (passwordEditText != null) {
                    passwordEditText.append("9");
                }
                break;
            // Backspace on empty text changes nothing, so the dots stay at zero.
            case -1: // this case should only happen by clicking back space
                if (passwordEditText != null) {
                    String pinText = passwordEditText.getText().toString();
                    if (pinText.length() > 0) {
                        StringBuilder stringBuilder = new StringBuilder(pinText);
                        stringBuilder.deleteCharAt(pinText.length()-1);
                        passwordEditText.setText(stringBuilder.toString());
                    }
                }
                break;
            // Codes outside -1..9 leave the text as it is.
            default:
                break;
        }
    }

    /**
     * Key-press path: reads the length after onT9KeyClicked has edited the text, updates the dots,
     * then plays a keyboard-tap haptic on the pressed key.
     */
    private void setLogin(
            final View currentView,
            final GradientDrawable pin1,
            final GradientDrawable pin2,
            final GradientDrawable pin3,
            final GradientDrawable pin4) {
        if (passwordEditText == null) {
            return;
        }
        String passwordText = passwordEditText.getText().toString();
        StringBuilder pinCodeBuilder = new StringBuilder(passwordText);
        int pinLength = pinCodeBuilder.length();
        setPinCode(pin1, pin2, pin3, pin4, pinLength);

        // The haptic runs after setPinCode, so on the fourth digit it follows the start of
        // processLogin.
        currentView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }

    /**
     * Restore path from saved state: takes the length directly and plays no haptic, since no key
     * was pressed.
     */
    private void setLogin(
            final GradientDrawable pin1,
            final GradientDrawable pin2,
            final GradientDrawable pin3,
            final GradientDrawable pin4,
            int pinLength) {
        setPinCode(pin1, pin2, pin3, pin4, pinLength);
    }

    /**
     * Colors dots 1..n with their position colors and the rest with the page background. Example:
     * length 2 colors dots 1 and 2 with pinCode_1 and pinCode_2 and dots 3 and 4 with the
     * background.
     */
    private void setPinCode(
            final GradientDrawable pin1,
            final GradientDrawable pin2,
            final GradientDrawable pin3,
            final GradientDrawable pin4,
            int pinLength) {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity == null) {
            return;
        }
        if (pin1 == null || pin2 == null || pin3 == null || pin4 == null) {
            return;
        }
        switch (pinLength) {
            case 0:
                pin1.setColor(ContextCompat.getColor(fragmentActivity, R.color.login_page_back_ground));
                pin2.setColor(ContextCompat.getColor(fragmentActivity, R.color.login_page_back_ground));
                pin3.setColor(ContextCompat.getColor(fragmentActivity, R.color.login_page_back_ground));
                pin4.setColor(ContextCompat.getColor(fragmentActivity, R.color.login_page_back_ground));
                break;
            case 1:
                pin1.setColor(ContextCompat.getColor(fragmentActivity, R.color.pinCode_1));
                pin2.setColor(ContextCompat.getColor(fragmentActivity, R.color.login_page_back_ground));
                pin3.setColor(ContextCompat.getColor(fragmentActivity, R.color.login_page_back_ground));
                pin4.setColor(ContextCompat.getColor(fragmentActivity, R.color.login_page_back_ground));
                break;
            case 2:
                pin1.setColor(ContextCompat.getColor(fragmentActivity, R.color.pinCode_1));
                pin2.setColor(ContextCompat.getColor(fragmentActivity, R.color.pinCode_2));
                pin3.setColor(ContextCompat.getColor(fragmentActivity, R.color.login_page_back_ground));
                pin4.setColor(ContextCompat.getColor(fragmentActivity, R.color.login_page_back_ground));
                break;
            case 3:
                pin1.setColor(ContextCompat.getColor(fragmentActivity, R.color.pinCode_1));
                pin2.setColor(ContextCompat.getColor(fragmentActivity, R.color.pinCode_2));
                pin3.setColor(ContextCompat.getColor(fragmentActivity, R.color.pinCode_3));
                pin4.setColor(ContextCompat.getColor(fragmentActivity, R.color.login_page_back_ground));
                break;
            // The fourth digit swaps the dots for the spinner before processLogin runs, so the
            // user sees progress while decryption and the network task start.
            case 4:
                pin1.setColor(ContextCompat.getColor(fragmentActivity, R.color.pinCode_1));
                pin2.setColor(ContextCompat.getColor(fragmentActivity, R.color.pinCode_2));
                pin3.setColor(ContextCompat.getColor(fragmentActivity, R.color.pinCode_3));
                pin4.setColor(ContextCompat.getColor(fragmentActivity, R.color.pinCode_4));
                if (loginPinCodeLayout != null) {
                    loginPinCodeLayout.setVisibility(View.INVISIBLE);
                }
                if (loginProcessBar != null) {
                    loginProcessBar.setVisibility(View.VISIBLE);
                }
                processLogin();
                break;
            // Lengths above 4 or below 0 change nothing.
            default:
                break;
        }
    }

    /**
     * Method to process Login after the pin value has been determined.
     */
    public void processLogin() {
        // Reads the typed digits, builds a 16-character key from them, and tries to decrypt the
        // stored config into a token.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (passwordEditText == null) {
            return;
        }
        String passwordText = passwordEditText.getText().toString();
        // The padding loop appends '1' at even lengths and prepends '0' at odd ones. Example:
        // "1234" takes 12 steps, 6 of each, and becomes "0000001234111111". Sixteen ASCII
        // characters give the 16-byte key AES-128 needs.
        StringBuilder pinCodeBuilder = new StringBuilder(passwordText);
        //pad the pin to a 16 character key
        while (pinCodeBuilder.length() < 16) {
            if (pinCodeBuilder.length() % 2 == 0) {
                pinCodeBuilder.append('1');
            } else {
                pinCodeBuilder.insert(0, '0');
            }
        }

        // The config is read again at login time rather than cached, so a config written after
        // view creation is used.
        String configJson = activity.getSharedPreferences(
                "VT_CONFIG",
                Context.MODE_PRIVATE).getString("config", null);
        // Without a config, a message is shown and the method returns before any decryption.
        if (configJson == null) {
            Toast.makeText(activity, R.string.app_not_configure, Toast.LENGTH_LONG).show();
            return;
        }
        // The Throwable catch covers bad padding, a token that is not a JWT, and any unchecked
        // error thrown inside process; every case clears the typed digits and resets the dots.
        try {
            String token = decrypt(pinCodeBuilder, configJson);
            // A wrong PIN can pass the padding check; what it opens is then no JWT.
            SignedJWT.parse(token);
            process(token);
        } catch (Throwable t) {
            android.util.Log.e(this.getClass().getSimpleName(), "Error decrypting", t);
            Toast.makeText(activity, getString(R.string.errorInvalidPin), Toast.LENGTH_SHORT).show();
            passwordEditText.setText("");
            passwordEditText.requestFocus();
            setDefaultPinColor(true);
        }
    }

    /**
     * Method to decrypt the passed in config stored in preferences using passed in pin code.
     *
     * @param pin Password for User.
     * @param toDecrypt Config to decrypt with given pin.
     * @return JWT Token decrypted from given pin and config.
     */
    private String decrypt(
            StringBuilder pin,
            String toDecrypt)
            throws NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            BadPaddingException,
            IllegalBlockSizeException {
        // key here holds the ciphertext, the Base64-decoded config bytes, not a key; malformed
        // Base64 makes Base64.decode throw IllegalArgumentException.
        byte[] key = Base64.decode(toDecrypt, Base64.DEFAULT);
        // getBytes uses the platform default charset; the padded PIN is all ASCII digits, so it
        // yields 16 bytes.
        SecretKey secretKey = new SecretKeySpec(pin.toString().getBytes(), "AES");
        // With the bare "AES" name, the cipher mode and padding are the provider's defaults for
        // that name.
        Cipher rijndael = Cipher.getInstance("AES");
        rijndael.init(Cipher.DECRYPT_MODE, secretKey);
        // A wrong key usually fails the padding check and throws BadPaddingException, which
        // processLogin catches.
        byte[] decrypted = rijndael.doFinal(key);
        // The decrypted bytes are read with the default charset, and the resulting text is
        // expected to be a serialized JWT.
        return new String(decrypted);
    }


    /**
     * Shared final step for the PIN path and securityLogin: shows a spinner, checks the network,
     * stores the token's claims and runs LoginProcess.
     */
    private void process(final String token) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The dialog can be cancelled by the user; resetLogin also cancels it once the redirect or
        // error timer finishes.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(getString(R.string.fingerprint_login_process_message));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        ConnectivityManager connectivityManager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        // With no connected network, the error timer is started and the method returns; that
        // timer's resetLoginWithError calls resetLogin, which closes the dialog.
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            loginErrorCountDownTimer.start();
            Toast.makeText(
                    activity,
                    "Error: No network connection available.",
                    Toast.LENGTH_LONG).show();
            Log.e(this.getClass().getSimpleName(), "No network connection available.");
            return;
        }
        try {
            // The token is parsed again here because securityLogin calls this method without the
            // parse check done in processLogin.
            SignedJWT signedJWT = SignedJWT.parse(token);
            JWTClaimsSet jwtClaimsSet = signedJWT.getJWTClaimsSet();
            OrbisApp orbisApp = (OrbisApp) (activity.getApplication());
            if (orbisApp == null) {
                return;
            }
            // getClaim returns null for a missing claim, and calling toString on it throws
            // NullPointerException, which this method does not catch; on the PIN path, the
            // Throwable catch in processLogin handles it.
            orbisApp.setDomain(jwtClaimsSet.getClaim("domain").toString());
            orbisApp.setUri(jwtClaimsSet.getClaim("uri").toString());
            orbisApp.setTokenId(token);
            // LoginProcess gets only a weak reference to the application object.
            WeakReference<OrbisApp> weakReference = new WeakReference<>(orbisApp);

            // The callback receives no result, so the redirect timer starts whenever the task
            // reports it has finished.
            new LoginProcess(
                    weakReference, new AsyncTaskResponse<Void>() {
                @Override
                public void processFinish(Void processFinishNull) {
                    processLoginCountDownTimer.start();
                }
            }).execute();
        } catch (ParseException pe) {
            // A token that does not parse as a JWT starts the same error timer and shows the
            // upgrade-needed message.
            loginErrorCountDownTimer.start();
            android.util.Log.e(this.getClass().getSimpleName(), "Couldn't parse JWT", pe);
            Toast.makeText(activity, getString(R.string.errorUpgradeNeeded), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cancelling the timer has no effect if it has already finished; the dialog is cancelled only
     * while it is showing.
     */
    private void resetLogin() {
        if (processLoginCountDownTimer != null) {
            processLoginCountDownTimer.cancel();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }

    }

    /**
     * Ends the current attempt and, when fingerprint login is on and usable, replaces this screen
     * with the fingerprint fragment and puts that change on the back stack.
     */
    private void resetLoginWithError() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        resetLogin();
        // The fragment is newly created, so its isAdded check in the condition below is false
        // until the commit.
        FingerprintFragment loginFragment = new FingerprintFragment();
        FingerprintManager fingerprintManager = activity.getSystemService(FingerprintManager.class);
        SharedPreferences mPref = activity.getSharedPreferences(SecurityLogin.TokenSetting, Context.MODE_PRIVATE);
        Boolean isFingerPrintSet = mPref.getBoolean(SecurityLogin.FINGERPRINT_BEEN_SET, false);
        if (isFingerPrintSet && fingerprintManager != null &&
                fingerprintManager.isHardwareDetected() &&
                fingerprintManager.hasEnrolledFingerprints() && !loginFragment.isAdded()) {
            loginFragment.setStage(Stage.LOGIN_FINGERPRINT);
            FragmentManager fragmentManager = ((FragmentActivity)activity).getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.main_content, loginFragment).addToBackStack(null).commit();
        }

    }

    /**
     * A RESULT_OK from the credential screen means the user has just authenticated, so tryDecrypt
     * is run again and the key should now initialize.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS:
                // Challenge completed, proceed with using cipher
                if (resultCode == Activity.RESULT_OK) {
                    tryDecrypt();
                } else {
                    // The user canceled or didn't complete the lock screen
                    // operation. Go to error/cancellation flow.
                    Toast.makeText(loginFragmentContext, "Authentication failed.", Toast.LENGTH_SHORT).show();
                }
        }
    }

    /**
     * Loads the Key Store AES key, builds an AES/CBC/PKCS7 cipher with the IV saved in
     * preferences, and passes it to showAlreadyAuthenticated.
     */
    private void tryDecrypt() {
        try {
            // keyStore.load(null) is needed before any lookup; the AndroidKeyStore provider takes
            // no input stream or password.
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Load the symmetric key from the Android Key Store
            SecretKey secretKey = (SecretKey) keyStore.getKey(SecurityLogin.KEY_NAME, null);
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            SharedPreferences mPref = loginFragmentContext.getSharedPreferences(SecurityLogin.TokenSetting, Context.MODE_PRIVATE);
            // The IV is stored as text and turned back into bytes by getByte; a missing entry
            // reads as "".
            String iv = mPref.getString(SecurityLogin.TOKEN_IV, "");
            byte[] ivData = getByte(iv);
            IvParameterSpec iv_param = new IvParameterSpec(ivData);
            // For a key that requires recent user authentication, init throws
            // UserNotAuthenticatedException; the catch below shows the device credential screen,
            // and its OK result calls this method again.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv_param);
            showAlreadyAuthenticated(cipher);
        } catch (UserNotAuthenticatedException e) {
            // User is not authenticated, let's authenticate with device credentials.
            showAuthenticationScreen();
            Log.d(this.getClass().getSimpleName()," User is not authenticated", e);
        } catch (KeyPermanentlyInvalidatedException e) {
            // This happens if the lock screen has been disabled or reset after the key was
            // generated.
            Toast.makeText(loginFragmentContext, getString(R.string.login_set_request_message),
                    Toast.LENGTH_LONG).show();

        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException
                | InvalidAlgorithmParameterException e) {
            // Other key-store and cipher setup failures are only logged, so the user sees no
            // message for them.
            Log.d(this.getClass().getSimpleName(), getString(R.string.fingerprint_login_decrypt_error), e);
        }
    }

    /**
     * Rebuilds a byte array from its stored text form; null or empty input returns null.
     */
    private byte[] getByte(String str){
        if (str == null || str.isEmpty()) {
            return null;
        }
        // The type of ivData here is byte[]
        String regex = getString(R.string.string_splitter);
        // The first and last characters are dropped without being checked, so the stored text must
        // have one wrapper character at each end.
        String strip = str.substring(1, str.length()-1);
        String[] strSplit = strip.split(regex);
        byte[] ivData = new byte[strSplit.length];
        for (int i = 0; i < ivData.length; ++i) {
            // Each trimmed piece must be a signed decimal byte from -128 to 127; anything else
            // throws NumberFormatException.
            ivData[i] = Byte.parseByte(strSplit[i].trim());
        }
        return ivData;
    }
    /**
     * createConfirmDeviceCredentialIntent returns null when no secure lock screen is set, and then
     * nothing is started.
     */
    private void showAuthenticationScreen() {
        // Create the Confirm Credentials screen with the default title and description.
        Intent intent = fingerprintKeyguardManager.createConfirmDeviceCredentialIntent(null, null);
        if (intent != null) {
            startActivityForResult(intent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS);
        }
    }
    /**
     * Decrypts the ciphertext stored under Token_ID with the ready cipher and hands the text to
     * securityLogin, which passes it to process.
     */
    private void showAlreadyAuthenticated(Cipher cipher) {

        SharedPreferences mPref = loginFragmentContext.getSharedPreferences(SecurityLogin.TokenSetting, Context.MODE_PRIVATE);
        // A missing entry reads as "", which getByte turns into null before doFinal.
        String encrypted = mPref.getString(SecurityLogin.Token_ID, "");
        byte[] encryptedData = getByte(encrypted);
        try {
            byte[] decryptedData = cipher.doFinal(encryptedData);

            String s = new String(decryptedData);
            securityLogin(s);

        } catch (BadPaddingException |IllegalBlockSizeException e) {
            // Padding and block-size failures are rethrown unchecked, and tryDecrypt does not
            // catch RuntimeException, so they propagate to its caller.
            throw new RuntimeException(e);
        }

    }
    /**
     * This is to receive a string from other fragment
     */



    public void securityLogin(String s) {
        String token = s;
        process(token);

    }


    /**
     * The host must be a LoginActivity, since both casts below throw ClassCastException for any
     * other context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        loginActivityContext = (LoginActivity) context;
        loginFragmentContext=(FragmentActivity) context;

    }
}
