/*
 * Inflates the about layout and, when the fragment is attached to an activity, sets that
 * activity's title to the about drawer label.
 */
package com.briretix.mobile.contact;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briretix.mobile.R;

public class AboutViewTradeFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.about_view_trade, container, false);

        Activity activity = getActivity();

        // With no activity the inflated view is still returned; only the title change is skipped.
        if (activity == null) {
            return view;
        }

        activity.setTitle(R.string.drawerAbout);

        return view;
    }
}
