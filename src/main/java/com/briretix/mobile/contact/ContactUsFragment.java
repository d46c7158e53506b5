/*
 * Fragment form of the ContactUs screen, using the same layout, version line, fixed timestamp and
 * contact list. The list is filled by ContactUs.constructContactItems and handled by
 * ContactUsClickListener. The activity stored in onAttach builds the adapter and supplies the
 * telephony service, so onCreateView relies on onAttach having run first, as the fragment
 * lifecycle orders them. Unlike the activity, it has no back handling.
 */
package com.briretix.mobile.contact;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.briretix.mobile.R;

import java.text.DateFormat;
import java.util.Date;

public class ContactUsFragment extends Fragment {

    /**
     * Set in onAttach by casting the context, so the host must be a FragmentActivity.
     */
    private FragmentActivity contactUsFragmentActivity;

    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.contact_us, container, false);

        String versionText = getString(R.string.app_name) + " " + getVersion();
        // Same fixed constant as in ContactUs, formatted with the device's default date-time
        // style.
        String buildDate = DateFormat.getDateTimeInstance().format(new Date(1614131523322L));

        TextView versionTextView = view.findViewById(R.id.versionText);
        TextView versionDate = view.findViewById(R.id.versionDate);

        if(versionTextView != null) {
            versionTextView.setText(versionText);
        }
        if(versionDate != null) {
            // Uses the app_build_date string where ContactUs uses contactUsBuildDate; both receive
            // the formatted date as their argument.
            versionDate.setText(getString(R.string.app_build_date, buildDate));
        }

        ContactUsAdapter adapter = new ContactUsAdapter(contactUsFragmentActivity, R.layout.contact_us_row);

        ListView contactList = view.findViewById(R.id.contactUsView);
        contactList.setAdapter(adapter);
        TelephonyManager manager = (TelephonyManager) contactUsFragmentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        contactList.setOnItemClickListener(new ContactUsClickListener(manager));

        // If there is no context, the view is returned with an empty list, though the adapter and
        // listener are already attached.
        Context context  = getContext();

        if(context == null) {
            return view;
        }

        ContactUs.constructContactItems(context, adapter);

        return view;
    }

    /**
     * @return the App version or an empty string.
     */
    private String getVersion() {

        // The package manager and package name both come from the host activity.
        FragmentActivity activity = getActivity();

        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return "v" + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // own package not found; fall through to an empty version
        }
        return "";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host is not a FragmentActivity.
        contactUsFragmentActivity = (FragmentActivity) context;
    }
}
