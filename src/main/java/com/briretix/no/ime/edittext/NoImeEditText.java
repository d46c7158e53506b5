/*
 * An AppCompatEditText whose onCheckIsTextEditor returns false, so the input method framework does
 * not treat it as a text editor.
 */
package com.briretix.no.ime.edittext;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class NoImeEditText extends AppCompatEditText {
	public NoImeEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return false;
	}
}
