// Stand-in for fab-toolbar's FABToolbarLayout (com.github.fafaldo.fabtoolbar, not served by any registry
// here): a RelativeLayout whose direct children are the FAB (a FloatingActionButton, or a view holding
// one) and the toolbar (every other direct child). The toolbar starts hidden; show() shows it and hides
// the FAB, hide() shows the FAB again and hides the toolbar. No morphing animation.
package com.github.fafaldo.fabtoolbar.widget;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class FABToolbarLayout extends RelativeLayout {

    public FABToolbarLayout(Context context) {
        super(context);
    }

    public FABToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FABToolbarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        hide();
    }

    public void show() {
        setToolbarShown(true);
    }

    public void hide() {
        setToolbarShown(false);
    }

    private void setToolbarShown(boolean shown) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean fab = holdsFab(child);
            child.setVisibility(fab != shown ? VISIBLE : GONE);
        }
    }

    private static boolean holdsFab(View view) {
        if (view instanceof FloatingActionButton) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (holdsFab(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
