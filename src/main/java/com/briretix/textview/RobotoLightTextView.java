/*
 * A text view fixed to the Roboto Light asset at 14sp, the base Light size; AbstractTextView loads
 * both values in every constructor.
 */
package com.briretix.textview;

import android.content.Context;
import android.util.AttributeSet;

public class RobotoLightTextView extends AbstractTextView {

	public RobotoLightTextView(Context context) {
		super(context);
	}

	public RobotoLightTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RobotoLightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public String getFont() {
		return "fonts/Roboto-Light.ttf";
	}

	@Override
	public int getSize() {
		return 14;
	}
}
