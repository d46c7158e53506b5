/*
 * A text view fixed to the Roboto Light asset at 12sp, the smallest Light size; AbstractTextView
 * applies the typeface and size during construction.
 */
package com.briretix.textview;

import android.content.Context;
import android.util.AttributeSet;

public class RobotoLightSmallTextView extends AbstractTextView {

	public RobotoLightSmallTextView(Context context) {
		super(context);
	}

	public RobotoLightSmallTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RobotoLightSmallTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public String getFont() {
		return "fonts/Roboto-Light.ttf";
	}

	@Override
	public int getSize() {
		return 12;
	}
}
