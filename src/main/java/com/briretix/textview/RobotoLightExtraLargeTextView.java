/*
 * A text view fixed to the Roboto Light asset at 22sp, the largest of the Light sizes (12, 14, 18,
 * 22); AbstractTextView applies both values during construction.
 */
package com.briretix.textview;

import android.content.Context;
import android.util.AttributeSet;

public class RobotoLightExtraLargeTextView extends AbstractTextView {

	public RobotoLightExtraLargeTextView(Context context) {
		super(context);
	}

	public RobotoLightExtraLargeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RobotoLightExtraLargeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public String getFont() {
		return "fonts/Roboto-Light.ttf";
	}

	@Override
	public int getSize() {
		return 22;
	}
}
