/*
 * A floating action button that meets the sheet library's AnimatedFab contract by changing
 * visibility directly, with no animation and ignoring the translation it is given.
 */
package com.briretix.mobile.watchlist;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

import com.gordonwong.materialsheetfab.AnimatedFab;

public class WatchListFloatingButton extends FloatingActionButton implements AnimatedFab {

    public WatchListFloatingButton(Context context) {
        super(context);
    }

    public WatchListFloatingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WatchListFloatingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void show() {
        // Delegates with a zero offset, though the offset is unused either way.
        show(0,0);
    }

    @Override
    public void show(float translationX, float translationY) {
        setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        // INVISIBLE keeps the button's layout space, unlike GONE.
        setVisibility(View.INVISIBLE);
    }
}
