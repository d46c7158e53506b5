package com.briretix.mobile;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Calls onInput after a change of the field's text while the field has the focus, that is one
 * the user made, typed on a hardware or a soft keyboard. Text that a screen sets itself goes to a
 * field without the focus and is left alone, so a quantity change that recomputes the order value
 * does not in turn recompute the quantity.
 */
public abstract class UserInput implements TextWatcher {
    private final EditText field;

    public UserInput(EditText field) {
        this.field = field;
    }

    protected abstract void onInput();

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (field.hasFocus()) {
            onInput();
        }
    }
}
