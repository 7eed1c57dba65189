/*
 * Adapts TextWatcher so that subclasses implement only validate, which runs after every edit with
 * the watched view and its full current text. The other two callbacks are final and do nothing, so
 * subclasses cannot override them.
 */
package com.zalrobex.takeitback.validators;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Watches a text field and hands its text to validate after each change.
 */
public abstract class TextFieldValidator implements TextWatcher {

    private final TextView textView;

    public TextFieldValidator(TextView textView) {
        this.textView = textView;
    }

    public abstract void validate(TextView textView, String text);

    @Override
    public final void afterTextChanged(Editable s) {
        // The text is read from the stored view rather than the Editable argument, so validate
        // always gets the field's whole content as a String.
        validate(textView, textView.getText().toString());
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
