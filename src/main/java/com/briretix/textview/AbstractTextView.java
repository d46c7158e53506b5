/*
 * Base class for text views that fix their own font and size. Every constructor loads a typeface
 * from the asset path returned by getFont. It then sets the text size, in scaled pixels, from
 * getSize.
 */
package com.briretix.textview;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

public abstract class AbstractTextView extends AppCompatTextView {

    public AbstractTextView(Context context) {
        super(context);
        applyCustomFont(context);
    }

    public AbstractTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context);
    }

    public AbstractTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyCustomFont(context);
    }

    /**
     * Runs inside the constructors, so subclass overrides are called before subclass fields are
     * set; the overrides must return constants.
     */
    private void applyCustomFont(Context context) {
        setTypeface(Typeface.createFromAsset(context.getAssets(), getFont()));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, getSize());
    }

    public abstract String getFont();

    public abstract int getSize();
}
