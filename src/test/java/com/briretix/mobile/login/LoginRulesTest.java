package com.briretix.mobile.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;

import com.briretix.api.Payload;
import com.briretix.api.PayloadCode;
import com.briretix.api.PayloadManager;
import com.briretix.host.AppTest;
import com.briretix.host.Host;
import com.briretix.mobile.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** The rules and error paths that the login jobs rest on. */
public class LoginRulesTest extends AppTest {

    /** Polling: no payload yet gives null; an attached one comes once; a used or unknown code is an error; no code, no request. */
    @Test
    public void payloadPolling() throws Exception {
        PayloadManager manager = new PayloadManager();
        PayloadCode code = manager.getCode();
        assertNull(manager.retrievePayload(code));
        server.attachPayload(code.getCode(), "alice", PIN);
        Payload payload = manager.retrievePayload(code);
        assertNotNull(payload.getPayload());
        try {
            manager.retrievePayload(code);
            fail("a used code");
        } catch (IOException expected) {
        }
        try {
            manager.retrievePayload(new PayloadCode(code.getCode(), "not-the-token"));
            fail("a wrong token");
        } catch (IOException expected) {
        }
        server.stop();
        assertNull(manager.retrievePayload(null));

        // The pairing page out of reach: the page says so.
        Activity activity = Host.launch(LoginActivity.class);
        click(R.id.set_pin_code);
        await(() -> text(R.id.payload_code).length() > 0);
        assertEquals(activity.getString(R.string.errorFailedCode), text(R.id.payload_code));
    }

    /** A re-created pairing page keeps its code and goes on polling for that code's payload. */
    @Test
    public void recreatedPairingPageKeepsItsCode() {
        Activity activity = Host.launch(LoginActivity.class);
        click(R.id.set_pin_code);
        await(() -> text(R.id.payload_code).length() > 0);
        String code = text(R.id.payload_code);
        activity.recreate();
        await(() -> Host.current() != activity && text(R.id.payload_code) != null && text(R.id.payload_code).length() > 0);
        assertEquals(code, text(R.id.payload_code));
        server.attachPayload(code.replace(" ", ""), "alice", PIN);
        await(() -> Host.current().findViewById(R.id.loginNow) != null);
    }

    /** PIN login's error paths: no network, the server out of reach, and no configuration. */
    @Test
    public void pinLoginErrorPaths() throws Exception {
        pair("alice");
        Activity activity = Host.launch(LoginActivity.class);
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        typePin(activity, PIN);
        assertEquals("Error: No network connection available.", ShadowToast.getTextOfLatestToast());
        await(() -> activity.findViewById(R.id.forgot_pin).getVisibility() == View.VISIBLE);
        assertEquals("", text(R.id.pin_code));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_pin_code_layout).getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        server.stop();
        typePin(activity, PIN);
        await(() -> activity.getString(R.string.errorInvalidPin).equals(ShadowToast.getTextOfLatestToast()));
        assertSame(activity, Host.current());
        assertEquals("", text(R.id.pin_code));

        // No configuration: a first start hides the keypad (see LoginJobsTest); behind it, the PIN's guard.
        activity.getSharedPreferences("VT_CONFIG", Context.MODE_PRIVATE).edit().clear().commit();
        activity.finish();
        Host.step();
        Activity first = Host.launch(LoginActivity.class);
        typePin(first, PIN);
        assertEquals(first.getString(R.string.app_not_configure), ShadowToast.getTextOfLatestToast());
    }

    /** Fingerprint set-up's error paths: no finger enrolled, a wrong PIN, a finger not recognised. */
    @Test
    public void fingerprintSetUpErrorPaths() throws Exception {
        pair("alice");
        LoginJobsTest.finger().setIsHardwareDetected(true);
        Activity activity = Host.launch(LoginActivity.class);
        click(R.id.login_fingerprint_icon);
        assertEquals(activity.getString(R.string.login_set_request_message), ShadowToast.getTextOfLatestToast());
        await(() -> !Host.outside.isEmpty());
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, Host.outside.get(0).getAction());

        LoginJobsTest.finger().setDefaultFingerprints(1);
        click(R.id.login_fingerprint_icon);
        typeFingerprintPin(wrongPin(activity, false));
        assertEquals(activity.getString(R.string.errorInvalidPin), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        typeFingerprintPin(wrongPin(activity, true));
        assertEquals(activity.getString(R.string.errorInvalidPin), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fingerprint_forgotPin).getVisibility());
        typeFingerprintPin(PIN);
        LoginJobsTest.finger().authenticationFails();
        await(() -> activity.getString(R.string.fingerprint_not_recognized).equals(text(R.id.fingerprint_status)));
        await(() -> activity.getString(R.string.fingerprint_set_up_hint).equals(text(R.id.fingerprint_status)));

        activity.onBackPressed();
        Host.step();
        click(R.id.fingerprint_forgotPin);
        await(() -> text(R.id.payload_code) != null && text(R.id.payload_code).length() > 0);
    }

    private static void typeFingerprintPin(String pin) {
        for (char digit : pin.toCharArray()) {
            click(id("fingerprint_number_keyboard_num_" + digit));
        }
    }

    /** The key of a 4-digit PIN: six '0's, the PIN, six '1's. */
    static String key(String pin) {
        return "000000" + pin + "111111";
    }

    /** The stored configuration opened with a PIN's key. */
    static String decrypt(Context context, String pin) throws Exception {
        byte[] config = Base64.decode(context.getSharedPreferences("VT_CONFIG", Context.MODE_PRIVATE)
                .getString("config", null), Base64.DEFAULT);
        Cipher aes = Cipher.getInstance("AES");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(pin).getBytes(), "AES"));
        return new String(aes.doFinal(config));
    }

    /** A PIN other than the right one whose key fails the padding check, as almost every wrong key does, or, asked for, one whose key still passes it, so the configuration opens to bytes that are no token. */
    static String wrongPin(Context context, boolean passesPadding) throws Exception {
        for (int i = 0; ; i++) {
            String pin = String.format("%04d", 9876 - i);
            boolean passes = true;
            try {
                decrypt(context, pin);
            } catch (BadPaddingException e) {
                passes = false;
            }
            if (passes == passesPadding && !pin.equals(PIN)) {
                return pin;
            }
        }
    }
}
