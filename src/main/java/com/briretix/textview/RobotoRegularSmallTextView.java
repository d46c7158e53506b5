/*
 * A text view fixed to the Roboto Regular asset at 12sp, the smallest Regular size;
 * AbstractTextView applies the typeface and size during construction.
 */
package com.briretix.textview;

import android.content.Context;
import android.util.AttributeSet;

public class RobotoRegularSmallTextView extends AbstractTextView {

	public RobotoRegularSmallTextView(Context context) {
		super(context);
	}

	public RobotoRegularSmallTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RobotoRegularSmallTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

    @Override
    public String getFont() {
        return "fonts/Roboto-Regular.ttf";
    }

    @Override
    public int getSize() {
        return 12;
    }
}
