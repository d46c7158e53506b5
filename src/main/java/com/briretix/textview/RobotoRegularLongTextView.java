/*
 * A Roboto Regular 14sp text view that draws plain String text itself, spreading the letters of
 * each wrapped line evenly to fill the width. The last line is drawn left-aligned, unstretched. A
 * styled boolean attribute also stretches text that fits on one line. Text that is not a String,
 * such as spanned text, is drawn the normal way.
 */
package com.briretix.textview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;

import com.briretix.mobile.R;

public class RobotoRegularLongTextView extends RobotoRegularTextView {

	/**
	 * Read from index 0 of the RobotoRegularLongTextView styleable. The context-only constructor
	 * skips init, so there it stays false. It only matters when the layout has exactly one line.
	 */
	private boolean robotoRegularLongTextViewOneLine;

	public RobotoRegularLongTextView(Context context) {
		super(context);
	}

	public RobotoRegularLongTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public RobotoRegularLongTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RobotoRegularLongTextView);
		// Defaults to false when the attribute is absent from the XML.
		robotoRegularLongTextViewOneLine = a.getBoolean(0, false);
		a.recycle();
		setTextColor(getCurrentTextColor());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		CharSequence ttext = getText();
		if (!(ttext instanceof String)) {
			super.onDraw(canvas);
			return;
		}

		String text = (String) ttext;
		Layout layout = getLayout();
		// drawText uses the paint directly, so the current text color must be copied into it
		// first.
		getPaint().setColor(getCurrentTextColor());

		for (int index = 0; index < layout.getLineCount(); index++) {
			// The y position for drawText is the line's baseline, shifted down by the top padding.
			int lineBottom = layout.getLineBaseline(index) + getPaddingTop();
			int lineStart = layout.getLineStart(index);
			int lineEnd = layout.getLineEnd(index);

			if (robotoRegularLongTextViewOneLine && layout.getLineCount() == 1) {
				float lineWidth = StaticLayout.getDesiredWidth(text, lineStart, lineEnd, getPaint());
				String line = text.substring(lineStart, lineEnd);
				drawScaledText(canvas, line, lineBottom, lineWidth);
			} else {
				// The last line is drawn from lineStart to the end of the text, at the left
				// padding, with no letter spacing added.
				if (index == (layout.getLineCount() - 1)) {
					String last_line = text.substring(lineStart);
					canvas.drawText(last_line, getPaddingLeft(), lineBottom, getPaint());
				} else {
					float lineWidth = StaticLayout.getDesiredWidth(text, lineStart, lineEnd, getPaint());
					String line = text.substring(lineStart, lineEnd);
					drawScaledText(canvas, line, lineBottom, lineWidth);
				}
			}
		}
	}

	private void drawScaledText(Canvas canvas, String line, float lineBottom, float lineWidth) {
		// An empty line has no last character to check, so nothing is drawn.
		if (line.length() < 1) {
			//Should not occur
			return;
		}
		float left = getPaddingLeft();
		//See if last char is a newline
		boolean lastCharIsNewLine = line.charAt(line.length() - 1) == '\n';
		// Spacing goes between characters, so a line of n characters has n - 1 gaps.
		int gaps = line.length() - 1;
		// A line ending in a newline closes a paragraph and is drawn unstretched; a single
		// character has no gap to widen.
		if (lastCharIsNewLine || gaps == 0) {
			canvas.drawText(line, left, lineBottom, getPaint());
			return;
		}
		// Example: measured width 300, left and right padding 10 each, natural line width 200 and
		// 11 characters. That gives gaps = 10 and d = (300 - 200 - 20) / 10 = 8 pixels added after
		// each character.
		float d = (getMeasuredWidth() - lineWidth - getPaddingLeft() - getPaddingRight()) / gaps;

		// Each character is drawn alone and the x position moves by its own width plus the extra
		// gap.
		for (int index = 0; index < line.length(); index++) {
			String c = String.valueOf(line.charAt(index));
			float cw = StaticLayout.getDesiredWidth(c, getPaint());
			canvas.drawText(c, left, lineBottom, getPaint());
			left += cw + d;
		}
	}
}
