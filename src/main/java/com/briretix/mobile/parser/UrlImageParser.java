/*
 * Html.ImageGetter that returns an empty UrlDrawable at once for each image source. It also starts
 * an ImageGetterAsyncTask with the fragment, the text view, the placeholder and the source text.
 * The placeholder draws only the drawable later set into it, and nothing until then.
 */
package com.briretix.mobile.parser;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.widget.TextView;

import com.briretix.mobile.tasks.ImageGetterAsyncTask;

public class UrlImageParser   implements Html.ImageGetter {

	private TextView container;
	private Fragment baseFragment;

	public UrlImageParser(TextView v) { this.container = v;}

	@Override
	public Drawable getDrawable(String text) {

		UrlDrawable d = new UrlDrawable();
		new ImageGetterAsyncTask(baseFragment, container , d).execute(text);
		return d;

	}

	/**
	 * Set this before the text is parsed; otherwise the tasks receive a null fragment.
	 */
	public void setBaseFragment(Fragment fragment) {baseFragment = fragment;}

	@SuppressWarnings("deprecation")
	public class UrlDrawable extends BitmapDrawable {

		public UrlDrawable() { super(); }

		private Drawable drawable;

		@Override
		public void draw(Canvas canvas) {

			if ( drawable != null) drawable.draw(canvas);

		}

		public void setDrawable(Drawable drawable) {
			this.drawable = drawable;
		}
	}
}
