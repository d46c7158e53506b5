/*
 * A text view fixed to the Roboto Regular asset at 22sp, the largest of the Regular sizes (12, 14,
 * 18, 22); AbstractTextView applies both values during construction.
 */
package com.briretix.textview;

import android.content.Context;
import android.util.AttributeSet;

public class RobotoRegularExtraLargeTextView extends AbstractTextView {

	public RobotoRegularExtraLargeTextView(Context context) {
		super(context);
	}

	public RobotoRegularExtraLargeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RobotoRegularExtraLargeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public String getFont() {
		return "fonts/Roboto-Regular.ttf";
	}

	@Override
	public int getSize() {
		return 22;
	}
}
