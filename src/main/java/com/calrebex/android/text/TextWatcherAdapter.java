/*
 * Implements every TextWatcher callback as an empty method, so a subclass overrides only the
 * callbacks it needs and ignores the rest.
 */
package com.calrebex.android.text;

import android.text.Editable;
import android.text.TextWatcher;

public abstract class TextWatcherAdapter implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence pText, int pStart, int pCount, int pAfter) {
    }

    @Override
    public void onTextChanged(CharSequence pText, int pStart, int pBefore, int pCount) {
    }

    @Override
    public void afterTextChanged(Editable pEditable) {
    }
}
