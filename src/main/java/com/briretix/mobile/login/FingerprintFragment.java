/*
 * Drives fingerprint login and fingerprint setup inside the login activity, switching behaviour on
 * the stage set before the fragment is shown. The FingerprintUiHelper listens for a finger and
 * calls back here, and a success runs processFingerprint. In SET_FINGERPRINT it encrypts the token
 * with an AES/CBC/PKCS7 cipher keyed by SecurityLogin.KEY_NAME in the Android keystore and saves
 * the ciphertext and IV to shared preferences; in LOGIN_FINGERPRINT it decrypts them back. A
 * decrypted token is parsed as a JWT, its claims are put on the application object, and a
 * LoginProcess task runs, after which a timer asks the activity to redirect. When the keystore
 * demands recent user authentication, the device credential screen is shown and its OK result
 * reruns the same step.
 */
package com.briretix.mobile.login;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.tasks.AsyncTaskResponse;
import com.briretix.mobile.tasks.LoginProcess;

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
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Fingerprint manual for Orbis app
 */
public class FingerprintFragment extends Fragment implements FingerprintUiHelper.Callback {

    /**
     * Request code for the device credential screen; onActivityResult reruns processFingerprint
     * only for this code together with RESULT_OK.
     */
    private static final int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS = 1;
    /**
     * How long, in milliseconds, an error message stays before mResetErrorTextRunnable restores
     * the stage hint.
     */
    private static final long ERROR_TIMEOUT_MILLIS = 1000;
    private ProgressDialog progressDialog;
    /**
     * Same object as loginActivityContext; both are set in onAttach and stay null until then, so
     * onCreateView returns a bare view if it is missing.
     */
    private FragmentActivity fingerprintFragmentContext;
    private LoginActivity loginActivityContext;
    private TextView fingerprintErrorTextView;
    /**
     * Crypto object wrapping the cipher most recently built by tryEncrypt or tryDecrypt; it is
     * null until one of them runs and is handed to the helper on each resume.
     */
    private FingerprintManager.CryptoObject fingerCrypt;
    private FingerprintUiHelper mFingerprintUiHelper;
    private KeyguardManager mKeyguardManager;
    private CountDownTimer processLoginCountDownTimer;
    private CountDownTimer loginErrorCountDownTimer;
    private ImageView fingerprintIcon;
    private LinearLayout fingerprintLogo;
    private LinearLayout fingerprintAuthentication;
    private TextView fingerprintAuthenticationText;

    /**
     * Plain token from the fragment arguments, used only when encrypting in the setup stage.
     */
    private String token;

    /**
     * Chooses between login and setup; it must be set with setStage before the view is created,
     * since onCreateView, the error text reset and processFingerprint all switch on it.
     */
    private Stage stage;

    public FingerprintFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retains the instance across configuration changes so stage, token and the timers
        // survive; onAttach refreshes the activity references on the new host.
        setRetainInstance(true);

        //Set timer notify login activity
        processLoginCountDownTimer = new CountDownTimer(300, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                loginActivityContext.processRedirect();
                resetLogin();
            }
        };
        //Set timer to reset fragment
        loginErrorCountDownTimer = new CountDownTimer(500, 300) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                resetLoginWithError();
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // The helper exists only after onCreateView ran with an attached activity.
        if (mFingerprintUiHelper == null) {
            return;
        }
        try {
            // fingerCrypt may still be null here if no cipher has been built yet; an
            // IllegalArgumentException from the helper is logged rather than ending the resume.
            mFingerprintUiHelper.startListening(fingerCrypt);
        } catch (IllegalArgumentException e) {
            Log.e(this.getClass().getSimpleName(), "startListening", e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mFingerprintUiHelper == null) {
            return;
        }
        // Stops the sensor while paused and hides the alternate button that onError showed;
        // onResume starts listening again but does not show the button again.
        mFingerprintUiHelper.stopListening();
        if (fingerprintAuthentication == null) {
            return;
        }
        fingerprintAuthentication.setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);
        Activity activity;
        if ((activity = getActivity()) == null) {
            return v;
        }

        if (fingerprintFragmentContext == null) {
            return v;
        }

        //Hide soft input
        InputMethodManager imm = (InputMethodManager) fingerprintFragmentContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            View view = activity.getCurrentFocus();
            if (view != null) {
                IBinder binder = view.getWindowToken();
                if (binder != null) {
                    imm.hideSoftInputFromWindow(binder, 0);
                }
            }
        }

        Bundle bundle = this.getArguments();
        // The token argument is optional; without it tryEncrypt shows a not-configured toast and
        // fails.
        if (bundle != null && bundle.containsKey(SecurityLogin.TOKEN)) {
            token = bundle.getString(SecurityLogin.TOKEN);
        }

        mKeyguardManager = (KeyguardManager) fingerprintFragmentContext.getSystemService(Context.KEYGUARD_SERVICE);
        fingerprintIcon = v.findViewById(R.id.fingerprint_icon);
        fingerprintErrorTextView = v.findViewById(R.id.fingerprint_status);
        // The helper drives the icon and reports back through the Callback methods of this
        // fragment.
        mFingerprintUiHelper = new FingerprintUiHelper(fingerprintFragmentContext.getSystemService(FingerprintManager.class), fingerprintIcon, this);

        fingerprintLogo = v.findViewById(R.id.fingerprint_logo);

        fingerprintAuthentication = v.findViewById(R.id.fingerprint_other_Authentication);
        fingerprintAuthenticationText = v.findViewById(R.id.fingerprint_Authentication_text);
        if (fingerprintAuthentication != null) {
            // This button is made visible only by onError; pressing it retries the current stage,
            // which can lead to the device credential screen.
            fingerprintAuthentication.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    processFingerprint(stage);
                }
            });
        }

        //Set up each fragment view
        if (stage != null && fingerprintFragmentContext != null && fingerprintLogo != null && fingerprintErrorTextView != null) {
            switch (stage) {
                case LOGIN_FINGERPRINT:
                    fingerprintLogo.setVisibility(View.VISIBLE);
                    fingerprintFragmentContext.setTitle(R.string.drawer_fingerprint_login);
                    fingerprintErrorTextView.setText(fingerprintErrorTextView.getResources().getString(R.string.fingerprint_login_hint));
                    break;
                case SET_FINGERPRINT:
                    fingerprintLogo.setVisibility(View.GONE);
                    fingerprintFragmentContext.setTitle(R.string.drawer_fingerprint_set_up);
                    fingerprintErrorTextView.setText(fingerprintErrorTextView.getResources().getString(R.string.fingerprint_set_up_hint));
                    break;
            }
        }

        return v;
    }

    @Override
    public void onAuthenticated() {
        // Marks success in the UI first, then runs the stage's crypto step with a freshly built
        // cipher.
        onAuthenticationSucceeded();
        processFingerprint(stage);
    }

    @Override
    public void onAuthenticationFailed() {
        showError(getString(R.string.fingerprint_not_recognized));
    }

    @Override
    public void onError() {
        // After an unrecoverable sensor error, listening stops and the alternate button is shown
        // with text for the current stage.
        if (mFingerprintUiHelper != null) {
            mFingerprintUiHelper.stopListening();
        }
        if (fingerprintAuthentication != null) {
            fingerprintAuthentication.setVisibility(View.VISIBLE);
        }
        if (fingerprintAuthenticationText != null && stage != null) {
            switch (stage) {
                case LOGIN_FINGERPRINT:
                    fingerprintAuthenticationText.setText(R.string.fingerprint_login_authentication);
                    break;
                case SET_FINGERPRINT:
                    fingerprintAuthenticationText.setText(R.string.fingerprint_set_up_authentication);
                    break;
            }
        }
    }

    /**
     * Set the stage for the fragment
     *
     * @param stage
     */
    public void setStage(Stage stage) {
        this.stage = stage;

    }

    /**
     * Set up phone and token encrypt
     * This method set up Token Settings
     *
     * @return true if success else false
     */
    private boolean tryEncrypt() {
        // Looks up the keystore secret key, initialises the cipher for encryption, which picks a
        // fresh IV, and stores the encrypted token. It returns true only when every step succeeds
        // and a token was present; each caught failure returns false after a log entry, a toast or
        // the credential screen.
        try {
            KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
            keystore.load(null);
            SecretKey key = (SecretKey) keystore.getKey(SecurityLogin.KEY_NAME, null);
            Cipher defaultCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // The crypto object is built before init, so fingerCrypt refers to this cipher even
            // when init throws.
            fingerCrypt = new FingerprintManager.CryptoObject(defaultCipher);
            defaultCipher.init(Cipher.ENCRYPT_MODE, key);
            showAlreadyAuthenticatedEncrypt(defaultCipher);
            // showAlreadyAuthenticatedEncrypt returns quietly on a null token, so this check turns
            // that case into a failure.
            if (token == null) {
                return false;
            }
        } catch (UserNotAuthenticatedException e) {
            Log.d(getClass().getSimpleName(), " User is not authenticated", e);
            // Thrown by init when the keystore requires recent user authentication; the credential
            // screen follows, and its OK result retries through onActivityResult.
            showAuthenticationScreen();
            return false;
        } catch (KeyPermanentlyInvalidatedException e) {
            Toast.makeText(fingerprintFragmentContext,
                    "Keys are invalidated after created \n"
                            + e.getMessage(),
                    Toast.LENGTH_LONG).show();
            return false;
        } catch (BadPaddingException | IllegalBlockSizeException | KeyStoreException | CertificateException
                | UnrecoverableKeyException | IOException exception) {
            Log.d(getClass().getSimpleName(), "Cannot encrypt the token", exception);
            return false;
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException e) {
            Log.d(getClass().getSimpleName(), "Cannot encrypt the token", e);
            return false;
        }
        return true;
    }

    /**
     * Process the token and user cipher
     */
    private void tryDecrypt() {
        // Mirrors tryEncrypt: it builds the same cipher in decrypt mode with the IV saved during
        // setup, then decrypts and logs in. Failures end in a log entry or a toast, and nothing is
        // returned.
        try {
            KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
            keystore.load(null);
            SecretKey key = (SecretKey) keystore.getKey(SecurityLogin.KEY_NAME, null);
            // Set up Cipher
            Cipher defaultCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            fingerCrypt = new FingerprintManager.CryptoObject(defaultCipher);
            //Get IV from token settings
            SharedPreferences tokenSettings = fingerprintFragmentContext.getSharedPreferences(SecurityLogin.TokenSetting, Context.MODE_PRIVATE);
            // The IV is read back from its Arrays.toString form; an empty preference gives null
            // from getByte.
            byte[] iv = getByte(tokenSettings.getString(SecurityLogin.TOKEN_IV, ""));
            defaultCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            showAlreadyAuthenticated(defaultCipher);
        } catch (UserNotAuthenticatedException e) {
            Log.e(getClass().getSimpleName(), "User Not Authenticated", e);
            // User has not been authenticated in the last few seconds. Ask the user to authenticate.
            showAuthenticationScreen();
        } catch (KeyPermanentlyInvalidatedException e) {
            // The key can no longer be used, so the user is asked to set fingerprint login up
            // again.
            Toast.makeText(fingerprintFragmentContext, getString(R.string.login_set_request_message), Toast.LENGTH_LONG).show();
        } catch (UnrecoverableKeyException e) {
            Toast.makeText(fingerprintFragmentContext, R.string.app_not_configure, Toast.LENGTH_LONG).show();
        } catch (KeyStoreException | CertificateException | IOException
                | NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException e) {
            Log.e(getClass().getSimpleName(), "Cannot decrypt the token", e);
        }
    }

    /**
     * Shows if the user has already been authenticated.
     * The encrypt token will be stored in the shared preference
     *
     * @param cipher Cipher
     */
    private void showAlreadyAuthenticatedEncrypt(Cipher cipher) throws BadPaddingException, IllegalBlockSizeException {
        // Encrypts the token bytes in the platform default charset and saves the ciphertext and IV
        // as Arrays.toString text, plus the flag that resetLoginWithError reads to decide whether
        // fingerprint login is available. apply writes asynchronously.
        if (token == null) {
            Toast.makeText(fingerprintFragmentContext, R.string.app_not_configure, Toast.LENGTH_LONG).show();
            return;
        }
        byte[] encrypt = cipher.doFinal(token.getBytes());

        //Set values
        SharedPreferences sharedPreferences = fingerprintFragmentContext.getSharedPreferences(SecurityLogin.TokenSetting, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SecurityLogin.Token_ID, Arrays.toString(encrypt));
        // The IV is taken from the cipher that just encrypted; decryption needs this exact IV.
        editor.putString(SecurityLogin.TOKEN_IV, Arrays.toString(cipher.getIV()));
        editor.putBoolean(SecurityLogin.FINGERPRINT_BEEN_SET, true);
        editor.apply();
    }

    /**
     * Shows if the user has already been authenticated.
     *
     * @param cipher Cipher
     */
    private void showAlreadyAuthenticated(Cipher cipher) {
        try {
            // Reads the stored ciphertext, decrypts it with the caller's cipher and hands the text
            // to the login flow; a wrong key, wrong IV or damaged ciphertext typically surfaces as
            // BadPaddingException and becomes a not-configured toast.
            byte[] token = cipher.doFinal(getByte(fingerprintFragmentContext.getSharedPreferences(SecurityLogin.TokenSetting,
                    Context.MODE_PRIVATE).getString(SecurityLogin.Token_ID, "")));
            securityLogin(new String(token));
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            Toast.makeText(fingerprintFragmentContext, R.string.app_not_configure, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Get byte from string
     *
     * @param string byte string
     * @return byte array
     */
    private byte[] getByte(String string) {
        // Reverses Arrays.toString by stripping the brackets, splitting on the splitter resource
        // and parsing each trimmed piece. For "[12, -3, 7]" the inner text is "12, -3, 7", which
        // gives {12, -3, 7} when the splitter matches the ", " that Arrays.toString writes. Null
        // or empty input returns null.
        if (string == null || string.isEmpty()) {
            return null;
        }

        String splitter = fingerprintFragmentContext.getString(R.string.string_splitter);
        String stringExtracted = string.substring(1, string.length() - 1);
        String[] byteValues = stringExtracted.split(splitter);
        byte[] bytes = new byte[byteValues.length];

        for (int i = 0, len = bytes.length; i < len; i++) {
            // A piece that is not a number in -128..127 makes Byte.parseByte throw
            // NumberFormatException.
            bytes[i] = Byte.parseByte(byteValues[i].trim());
        }
        return bytes;
    }

    /**
     * Process the login
     *
     * @param token login token
     */
    public void securityLogin(String token) {
        // Public entry point to the login flow; it only delegates to process.
        process(token);
    }

    /**
     * Process login auth and activity redirect
     *
     * @param token login token
     */
    private void process(String token) {
        // Shows a spinner and checks connectivity. It then reads the domain and uri claims from
        // the token as a signed JWT, stores them with the raw token on the application, and runs
        // LoginProcess.
        Activity activity;
        if ((activity = getActivity()) == null) {
            return;
        }
        // The dialog stays open until resetLogin dismisses it, through either the success timer or
        // the error timer; the user can also cancel it.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(getString(R.string.fingerprint_login_process_message));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        ConnectivityManager connectivityManager = (ConnectivityManager)
                activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (connectivityManager != null) {
            activeNetwork = connectivityManager.getActiveNetworkInfo();
        }
        // With no active connected network, the error timer rebuilds the screen after 500 ms.
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            loginErrorCountDownTimer.start();
            Toast.makeText(activity, "Error: No network connection available.", Toast.LENGTH_LONG).show();
            Log.e(getClass().getSimpleName(), "No network connection available.");
            return;
        }

        SignedJWT signedJWT;
        try {
            signedJWT = SignedJWT.parse(token);

            JWTClaimsSet jwtClaimsSet = signedJWT.getJWTClaimsSet();

            OrbisApp app = (OrbisApp) activity.getApplication();
            if (app == null) {
                return;
            }
            app.setDomain(jwtClaimsSet.getClaim("domain").toString());
            app.setUri(jwtClaimsSet.getClaim("uri").toString());
            app.setTokenId(token);

            // The task receives only a weak reference to the application.
            WeakReference<OrbisApp> appWeakReference = new WeakReference<>(app);

            LoginProcess process = new LoginProcess(appWeakReference, new AsyncTaskResponse<Void>() {
                @Override
                public void processFinish(Void output) {
                    // On completion, the 300 ms timer delays the redirect and the dialog
                    // dismissal.
                    processLoginCountDownTimer.start();
                }
            });
            process.execute();
        } catch (ParseException e) {
            // A token that cannot be parsed as a JWT is handled like a network error and resets
            // the screen.
            loginErrorCountDownTimer.start();
            Log.e(this.getClass().getSimpleName(), "Couldn't parse JWT", e);
            Toast.makeText(activity, getString(R.string.errorUpgradeNeeded), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Switches icon and text to the success look and cancels any pending error reset so it cannot
     * overwrite the success message.
     */
    public void onAuthenticationSucceeded() {
        Activity activity;
        if ((activity = getActivity()) == null) {
            return;
        }
        if (fingerprintErrorTextView == null || fingerprintIcon == null) {
            return;
        }
        fingerprintErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        fingerprintIcon.setImageResource(R.drawable.ic_fingerprint_success);
        fingerprintErrorTextView.setTextColor(activity.getColor(R.color.fingerprint_success_color));
        fingerprintErrorTextView.setText(getString(R.string.fingerprint_success));
    }

    /**
     * Shows the error in warning colour and schedules the hint to return after
     * ERROR_TIMEOUT_MILLIS. Removing the earlier callback first restarts the window, so failures
     * at 0 ms and 600 ms leave the error shown until 1600 ms.
     */
    private void showError(CharSequence error) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (fingerprintErrorTextView == null || fingerprintIcon == null) {
            return;
        }
        fingerprintErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        fingerprintIcon.setImageResource(R.drawable.ic_fingerprint_error);
        fingerprintErrorTextView.setTextColor(activity.getColor(R.color.fingerprint_warning_color));
        fingerprintErrorTextView.setText(error);
        fingerprintErrorTextView.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
    }

    // Show the confirm credentials screen to authenticate the user with PIN / Pattern / Password
    private void showAuthenticationScreen() {
        // Listening is stopped before the credential screen opens; onResume starts it again when
        // the fragment returns.
        if (mFingerprintUiHelper != null) {
            mFingerprintUiHelper.stopListening();
        }

        if (mKeyguardManager == null) {
            return;
        }

        // Null title and description give the system default text; the intent is null when no
        // secure lock screen is set, and then nothing happens.
        Intent intent = mKeyguardManager.createConfirmDeviceCredentialIntent(null, null);
        if (getActivity() != null) {
            if (intent != null) {
                startActivityForResult(intent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS);
            }
        }
    }

    /**
     * Process fingerprint with the stages
     *
     * @param stage current stage
     */
    private void processFingerprint(Stage stage) {
        // Runs the crypto step of the current stage: decrypt and log in, or encrypt, save and go
        // to the login form. A null stage does nothing.
        if (stage == null) {
            return;
        }
        boolean cipherSet;
        switch (stage) {
            case LOGIN_FINGERPRINT:
                tryDecrypt();
                break;
            case SET_FINGERPRINT:
                cipherSet = tryEncrypt();
                if (cipherSet) {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    OrbisApp app = (OrbisApp) activity.getApplication();
                    if (app == null) {
                        return;
                    }
                    LoginFragment loginFragment = new LoginFragment();
                    FragmentManager fragmentManager = fingerprintFragmentContext.getSupportFragmentManager();
                    // Pending transactions are flushed first so findFragmentById sees the real
                    // current fragment.
                    fragmentManager.executePendingTransactions();
                    if (fragmentManager.findFragmentById(R.id.main_content) instanceof LoginFragment) { // if the fragment is already in container
                        return;
                    }

                    // popBackStack is asynchronous, so the count stays the same while the loop
                    // runs and one pop is queued for each entry.
                    for (int i = 0; i < fragmentManager.getBackStackEntryCount(); ++i) {
                        fragmentManager.popBackStack();
                    }

                    fragmentManager.beginTransaction()
                            .replace(R.id.main_content, loginFragment)
                            .commit();

                    // Marks the login item in the drawer to match the newly shown login form.
                    NavigationView navigationView = activity.findViewById(R.id.login_nav_view);
                    navigationView.setCheckedItem(R.id.login_nav_login_tag);
                } else {
                    // Covers every false return from tryEncrypt, including the credential-screen
                    // case, whose retry comes later through onActivityResult.
                    Toast.makeText(fingerprintFragmentContext, "Authentication failed.", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Restores the hint colour, the stage hint text and the default icon after an error.
     */
    private Runnable mResetErrorTextRunnable = new Runnable() {
        @Override
        public void run() {
            Activity activity;
            if ((activity = getActivity()) == null) {
                return;
            }
            if (fingerprintErrorTextView != null && stage != null) {
                fingerprintErrorTextView.setTextColor(activity.getColor(R.color.fingerprint_hint_color));
                switch (stage) {
                    case LOGIN_FINGERPRINT:
                        fingerprintErrorTextView.setText(getString(R.string.fingerprint_login_hint));
                        break;
                    case SET_FINGERPRINT:
                        fingerprintErrorTextView.setText(getString(R.string.fingerprint_set_up_hint));
                        break;
                }
            }
            if (fingerprintIcon != null) {
                fingerprintIcon.setImageResource(R.drawable.ic_fp_40px);
            }
        }
    };

    /**
     * Rest and dismiss the progress dialog
     */
    private void resetLogin() {
        // Cancelling is harmless after the timer has finished; the dismiss exception is caught
        // because the dialog's window may already be detached.
        if (processLoginCountDownTimer != null) {
            processLoginCountDownTimer.cancel();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException iae) {
                Log.e(this.getClass().getSimpleName(), "progress dialog dismiss exception");
            }
        }
    }

    /**
     * If error happened, reset the fragment
     */
    private void resetLoginWithError() {
        // Dismisses the dialog, then replaces the main content with a new login-stage fingerprint
        // fragment when the setup flag is saved and the device has fingerprint hardware with
        // enrolled prints. Otherwise the screen is left as it is once the dialog closes.
        Activity activity;
        if ((activity = getActivity()) == null) {
            return;
        }
        resetLogin();
        FingerprintFragment fingerprintFragment = new FingerprintFragment();
        FingerprintManager fingerprintManager = activity.getSystemService(FingerprintManager.class);
        SharedPreferences sharedPreferences = activity.getSharedPreferences(SecurityLogin.TokenSetting, Context.MODE_PRIVATE);
        boolean beenSet = sharedPreferences.getBoolean(SecurityLogin.FINGERPRINT_BEEN_SET, false);
        if (beenSet && fingerprintManager != null &&
                fingerprintManager.isHardwareDetected() &&
                fingerprintManager.hasEnrolledFingerprints()
                && !fingerprintFragment.isAdded()) {
            fingerprintFragment.setStage(Stage.LOGIN_FINGERPRINT);
            FragmentTransaction fingerprintTransaction = ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
            try {
                // commit throws IllegalStateException after the activity has saved its state, so
                // the same replace is retried with commitAllowingStateLoss.
                fingerprintTransaction.replace(R.id.main_content, fingerprintFragment).commit();
            } catch (IllegalStateException e) {
                ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_content, fingerprintFragment).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the credential screen retries the stage; any other result
        // does nothing.
        if (requestCode == REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS) {
            if (resultCode == Activity.RESULT_OK) {
                processFingerprint(stage);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be both a LoginActivity and a FragmentActivity, or one of these casts
        // throws ClassCastException.
        loginActivityContext = (LoginActivity) context;
        fingerprintFragmentContext = (FragmentActivity) context;
    }

}
