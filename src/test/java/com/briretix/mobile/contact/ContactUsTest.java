/*
 * Logs alice in and opens Contact us twice from the main screen, and checks both pages with the
 * same checkPage. First comes the navigation drawer's item, which puts ContactUsFragment into
 * main_content. Then comes the options menu item, which starts the ContactUs activity. checkPage
 * reads the version texts and the list's rows, then taps rows and inspects the intents that
 * Host.step gathers in Host.outside, since those intents go to other apps.
 */
package com.briretix.mobile.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.briretix.host.AppTest;
import com.briretix.host.Host;
import com.briretix.mobile.R;
import com.briretix.mobile.platform.ActivityMainPlatform;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Contact us from the main screen, as the drawer's fragment and as the menu's activity. */
public class ContactUsTest extends AppTest {

    @Test
    public void contactUsShowsVersionAndRowsOpenTheirIntents() throws Exception {
        // login returns only once the main screen is in front and the portfolio has loaded, so the
        // drawer acts on a ready screen.
        ActivityMainPlatform main = login("alice");
        ((DrawerLayout) main.findViewById(R.id.platform_nav_drawer)).openDrawer(Gravity.START);
        Host.step();
        ((NavigationView) main.findViewById(R.id.platform_nav_view)).getMenu().performIdentifierAction(R.id.platform_nav_contact_us_tag, 0);
        // The fragment change goes through the fragment manager rather than at once, so await
        // steps the host until the fragment is in place.
        await(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof ContactUsFragment);
        Host.step();
        checkPage(main.getSupportFragmentManager().findFragmentById(R.id.main_content).getView());

        // The menu's startActivity is only recorded by Robolectric; the await below steps the
        // host, which launches ContactUs.
        shadowOf(main).clickMenuItem(R.id.contactUs);
        await(() -> Host.current() instanceof ContactUs);
        Activity contact = Host.current();
        assertEquals(ContactUsPreviousStatus.PLATFORM, contact.getIntent().getSerializableExtra(ContactUs.PREVIOUS_STATUS));
        Host.step();
        checkPage(contact.getWindow().getDecorView());
    }

    private static void checkPage(View page) {
        assertEquals("Orbis v1.24.2d", ((TextView) page.findViewById(R.id.versionText)).getText().toString());
        assertTrue(((TextView) page.findViewById(R.id.versionDate)).getText().toString().matches("Build date: .*2021.*"));
        ListView list = page.findViewById(R.id.contactUsView);
        // Host.texts keeps only visible, non-empty TextViews in layout order, so each of the three
        // rows gives its value and then its action label.
        assertEquals(Arrays.asList("+1 555 0100", "Call", "support@example.com", "Send an e-mail", "Orbis", "Open in browser"), Host.texts(list));

        TelephonyManager phone = (TelephonyManager) page.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // Cleared so that the emptiness check below concerns only this tap on the phone row.
        Host.outside.clear();
        shadowOf(list).performItemClick(0);
        Host.step();
        assertEquals(page.getContext().getString(R.string.telephonyNotAvailable), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.outside.isEmpty());

        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        // Rows 0 to 2 each add one intent, in row order, which the indexes below rely on.
        for (int row = 0; row < 3; row++) {
            shadowOf(list).performItemClick(row);
            Host.step();
        }
        assertEquals(3, Host.outside.size());
        assertEquals(Intent.ACTION_DIAL, Host.outside.get(0).getAction());
        // The dial number has its spaces removed, so "+1 555 0100" becomes "tel:+15550100".
        assertEquals("tel:+15550100", Host.outside.get(0).getDataString());
        assertEquals(Intent.ACTION_CHOOSER, Host.outside.get(1).getAction());
        // The mail intent is wrapped inside the chooser as its EXTRA_INTENT.
        Intent mail = Host.outside.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("support@example.com", mail.getData().getSchemeSpecificPart());
        assertEquals("Orbis app", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Intent.ACTION_VIEW, Host.outside.get(2).getAction());
        assertEquals("https://www.example.com", Host.outside.get(2).getDataString());
    }
}
