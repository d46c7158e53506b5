/*
 * A text view fixed to the Roboto Light asset at 18sp; AbstractTextView reads the font path and
 * size from the two overrides while constructing.
 */
package com.briretix.textview;

import android.content.Context;
import android.util.AttributeSet;

public class RobotoLightLargeTextView extends AbstractTextView {

	public RobotoLightLargeTextView(Context context) {
		super(context);
	}

	public RobotoLightLargeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RobotoLightLargeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public String getFont() {
		return "fonts/Roboto-Light.ttf";
	}

	@Override
	public int getSize() {
		return 18;
	}
}
