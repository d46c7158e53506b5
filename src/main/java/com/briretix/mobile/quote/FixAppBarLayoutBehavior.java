/*
 * AppBarLayout behavior that ends a non-touch nested scroll once the app bar reaches either end of
 * its range, so a fling from the scrolling child does not keep running against a bar that cannot
 * move further. Both nested scroll callbacks run the normal behavior first, then check the offset
 * it produced.
 */
package com.briretix.mobile.quote;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

public class FixAppBarLayoutBehavior extends AppBarLayout.Behavior {

    public FixAppBarLayoutBehavior() {
    }

    public FixAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        stopNestedScrollIfNeeded(dyUnconsumed, child, target, type);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        stopNestedScrollIfNeeded(dy, child, target, type);
    }

    // Stops a non-touch fling once the app bar is fully expanded or collapsed
    private void stopNestedScrollIfNeeded(int dy, AppBarLayout child, View target, int type) {
        // Type 1 is ViewCompat.TYPE_NON_TOUCH; touch scrolls, type 0, pass through unchanged.
        if (type == 1) {
            int currentOffset = getTopAndBottomOffset();
            // Offset 0 means fully expanded and minus the total scroll range fully collapsed; with
            // a range of 300, an upward fling (dy > 0) stops at -300 and a downward one (dy < 0)
            // at 0.
            if ((dy < 0 && currentOffset == 0) || (dy > 0 && currentOffset == -child.getTotalScrollRange())) {
                ViewCompat.stopNestedScroll(target, 1) ;
            }
        }
    }
}
