/*
 * WebView whose soft keyboard, for number-class fields, is told to allow a decimal point by
 * patching the editor attributes that the base WebView fills in.
 */
package com.zenridor.debtplanner;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

public class CustomWebView extends WebView {

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The base call runs first because it fills outAttrs.inputType from the focused field, and
        // the check below reads that value.
        InputConnection ic = super.onCreateInputConnection(outAttrs);
        // Check if the input has a numeric input type
        if ((outAttrs.inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) {
            // Add the decimal flag so the keyboard offers a decimal point
            outAttrs.inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
        return ic;
    }
}
