/*
 * Activity showing the app version, a fixed build timestamp and a tappable list of contact
 * entries. It reads an optional ContactUsPreviousStatus from its launching intent and, on back,
 * brings either the login or the platform activity to the front. The list is filled by
 * constructContactItems, which ContactUsFragment also calls, so both screens share one item set,
 * adapter type and click listener type.
 */
package com.briretix.mobile.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.briretix.mobile.R;
import com.briretix.mobile.login.LoginActivity;
import com.briretix.mobile.platform.ActivityMainPlatform;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class ContactUs extends Activity {

    /**
     * Key for the serializable extra; concatenating the Class object yields its toString, so the
     * key reads "class com.briretix.mobile.contact.ContactUs.PREVIOUS_STATUS".
     */
    public static final String PREVIOUS_STATUS = ContactUs.class + ".PREVIOUS_STATUS";

    /**
     * Stays null when the intent carries no extras; onBackPressed then ignores back.
     */
    private ContactUsPreviousStatus status;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_us);

        Intent intent = getIntent();

        Bundle extras = intent == null ? null : intent.getExtras();

        if(null != extras) {
            status = (ContactUsPreviousStatus) extras.getSerializable(PREVIOUS_STATUS);
        }

        String versionText = getString(R.string.app_name) + " " + getVersion();
        // The time comes from a fixed millisecond constant, not the clock, so the shown date is
        // identical on each run; only its formatting follows the device locale.
        String buildDate = DateFormat.getDateTimeInstance().format(new Date(1614131523322L));

        TextView versionTextView = findViewById(R.id.versionText);
        TextView versionDate = findViewById(R.id.versionDate);

        if(versionTextView != null) {
            versionTextView.setText(versionText);
        }
        if(versionDate != null) {
            versionDate.setText(getString(R.string.contactUsBuildDate, buildDate));
        }

        ContactUsAdapter adapter = new ContactUsAdapter(this, R.layout.contact_us_row);

        ListView contactList = findViewById(R.id.contactUsView);
        contactList.setAdapter(adapter);
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        contactList.setOnItemClickListener(new ContactUsClickListener(manager));

        // If the base context is null the list stays empty, though the version texts and list
        // wiring are already in place.
        Context context  = getBaseContext();

        if(context == null) {
            return;
        }

        constructContactItems(context, adapter);
    }

    public void onBackPressed() {
        // With no recorded origin, back is consumed and does nothing, so this activity stays open.
        if(status == null) {
            return;
        }

        // Both branches differ only in the target activity; each reuses an existing instance and
        // then finishes this screen.
        switch (status) {

        case LOGIN:
            Intent intent = new Intent(this, LoginActivity.class);
            // No creamos mas instancias de LoginActivity
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);

            // Terminamos la actividad actual
            finish();
            break;

        case PLATFORM:
            Intent intent2 = new Intent(this, ActivityMainPlatform.class);
            // No creamos mas instancias de ActivityMainPlatform
            intent2.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent2);

            // Terminamos la actividad actual
            finish();
            break;
        }
    }


    /**
     * Package-visible so ContactUsFragment can reuse it, and a no-op if either argument is null.
     * Builds phone, email and name entries in that order. Each is keyed by its name resource id so
     * ContactUsAdapter can pick an icon and ContactUsClickListener an action.
     */
    static void constructContactItems(Context context, ContactUsAdapter adapter) {

        if (context == null || adapter == null) {
            return;
        }

        /** New items array */
        ArrayList<ContactUsItem> items = new ArrayList<>();

        // Contact phone
        items.add(new ContactUsItem(R.string.contactCompanyPhone, context.getString(R.string.contactCompanyPhone), context.getString(R.string.callDescription)));
        // Contact email
        items.add(new ContactUsItem(R.string.contactCompanyEmail, context.getString(R.string.contactCompanyEmail), context.getString(R.string.emailDescription)));
        // Contact name
        items.add(new ContactUsItem(R.string.contactCompanyName, context.getString(R.string.contactCompanyName), context.getString(R.string.openInBrowser)));

        // Remove items which are not available
        Iterator<ContactUsItem> itemIterator = items.iterator();
        while (itemIterator.hasNext()) {
            ContactUsItem item = itemIterator.next();
            // An entry is dropped when isAvailable is false, that is when its name is null or
            // empty; the remaining entries keep their order.
            if (!item.isAvailable()) {
                itemIterator.remove();
            }
        }

        // Set new items on adapter and refresh
        adapter.addAll(items);
    }

    /**
     * @return the App version or an empty string.
     */
    private String getVersion() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Prefixes the package versionName with "v"; a versionName of 2.1 gives "v2.1".
            return "v" + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // own package not found; fall through to an empty version
        }
        // onCreate joins this result after the app name and a space, so a lookup failure leaves
        // the app name followed by a trailing space.
        return "";
    }
}
