/*
 * A text view fixed to the Roboto Thin asset at 14sp, the base Thin size; AbstractTextView loads
 * both values in every constructor.
 */
package com.briretix.textview;

import android.content.Context;
import android.util.AttributeSet;

public class RobotoThinTextView extends AbstractTextView {

	public RobotoThinTextView(Context context) {
		super(context);
	}

	public RobotoThinTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RobotoThinTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public String getFont() {
		return "fonts/Roboto-Thin.ttf";
	}

	@Override
	public int getSize() {
		return 14;
	}
}
