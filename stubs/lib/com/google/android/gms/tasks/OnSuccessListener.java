// Stand-in for Google Play services' OnSuccessListener (com.google.android.gms.tasks; the served builds
// need Google's push servers, which can't be had here).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}
