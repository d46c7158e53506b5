/*
 * A text view fixed to the Roboto Thin asset at 18sp; AbstractTextView reads the font path and
 * size from these overrides in each constructor.
 */
package com.briretix.textview;

import android.content.Context;
import android.util.AttributeSet;

public class RobotoThinLargeTextView extends AbstractTextView {

	public RobotoThinLargeTextView(Context context) {
		super(context);
	}

	public RobotoThinLargeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RobotoThinLargeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public String getFont() {
		return "fonts/Roboto-Thin.ttf";
	}

	@Override
	public int getSize() {
		return 18;
	}
}
