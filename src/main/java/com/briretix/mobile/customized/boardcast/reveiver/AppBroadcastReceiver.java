/*
 * Abstract broadcast receiver that binds a fragment at construction and forwards each received
 * broadcast, with that fragment, to the subclass's onReceived.
 */
package com.briretix.mobile.customized.boardcast.reveiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * Base broad cast receiver for Orbis App
 */
public abstract class AppBroadcastReceiver extends BroadcastReceiver {
    /**
     * Never reassigned, so every broadcast reaches onReceived with the same fragment.
     */
    private Fragment fragment;
    protected AppBroadcastReceiver(Fragment fragment){
        this.fragment = fragment;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        onReceived(fragment, context, intent);
    }

    protected abstract void onReceived(Fragment fragment, Context context, Intent intent);
}
