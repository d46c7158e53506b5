/*
 * A ScrollView that never takes touch streams away from its children, so nested list views get
 * every move event. Only down and cancel are passed to its own scroll handling, and it claims any
 * event that reaches it directly.
 */
package com.briretix.srcoll.view.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ScrollViewWithListView extends ScrollView {

	public ScrollViewWithListView(Context context) {
		super(context);
	}

	public ScrollViewWithListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollViewWithListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Down and cancel go to ScrollView's onTouchEvent so its gesture state starts or resets.
		// Move and up return false, so a child keeps the gesture.
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				super.onTouchEvent(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				return false;
			case MotionEvent.ACTION_CANCEL:
				super.onTouchEvent(ev);
				break;
			case MotionEvent.ACTION_UP:
				return false;
			default:
				break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning true keeps this view receiving the rest of a gesture that no child consumed.
		super.onTouchEvent(ev);
		return true;
	}
}
