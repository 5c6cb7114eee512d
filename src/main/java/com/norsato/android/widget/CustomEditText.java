/*
 * Only forwards the constructor used for inflation from XML, adding no behaviour to EditText.
 */
package com.norsato.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The text panel's input field.
 */
public class CustomEditText extends EditText {

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
