/*
 * A text view fixed to the Roboto Regular asset at 18sp; AbstractTextView reads this font path and
 * size from the overrides in each constructor.
 */
package com.briretix.textview;

import android.content.Context;
import android.util.AttributeSet;

public class RobotoRegularLargeTextView extends AbstractTextView {

	public RobotoRegularLargeTextView(Context context) {
		super(context);
	}

	public RobotoRegularLargeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RobotoRegularLargeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public String getFont() {
		return "fonts/Roboto-Regular.ttf";
	}

	@Override
	public int getSize() {
		return 18;
	}
}
