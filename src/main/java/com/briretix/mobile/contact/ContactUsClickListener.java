/*
 * Turns a tap on a contact row into an outgoing intent: a browser view for the name and the three
 * link entries, the dialer for phone, and a mail chooser for email. The tapped item is read back
 * through the list's adapter, so the list must be a ListView backed by ContactUsAdapter. The
 * TelephonyManager given at construction only gates the phone branch.
 */
package com.briretix.mobile.contact;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.briretix.mobile.R;

class ContactUsClickListener implements AdapterView.OnItemClickListener {

    /**
     * May be null, in which case isTelephonyEnabled reports false.
     */
    private TelephonyManager manager;

    ContactUsClickListener(TelephonyManager manager) {
        this.manager = manager;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Context context = view.getContext();

        if (context == null) {
            return;
        }

        // Both casts rely on the listener being attached to a ListView whose adapter is a
        // ContactUsAdapter, as ContactUs and ContactUsFragment set up.
        ListView listView = (ListView) parent;
        ContactUsAdapter adapter = (ContactUsAdapter) listView.getAdapter();
        ContactUsItem contactItem = adapter.getItem(position);

        if (contactItem == null) {
            return;
        }

        // An id with no matching case leaves the tap with no effect.
        switch (contactItem.getResourceId()) {
        case R.string.contactCompanyName:
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.contactWWW))));
            break;
        case R.string.contactCompanyPhone:
            // ACTION_DIAL only opens the dialer with the number filled in; it does not place the
            // call. Without a ready SIM, a short toast is shown instead.
            if (isTelephonyEnabled()) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + context.getString(R.string.contactPhone)));
                context.startActivity(intent);
            } else {
                Toast.makeText(context, R.string.telephonyNotAvailable, Toast.LENGTH_SHORT).show();
            }
            break;
        case R.string.contactCompanyEmail:
            // SENDTO with a mailto URI limits handlers to mail apps; the chooser asks the user to
            // pick one on each tap.
            Intent intent = new Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", context.getString(R.string.contactEmail), null));
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.contactEmailSubject));
            context.startActivity(Intent.createChooser(intent, "Send email..."));
            break;
        case R.string.contactCompanyFacebook:
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.contactFacebook))));
            break;
        case R.string.contactCompanyTwitter:
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.contactTwitter))));
            break;
        case R.string.contactCompanyLinkedin:
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.contactLinkedin))));
            break;
        }
    }

    /**
     * True only when a manager exists and the SIM state is READY; an absent, locked or unknown SIM
     * all count as disabled.
     */
    private boolean isTelephonyEnabled() {
        return (manager != null && manager.getSimState() == TelephonyManager.SIM_STATE_READY);
    }
}
