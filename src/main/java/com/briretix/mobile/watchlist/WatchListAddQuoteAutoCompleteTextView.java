package com.briretix.mobile.watchlist;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

/**
 * @ClassName : WatchListAddQuoteAutoCompleteTextView
 * @Description : This class is to use in add symbol dialog to search symbol
 **/

public class WatchListAddQuoteAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    public WatchListAddQuoteAutoCompleteTextView(Context context) {
        super(context);
    }

    public WatchListAddQuoteAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WatchListAddQuoteAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Method: onKeyPreIme
     * Description: When user click back button, need to hide the suggestion listview and the keyboard
     *
     * @param keyCode keyCode
     * @param event event
     * @return boolean
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // onKeyPreIme sees Back before the keyboard does. While suggestions are showing, Back
        // first hides the keyboard and is consumed, which keeps the dialog open. If nothing was
        // hidden, the default handling runs and closes the popup.
        if (keyCode == KeyEvent.KEYCODE_BACK && isPopupShowing()) {
            InputMethodManager inputManager = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                if (inputManager.hideSoftInputFromWindow(findFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)) {
                    return true;
                } else {
                    return super.onKeyPreIme(keyCode, event);
                }
            } else {
                return super.onKeyPreIme(keyCode, event);
            }
        } else {
            return super.onKeyPreIme(keyCode, event);
        }

    }
}
