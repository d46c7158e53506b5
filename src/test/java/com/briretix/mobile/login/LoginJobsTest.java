/*
 * Runs the login flows from LoginActivity against the server that AppTest starts for each test,
 * driving the app only through clicks, keypad digits, drawer items and host steps. The flows are
 * pairing, PIN login, a wrong PIN followed by pairing again, fingerprint set-up and then
 * fingerprint login, and the login drawer with its back stack. The broker's side of pairing is
 * played by server.attachPayload with the code that the page shows.
 */
package com.briretix.mobile.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.support.design.widget.NavigationView;
import android.view.View;

import com.briretix.host.AppTest;
import com.briretix.host.Host;
import com.briretix.mobile.R;
import com.briretix.mobile.platform.ActivityMainPlatform;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** The login jobs, each from LoginActivity as the user meets it, against the stand-in server. */
public class LoginJobsTest extends AppTest {

    /** A first start offers set-up; Setting access shows a code; once the broker's side attaches the payload, the "configured" page shows. */
    @Test
    public void pairingShowsCodeThenConfiguredPage() throws Exception {
        // No pair() call here, so no configuration is stored and the first-start box shows instead
        // of the keypad.
        Activity activity = Host.launch(LoginActivity.class);
        Host.step();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.first_time_login_box).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.keyboard_box).getVisibility());

        click(R.id.set_pin_code);
        await(() -> text(R.id.payload_code).length() > 0);
        // For 1.2 seconds the page keeps polling without a payload; payload_code still being found
        // shows that it has not moved on.
        Host.run(1200); // polls with no payload yet: the page stays
        assertNotNull(activity.findViewById(R.id.payload_code));
        // The code is shown with spaces, and the server takes it without them.
        server.attachPayload(text(R.id.payload_code).replace(" ", ""), "alice", PIN);

        // loginNow exists only on the configured page, so await steps the host until a poll picks
        // up the attached payload.
        await(() -> activity.findViewById(R.id.loginNow) != null);
        assertEquals(activity.getString(R.string.drawerConfigSuccessfully), activity.getTitle().toString());
        // Pairing stores the payload under VT_CONFIG and config, the same place that pair() writes
        // to directly.
        assertNotNull(activity.getSharedPreferences("VT_CONFIG", Context.MODE_PRIVATE).getString("config", null));
    }

    /** The PIN opens the main screen with the user's account loaded, also on a phone whose digits are not ASCII. */
    @Test
    public void pinLoginOpensMainScreen() throws Exception {
        Locale before = Locale.getDefault();
        // The default locale is switched to one with Arabic-Indic digits for this test only, and
        // the finally block restores it so that later tests in the same JVM keep theirs.
        Locale.setDefault(Locale.forLanguageTag("ar-EG-u-nu-arab"));
        try {
            ActivityMainPlatform main = login("alice");
            assertEquals("alice", app().getCurrentUser().getUsername());
            assertEquals("5TA01001", app().getCurrentAccount().getAccountNumber());
            assertNotNull(app().getCurrentAccount().getBalance());
            // The configuration that the PIN opened opens with the key "000000" + PIN + "111111".
            assertTrue(LoginRulesTest.decrypt(main, PIN).startsWith("eyJ"));
        } finally {
            Locale.setDefault(before);
        }
    }

    /** A wrong PIN shows errorInvalidPin and the forgot-PIN link, which leads to pairing again. */
    @Test
    public void wrongPinThenForgotPinPairsAgain() throws Exception {
        pair("alice");
        Activity activity = Host.launch(LoginActivity.class);
        // After the first wrong PIN the PIN field is emptied, so the second attempt starts from no
        // digits.
        typePin(activity, LoginRulesTest.wrongPin(activity, false));
        assertEquals(activity.getString(R.string.errorInvalidPin), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.forgot_pin).getVisibility());
        assertEquals("", text(R.id.pin_code));
        typePin(activity, LoginRulesTest.wrongPin(activity, true));
        assertEquals(activity.getString(R.string.errorInvalidPin), ShadowToast.getTextOfLatestToast());

        // The forgot-PIN link returns to the pairing page, and the same attach step completes it
        // again.
        click(R.id.forgot_pin);
        await(() -> text(R.id.payload_code) != null && text(R.id.payload_code).length() > 0);
        server.attachPayload(text(R.id.payload_code).replace(" ", ""), "alice", PIN);
        await(() -> activity.findViewById(R.id.loginNow) != null);
    }

    /** Set-up keeps the token under the phone's key store; the next start goes straight to fingerprint login, and a finger opens the main screen. */
    @Test
    public void fingerprintSetUpThenFingerprintLogin() throws Exception {
        pair("alice");
        // The phone reports a secure lock screen, fingerprint hardware and one enrolled finger
        // before the activity starts, so the fingerprint path is offered.
        ShadowKeyguardManager keyguard = shadowOf(app().getSystemService(KeyguardManager.class));
        keyguard.setIsDeviceSecure(true);
        keyguard.setIsKeyguardSecure(true);
        finger().setIsHardwareDetected(true);
        finger().setDefaultFingerprints(1);
        Activity activity = Host.launch(LoginActivity.class);
        click(R.id.login_fingerprint_icon);
        assertEquals(activity.getString(R.string.drawer_fingerprint_set_up), activity.getTitle().toString());
        // Set-up asks for the PIN on its own keypad, whose ids carry the fingerprint_ prefix.
        for (char digit : PIN.toCharArray()) {
            click(id("fingerprint_number_keyboard_num_" + digit));
        }
        assertEquals(activity.getString(R.string.fingerprint_set_up_hint), text(R.id.fingerprint_status));

        // authenticationSucceeds answers the authentication that the set-up page has started.
        finger().authenticationSucceeds();
        await(() -> activity.getTitle().toString().equals(activity.getString(R.string.drawer_fingerprint_login)));
        assertTrue(activity.getSharedPreferences(SecurityLogin.TokenSetting, Context.MODE_PRIVATE)
                .getString(SecurityLogin.Token_ID, "").startsWith("["));

        // Finishing and stepping destroys the activity, so the next launch is a fresh start that
        // must find the saved token by itself.
        activity.finish();
        Host.step();
        Activity next = Host.launch(LoginActivity.class);
        // Without typing the PIN, the new start shows the fingerprint login hint.
        assertEquals(next.getString(R.string.fingerprint_login_hint), text(R.id.fingerprint_status));
        finger().authenticationSucceeds();
        await(() -> Host.current() instanceof ActivityMainPlatform && app().getPortfolio() != null);
        assertEquals("alice", app().getCurrentUser().getUsername());
    }

    /** The login drawer's pages, the privacy policy link, and back keeping the checked item in step. */
    @Test
    public void loginDrawerPages() {
        // Runs without pairing; the drawer's pages do not need a stored configuration.
        Activity activity = Host.launch(LoginActivity.class);
        NavigationView drawer = activity.findViewById(R.id.login_nav_view);
        select(drawer, R.id.login_nav_about_tag);
        assertEquals(activity.getString(R.string.drawerAbout), activity.getTitle().toString());
        select(drawer, R.id.login_nav_legal_tag);
        assertEquals(activity.getString(R.string.drawerLegal), activity.getTitle().toString());
        select(drawer, R.id.login_nav_contact_us_tag);
        assertTrue(text(R.id.versionText).startsWith(activity.getString(R.string.app_name) + " v"));
        assertEquals(3, ((android.widget.ListView) activity.findViewById(R.id.contactUsView)).getAdapter().getCount());

        select(drawer, R.id.login_nav_privacy_policy_tag);
        // The privacy policy item leaves the page as it is and sends a view intent to another app,
        // the latest one in Host.outside.
        Intent privacy = Host.outside.get(Host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(activity.getString(R.string.privacy_policy), privacy.getDataString());

        select(drawer, R.id.login_nav_setting_access_tag);
        await(() -> text(R.id.payload_code).length() > 0);
        assertEquals(activity.getString(R.string.drawerConfig), activity.getTitle().toString());
        select(drawer, R.id.login_nav_login_tag);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.set_pin_code).getVisibility());

        // Back undoes the page changes in reverse: login returns to Setting access, and the next
        // back returns to Contact us. The drawer's checked item follows each time, and privacy is
        // skipped because it changed no page.
        activity.onBackPressed();
        Host.step();
        assertNotNull(activity.findViewById(R.id.payload_code));
        assertEquals(R.id.login_nav_setting_access_tag, drawer.getCheckedItem().getItemId());
        activity.onBackPressed();
        Host.step();
        assertNotNull(activity.findViewById(R.id.contactUsView));
        assertEquals(R.id.login_nav_contact_us_tag, drawer.getCheckedItem().getItemId());
    }

    private static void select(NavigationView drawer, int item) {
        // Acts as a tap on the drawer item, and the step lets the resulting page change take
        // effect.
        drawer.getMenu().performIdentifierAction(item, 0);
        Host.step();
    }

    /** Robolectric's fingerprint manager (its state is shared by every context). */
    static ShadowFingerprintManager finger() {
        return Shadow.extract(app().getSystemService(FingerprintManager.class));
    }
}
