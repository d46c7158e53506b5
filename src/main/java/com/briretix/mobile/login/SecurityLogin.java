/*
 * Runs a four-digit PIN pad that unlocks a stored configuration and hands the result to the
 * fingerprint set-up screen. Each key press first updates the PIN text field through
 * onT9KeyClicked, then setLogin and setPinCode recolor four dots by the field's length. At length
 * 4 the PIN is padded to a 16-character AES key, used to decrypt the Base64 value stored under
 * "config" in the "VT_CONFIG" preferences, and the result is checked by parsing it as a signed
 * JWT. On success confirmAction opens FingerprintFragment with that token; on failure the entry
 * resets and the forgot-PIN flag on OrbisApp is set. onAttach must run before onCreateView,
 * because most methods use the host activity it stores.
 */
package com.briretix.mobile.login;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.no.ime.edittext.NoImeEditText;
import com.nimbusds.jwt.SignedJWT;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.ParseException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Fragment holding the PIN keypad. State lives in the PIN text field, the four dot views and the
 * decrypted token, and the application-wide flags on OrbisApp.
 */
public class SecurityLogin extends Fragment {

    /**
     * The digits typed so far. onT9KeyClicked is the only method here that adds digits, and its
     * length drives the dot colors and the decrypt attempt.
     */
    private NoImeEditText fingerprintPinCode;
    /**
     * Host activity stored by onAttach. It is used for colors, toasts, preferences and fragment
     * transactions, so it must be set before onCreateView runs.
     */
    private FragmentActivity securityLoginContext;
    /**
     * Link back to pairing. It is hidden unless OrbisApp's forgot flag is set, and it is shown
     * again after a failed PIN.
     */
    private TextView fingerprintForgotPin;

    /**
     * Time window after user authentication during which the Keystore key from createKey may be
     * used.
     */
    private static final int AUTHENTICATION_DURATION_SECONDS = 2;

    /**
     * Each key is built by concatenating a Class, which calls Class.toString(). The result
     * therefore starts with "class " followed by the full class name and the suffix.
     */
    public static final String TokenSetting =  SecurityLogin.class + ".TokenSetting";
    public static final String FINGERPRINT_BEEN_SET =  SecurityLogin.class + ".FINGERPRINT_BEEN_SET";
    /**
     * Alias of the Android Keystore key generated by createKey.
     */
    public static final String KEY_NAME =  SecurityLogin.class + ".TOKEN";
    public static final String Token_ID = SecurityLogin.class + ".Token_ID";
    public static final String TOKEN_IV =  SecurityLogin.class + ".TOKEN_IV";
    /**
     * Bundle key under which confirmAction passes the decrypted token to FingerprintFragment.
     * Unlike its neighbours, it has no dot before the suffix.
     */
    public static final String TOKEN = SecurityLogin.class + "TOKEN";
    /**
     * Decrypted configuration text. It is set only by a length-4 entry, and it is nulled when
     * decryption or JWT parsing fails.
     */
    private String token;
    public static final String AndroidKeyStore = "AndroidKeyStore";

    /**
     * Used both as the SecretKeySpec algorithm and as the Cipher transformation. The provider
     * therefore picks its default mode and padding for plain AES.
     */
    private static final String ALGORITHM = "AES";

    /**
     * The four PIN dots. They are kept as fields so setDefaultPinColor can reset their backgrounds
     * outside onCreateView.
     */
    private View pinCode_1;
    private View pinCode_2;
    private View pinCode_3;
    private View pinCode_4;

    /**
     * Inflates the keypad and wires every key to the same two steps: edit the text, then redraw
     * the dots. A saved dot count is restored before the listeners are attached.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup containter, Bundle savedInstantState){
        View v = layoutInflater.inflate(R.layout.security_login_page, containter, false);
        final GradientDrawable pinCodeShape1;
        final GradientDrawable pinCodeBackground2;
        final GradientDrawable pinCodeBackground3;
        final GradientDrawable pinCodeBackground4;

        final Activity mOrbisAppContext = getActivity();
        // When detached from an activity, the bare inflated view is returned with no keypad
        // listeners, so key presses do nothing.
        if(mOrbisAppContext == null){

            return v;
        }

        OrbisApp orbisApp = (OrbisApp)mOrbisAppContext.getApplication();
        if(orbisApp == null){
            return v;
        }
        securityLoginContext.setTitle(R.string.drawer_fingerprint_set_up);

        // Runs on every view creation. If the Keystore rejects the key parameters, createKey
        // itself navigates to LoginFragment.
        createKey();
        fingerprintPinCode = v.findViewById(R.id.fingerprint_pinCode);
        fingerprintForgotPin = v.findViewById(R.id.fingerprint_forgotPin);

        // The forgot flag lives on OrbisApp rather than in this fragment. A failure recorded by
        // setDefaultPinColor therefore keeps the link visible when the view is rebuilt.
        if(fingerprintForgotPin != null && orbisApp.isPasswordForgotFlag()){
            fingerprintForgotPin.setVisibility(View.VISIBLE);
        }

        if (fingerprintForgotPin != null) {
            fingerprintForgotPin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Activity mOrbisAppContext = getActivity();
                    if(mOrbisAppContext == null){

                        return;
                    }

                    OrbisApp orbisApp = (OrbisApp)mOrbisAppContext.getApplication();
                    if(orbisApp == null){
                        return;
                    }

                    orbisApp.setPasswordForgotFlag(false);

                    // Back to Pairing page
                    Fragment fm = new PairingFragment();

                    // Pending transactions are flushed first, so findFragmentById reflects any
                    // committed switch. A second tap while pairing is already shown then adds
                    // nothing.
                    FragmentManager fragmentManager = securityLoginContext.getSupportFragmentManager();
                    fragmentManager.executePendingTransactions();
                    if(fragmentManager.findFragmentById(R.id.main_content) instanceof PairingFragment){
                        return;
                    }
                    // This replace is not added to the back stack, so Back does not return to the
                    // PIN pad.
                    fragmentManager.beginTransaction().replace(R.id.main_content, fm).commit();

                }
            });
        }
        ImageView backSpaceButton = (ImageView) v.findViewById(R.id.number_keyboard_back_space);
        TextView btnNum_0 = (TextView) v.findViewById(R.id.fingerprint_number_keyboard_num_0);
        TextView btnNum_1 = (TextView) v.findViewById(R.id.fingerprint_number_keyboard_num_1);
        TextView btnNum_2 = (TextView) v.findViewById(R.id.fingerprint_number_keyboard_num_2);
        TextView btnNum_3 = (TextView) v.findViewById(R.id.fingerprint_number_keyboard_num_3);
        TextView btnNum_4 = (TextView) v.findViewById(R.id.fingerprint_number_keyboard_num_4);
        TextView btnNum_5 = (TextView) v.findViewById(R.id.fingerprint_number_keyboard_num_5);
        TextView btnNum_6 = (TextView) v.findViewById(R.id.fingerprint_number_keyboard_num_6);
        TextView btnNum_7 = (TextView) v.findViewById(R.id.fingerprint_number_keyboard_num_7);
        TextView btnNum_8 = (TextView) v.findViewById(R.id.fingerprint_number_keyboard_num_8);
        TextView btnNum_9 = (TextView) v.findViewById(R.id.fingerprint_number_keyboard_num_9);

        pinCode_1 = (View) v.findViewById(R.id.fingerprint_pinCode_1);
        pinCode_2 = (View) v.findViewById(R.id.fingerprint_pinCode_2);
        pinCode_3 = (View) v.findViewById(R.id.fingerprint_pinCode_3);
        pinCode_4 = (View) v.findViewById(R.id.fingerprint_pinCode_4);

        // These casts assume each dot's background drawable is a GradientDrawable; any other
        // background type throws ClassCastException here.
        pinCodeShape1 = (GradientDrawable) pinCode_1.getBackground();
        pinCodeBackground2 = (GradientDrawable) pinCode_2.getBackground();
        pinCodeBackground3 = (GradientDrawable) pinCode_3.getBackground();
        pinCodeBackground4 = (GradientDrawable) pinCode_4.getBackground();

        // All four dots start in the page background color, which is the empty-entry state.
        pinCodeShape1.setColor(ContextCompat.getColor(securityLoginContext,R.color.login_page_back_ground));
        pinCodeBackground2.setColor(ContextCompat.getColor(securityLoginContext,R.color.login_page_back_ground));
        pinCodeBackground3.setColor(ContextCompat.getColor(securityLoginContext,R.color.login_page_back_ground));
        pinCodeBackground4.setColor(ContextCompat.getColor(securityLoginContext,R.color.login_page_back_ground));

        // Only the PIN length is saved (see onSaveInstanceState). This redraws that many dots
        // through the overload without haptics. A saved count of 4 also reaches the decrypt path
        // in setPinCode.
        if (savedInstantState != null && savedInstantState.containsKey("pin")){
            setLogin(pinCodeShape1, pinCodeBackground2, pinCodeBackground3, pinCodeBackground4, savedInstantState.getInt("pin"));
        }

        // A second forgot-PIN view, shown under the same flag but with no click handler attached
        // here.
        TextView forgotPin = (TextView) v.findViewById(R.id.forgotPin);
        if(forgotPin != null && orbisApp.isPasswordForgotFlag()){
            forgotPin.setVisibility(View.VISIBLE);
        }

        // Each key listener calls onT9KeyClicked before setLogin. setLogin reads the field length
        // after the edit, so swapping the order would color the dots one step behind.
        if (backSpaceButton != null) {
            backSpaceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onT9KeyClicked(-1);
                    setLogin(view,pinCodeShape1, pinCodeBackground2, pinCodeBackground3, pinCodeBackground4);
                }
            });
        }
        if (btnNum_0 != null) {
            btnNum_0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onT9KeyClicked(0);
                    setLogin(view,pinCodeShape1, pinCodeBackground2, pinCodeBackground3, pinCodeBackground4);
                }
            });
        }
        if (btnNum_1 != null) {
            btnNum_1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onT9KeyClicked(1);
                    setLogin(view,pinCodeShape1, pinCodeBackground2, pinCodeBackground3, pinCodeBackground4);

                }
            });
        }
        if (btnNum_2 != null) {
            btnNum_2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onT9KeyClicked(2);
                    setLogin(view,pinCodeShape1, pinCodeBackground2, pinCodeBackground3, pinCodeBackground4);
                }
            });
        }
        if (btnNum_3 != null) {
            btnNum_3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onT9KeyClicked(3);
                    setLogin(view,pinCodeShape1, pinCodeBackground2, pinCodeBackground3, pinCodeBackground4);
                }
            });
        }
        if (btnNum_4 != null) {
            btnNum_4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onT9KeyClicked(4);
                    setLogin(view,pinCodeShape1, pinCodeBackground2, pinCodeBackground3, pinCodeBackground4);
                }
            });
        }
        if (btnNum_5 != null) {
            btnNum_5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onT9KeyClicked(5);
                    setLogin(view,pinCodeShape1, pinCodeBackground2, pinCodeBackground3, pinCodeBackground4);
                }
            });
        }
        if (btnNum_6 != null) {
            btnNum_6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onT9KeyClicked(6);
                    setLogin(view,pinCodeShape1, pinCodeBackground2, pinCodeBackground3, pinCodeBackground4);
                }
            });
        }
        if (btnNum_7 != null) {
            btnNum_7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onT9KeyClicked(7);
                    setLogin(view,pinCodeShape1, pinCodeBackground2, pinCodeBackground3, pinCodeBackground4);
                }
            });
        }
        if (btnNum_8 != null) {
            btnNum_8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onT9KeyClicked(8);
                    setLogin(view,pinCodeShape1, pinCodeBackground2, pinCodeBackground3, pinCodeBackground4);
                }
            });
        }

        if (btnNum_9 != null) {
            btnNum_9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onT9KeyClicked(9);
                    setLogin(view,pinCodeShape1, pinCodeBackground2, pinCodeBackground3, pinCodeBackground4);
                }
            });
        }
        return v;
    }

    /**
     * Redraws the dots for the current text length and gives a keyboard-tap haptic. It returns
     * early when the forgot link or the pressed view is missing, and then the dots do not change.
     */
    private void setLogin(View view,GradientDrawable pinCodeShape1, GradientDrawable pinCodeBackground2 , GradientDrawable pinCodeBackground3, GradientDrawable pinCodeBackground4){
        if(fingerprintForgotPin == null || view == null){
            return;
        }
        StringBuilder password = new StringBuilder (fingerprintPinCode.getText().toString());
        int length = password.length();
        setPinCode(pinCodeShape1, pinCodeBackground2, pinCodeBackground3, pinCodeBackground4, length);
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }

    /**
     * Overload without a view or haptics, fed a known length; used when restoring saved state.
     */
    private void setLogin(GradientDrawable pinCodeShape1, GradientDrawable pinCodeBackground2 , GradientDrawable pinCodeBackground3, GradientDrawable pinCodeBackground4, int length){
        setPinCode(pinCodeShape1, pinCodeBackground2, pinCodeBackground3, pinCodeBackground4, length);
    }

    /**
     * Colors dot n with color pinCode_n for each of the first length dots and resets the rest.
     * Example: length 3 colors dots 1–3 and leaves dot 4 as background. Only length 4 triggers
     * decryption; lengths above 4 match no case and change nothing.
     */
    private void setPinCode(GradientDrawable pinCodeShape1, GradientDrawable pinCodeBackground2 , GradientDrawable pinCodeBackground3, GradientDrawable pinCodeBackground4, int length){
        if(securityLoginContext == null || fingerprintPinCode == null|| pinCodeShape1 == null || pinCodeBackground2== null ||
                pinCodeBackground3== null || pinCodeBackground4== null){
            // Any missing drawable, field or activity skips the redraw entirely.
            return;
        }

        switch (length) {
            case 0:
                pinCodeShape1.setColor(ContextCompat.getColor(securityLoginContext,R.color.login_page_back_ground));
                pinCodeBackground2.setColor(ContextCompat.getColor(securityLoginContext,R.color.login_page_back_ground));
                pinCodeBackground3.setColor(ContextCompat.getColor(securityLoginContext,R.color.login_page_back_ground));
                pinCodeBackground4.setColor(ContextCompat.getColor(securityLoginContext,R.color.login_page_back_ground));
                break;
            case 1:
                pinCodeShape1.setColor(ContextCompat.getColor(securityLoginContext,R.color.pinCode_1));
                pinCodeBackground2.setColor(ContextCompat.getColor(securityLoginContext,R.color.login_page_back_ground));
                pinCodeBackground3.setColor(ContextCompat.getColor(securityLoginContext,R.color.login_page_back_ground));
                pinCodeBackground4.setColor(ContextCompat.getColor(securityLoginContext,R.color.login_page_back_ground));
                break;
            case 2:
                pinCodeShape1.setColor(ContextCompat.getColor(securityLoginContext,R.color.pinCode_1));
                pinCodeBackground2.setColor(ContextCompat.getColor(securityLoginContext,R.color.pinCode_2));
                pinCodeBackground3.setColor(ContextCompat.getColor(securityLoginContext,R.color.login_page_back_ground));
                pinCodeBackground4.setColor(ContextCompat.getColor(securityLoginContext,R.color.login_page_back_ground));
                break;
            case 3:
                pinCodeShape1.setColor(ContextCompat.getColor(securityLoginContext,R.color.pinCode_1));
                pinCodeBackground2.setColor(ContextCompat.getColor(securityLoginContext,R.color.pinCode_2));
                pinCodeBackground3.setColor(ContextCompat.getColor(securityLoginContext,R.color.pinCode_3));
                pinCodeBackground4.setColor(ContextCompat.getColor(securityLoginContext,R.color.login_page_back_ground));
                break;
            case 4:
                pinCodeShape1.setColor(ContextCompat.getColor(securityLoginContext,R.color.pinCode_1));
                pinCodeBackground2.setColor(ContextCompat.getColor(securityLoginContext,R.color.pinCode_2));
                pinCodeBackground3.setColor(ContextCompat.getColor(securityLoginContext,R.color.pinCode_3));
                pinCodeBackground4.setColor(ContextCompat.getColor(securityLoginContext,R.color.pinCode_4));
                // The typed text is read here, so a field longer than four digits never reaches
                // this branch.
                String pinCode = fingerprintPinCode.getText().toString();
                try {
                    token = getToken(pinCode);
                    // A wrong PIN can pass the padding check; what it opens is then no JWT.
                    if (token != null) SignedJWT.parse(token);
                } catch (BadPaddingException | IllegalBlockSizeException | NoSuchPaddingException
                        | NoSuchAlgorithmException | InvalidKeyException | ParseException e) {
                    // Every decrypt or parse failure lands here. The field is cleared and the dots
                    // reset through setDefaultPinColor, so the next press starts a fresh
                    // four-digit entry.
                    token = null;
                    fingerprintPinCode.setText("");
                    fingerprintPinCode.requestFocus();
                    setDefaultPinColor();
                    Toast.makeText(securityLoginContext,
                                    getString(R.string.errorInvalidPin),
                                    Toast.LENGTH_LONG)
                            .show();
                    Log.e(getClass().getSimpleName(), "Error decrypting", e);
                }
                // Covers both a caught failure and a null from getToken (empty PIN or no stored
                // config), which has already shown its own toast.
                if (token == null || token.length() == 0) {
                    return;
                }
                // Reached only with a non-empty token that parsed as a signed JWT.
                confirmAction();
                break;
        }
    }

    /**
     * Turns the typed PIN into a 16-character key and decrypts the stored configuration with it.
     * It returns null after a toast when the PIN is empty or nothing is stored, and decrypt's
     * exceptions pass through to setPinCode.
     */
    private String getToken(String pinStr)
            throws BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidKeyException {
        if (pinStr == null || pinStr.isEmpty()) {
            Toast.makeText(securityLoginContext, "Please enter pin code.", Toast.LENGTH_LONG).show();
            return null;
        }
        StringBuilder pin = new StringBuilder (pinStr);
        // Pads to 16 characters, appending '1' at even lengths and prepending '0' at odd ones.
        // Example: "1234" becomes "0000001234111111" (six zeros, the PIN, six ones). "123" becomes
        // "0000000123111111" because the first step is a prepend. A PIN of 16 or more characters
        // is used unchanged.
        int length = 16;
        while (pin.length() < length) {
            if (pin.length() % 2 == 0){
                pin.append('1');
            }
            else{
                pin.insert(0, '0');
            }
        }
        // Reads the Base64 ciphertext stored under "config" in the private "VT_CONFIG"
        // preferences.
        String configEncrypted =
                securityLoginContext.getSharedPreferences("VT_CONFIG", Context.MODE_PRIVATE)
                        .getString("config", null);

        if(configEncrypted == null){
            Toast.makeText(securityLoginContext, R.string.app_not_configure, Toast.LENGTH_LONG).show();
            return null;
        }
        return decrypt(pin, configEncrypted);
    }

    /**
     * Base64-decodes the stored text and decrypts it with the padded PIN as a raw AES key. The
     * result is returned as a String in the platform default charset.
     */
    private String decrypt(StringBuilder key, String toDecrypt) throws InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {

        byte[] toDecryptBytes = Base64.decode(toDecrypt, Base64.DEFAULT);

        // The key bytes are the padded PIN's characters in the default charset. Sixteen digits
        // give 16 bytes, which is an AES-128 key.
        SecretKeySpec keySpec = new SecretKeySpec(key.toString().getBytes(), ALGORITHM);

        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, keySpec);

        // Throws BadPaddingException when the padding check fails, which usually means the PIN was
        // wrong. A wrong key can still pass, hence the JWT check in setPinCode.
        byte[] decrypted = cipher.doFinal(toDecryptBytes);

        return new String(decrypted);
    }

    /**
     * Opens FingerprintFragment at the SET_FINGERPRINT stage with the token as its argument. The
     * transaction goes on the back stack so Back returns here. The field is cleared afterwards, so
     * the pad shows an empty entry on return.
     */
    private void confirmAction() {
        FragmentManager fragmentManager = securityLoginContext.getSupportFragmentManager();

        FingerprintFragment fm = new FingerprintFragment();
        fm.setStage(Stage.SET_FINGERPRINT);

        final Activity mOrbisAppContext = getActivity();
        if(mOrbisAppContext == null){
            return;
        }

        OrbisApp orbisApp = (OrbisApp)mOrbisAppContext.getApplication();
        if(orbisApp == null){
            return;
        }

        Bundle bundle = new Bundle();
        // The token reaches the next screen only through these arguments, under the TOKEN key.
        bundle.putString(TOKEN,token);
        fm.setArguments(bundle);

        if(fm.isAdded()){
            return;
        }

        fragmentManager.beginTransaction()
                .replace(R.id.main_content, fm)
                .addToBackStack(null)
                .commit();
        fingerprintPinCode.setText("");
    }

    /**
     * Resets the entry after a failed PIN. It sets OrbisApp's forgot flag, clears the text, paints
     * all four dots in the background color and shows the forgot link.
     */
    private void setDefaultPinColor(){
        final Activity mOrbisAppContext = getActivity();
        if(mOrbisAppContext == null){
            return;
        }

        OrbisApp orbisApp = (OrbisApp)mOrbisAppContext.getApplication();
        if(orbisApp == null){
            return;
        }
        // The flag is set before the field check, so a failure is recorded even if the view is
        // gone.
        orbisApp.setPasswordForgotFlag(true);

        if(fingerprintPinCode == null){
            return;
        }
        fingerprintPinCode.setText("");

        if(pinCode_1 != null) {
            GradientDrawable shape1 = (GradientDrawable) pinCode_1.getBackground();
            shape1.setColor(ContextCompat.getColor(mOrbisAppContext, R.color.login_page_back_ground));
        }
        if(pinCode_2 != null){
            GradientDrawable background2 = (GradientDrawable) pinCode_2.getBackground();
            background2.setColor(ContextCompat.getColor(mOrbisAppContext,R.color.login_page_back_ground));
        }
        if(pinCode_3 != null){
            GradientDrawable background3 = (GradientDrawable) pinCode_3.getBackground();
            background3.setColor(ContextCompat.getColor(mOrbisAppContext,R.color.login_page_back_ground));
        }
        if(pinCode_4 != null){
            GradientDrawable background4 = (GradientDrawable) pinCode_4.getBackground();
            background4.setColor(ContextCompat.getColor(mOrbisAppContext,R.color.login_page_back_ground));
        }

        if(fingerprintForgotPin != null){
            fingerprintForgotPin.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Generates an AES key in the Android Keystore under KEY_NAME for encrypt and decrypt with CBC
     * and PKCS7 padding. Using the key requires user authentication within the last
     * AUTHENTICATION_DURATION_SECONDS seconds.
     */
    private void createKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android Keystore needs load(null) before use; it takes no stream or password.
            keyStore.load(null);

            KeyGenerator keyGenerator = KeyGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            keyGenerator.init(
                    new KeyGenParameterSpec.Builder(
                            KEY_NAME,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setUserAuthenticationRequired(true)
                            .setUserAuthenticationValidityDurationSeconds(
                                    AUTHENTICATION_DURATION_SECONDS)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .build());

            keyGenerator.generateKey();

        }
        catch (InvalidAlgorithmParameterException e) {
            // Key cannot be created, fall back to the login page
            Fragment fm = new LoginFragment();
            // The login page goes on the back stack, with a toast explaining what the user needs
            // to set up.
            FragmentManager fragmentManager = securityLoginContext.getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.main_content, fm).addToBackStack(null).commit();
            Toast.makeText(securityLoginContext, getString(R.string.login_set_request_message), Toast.LENGTH_LONG).show();
        }
        catch ( KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException |CertificateException | IOException  e) {

            // Other Keystore failures are only logged at debug level, and view creation continues
            // without the key.
            Log.d(getClass().getSimpleName(),"Cannot generate a security key",e);
        }
    }

    /**
     * Edits the PIN field for one key: -1 deletes the last character, and 0–9 append that digit.
     * Any other value leaves the text as it is. If OrbisApp's reset flag is set, the field is
     * cleared first and the flag is dropped, so the pressed digit starts a new entry.
     */
    private void onT9KeyClicked(int btnId) {
        final Activity mOrbisAppContext = getActivity();
        if(mOrbisAppContext == null){
            return;
        }
        if(fingerprintPinCode == null){
            return;
        }
        OrbisApp orbisApp = (OrbisApp)mOrbisAppContext.getApplication();
        if(orbisApp == null){
            return;
        }
        if(orbisApp.isPasswordResetFlag()){
            fingerprintPinCode.setText("");
            orbisApp.setPasswordResetFlag(false);
        }
        switch (btnId) {
            //Back Space
            case -1: {
                StringBuilder text = new StringBuilder (fingerprintPinCode.getText().toString());
                int length = text.length();
                // Backspace on an empty field does nothing.
                if (length > 0) {
                    text.deleteCharAt(length - 1);
                    fingerprintPinCode.setText(text.toString());
                }
                break;
            }
            case 0: {
                fingerprintPinCode.append("0");
                break;
            }
            case 1: {
                fingerprintPinCode.append("1");
                break;
            }
            case 2: {
                fingerprintPinCode.append("2");
                break;
            }
            case 3: {
                fingerprintPinCode.append("3");
                break;
            }
            case 4: {
                fingerprintPinCode.append("4");
                break;
            }
            case 5: {
                fingerprintPinCode.append("5");
                break;
            }
            case 6: {
                fingerprintPinCode.append("6");
                break;
            }
            case 7: {
                fingerprintPinCode.append("7");
                break;
            }
            case 8: {
                fingerprintPinCode.append("8");
                break;
            }
            case 9: {
                fingerprintPinCode.append("9");
                break;
            }
        }
    }

    /**
     * Saves only the number of digits under "pin", never the digits themselves. Nothing is saved
     * for an empty field, so onCreateView skips the restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
        if (fingerprintPinCode != null) {
            StringBuilder pin = new StringBuilder (fingerprintPinCode.getText().toString());
            if (pin.length() != 0) {
                outState.putInt("pin", pin.length());
            }
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Stores the host as a FragmentActivity. A host of any other type throws ClassCastException
     * here. This runs before onCreateView, which depends on the field.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        securityLoginContext = (FragmentActivity)context;
    }
}
