/*
 * A text view fixed to the Roboto Thin asset at 22sp, the largest of the Thin sizes (12, 14, 18,
 * 22); AbstractTextView applies both values during construction.
 */
package com.briretix.textview;

import android.content.Context;
import android.util.AttributeSet;

public class RobotoThinExtraLargeTextView extends AbstractTextView {

	public RobotoThinExtraLargeTextView(Context context) {
		super(context);
	}

	public RobotoThinExtraLargeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RobotoThinExtraLargeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public String getFont() {
		return "fonts/Roboto-Thin.ttf";
	}

	@Override
	public int getSize() {
		return 22;
	}
}
