/*
 * A text view fixed to the Roboto Regular asset at 14sp. RobotoRegularLongTextView extends it, so
 * it inherits these values too.
 */
package com.briretix.textview;

import android.content.Context;
import android.util.AttributeSet;

public class RobotoRegularTextView extends AbstractTextView {

	public RobotoRegularTextView(Context context) {
		super(context);
	}

	public RobotoRegularTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RobotoRegularTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public String getFont() {
		return "fonts/Roboto-Regular.ttf";
	}

	@Override
	public int getSize() {
		return 14;
	}
}
