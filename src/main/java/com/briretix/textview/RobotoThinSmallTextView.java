/*
 * A text view fixed to the Roboto Thin asset at 12sp, the smallest Thin size; AbstractTextView
 * applies the typeface and size during construction.
 */
package com.briretix.textview;

import android.content.Context;
import android.util.AttributeSet;

public class RobotoThinSmallTextView extends AbstractTextView {

	public RobotoThinSmallTextView(Context context) {
		super(context);
	}

	public RobotoThinSmallTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RobotoThinSmallTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public String getFont() {
		return "fonts/Roboto-Thin.ttf";
	}

	@Override
	public int getSize() {
		return 12;
	}
}
