/*
 * An EditText that picks a Roboto font file from its "weight" XML attribute, with Medium as the
 * default, and applies it through SCPUtil. It also offers helpers that hide or show the soft
 * keyboard through the InputMethodManager.
 */
package com.calvodex.scp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.calvodex.scp.R;
import com.calvodex.scp.util.SCPUtil;

public class RobotoEditText extends EditText {

    public RobotoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attrDetails = context.obtainStyledAttributes(attrs, R.styleable.Roboto);
        String fontWeight = attrDetails.getString(R.styleable.Roboto_weight);
        if (fontWeight == null) {
            fontWeight = "Medium";
        }
        // Example: a weight of "Bold" gives "fonts/Roboto-Bold.ttf", and no weight gives
        // "fonts/Roboto-Medium.ttf".
        String fontName = "fonts/Roboto-" + fontWeight + ".ttf";
        attrDetails.recycle();
        setFont(context, fontName);
    }

    protected void setFont(Context context, String fontName) {
        // The font is not loaded inside the layout editor's preview, where isInEditMode is true.
        if (!isInEditMode()) {
            setTypeface(SCPUtil.INSTANCE.getTypeFace(fontName));
        }
    }
    public void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    public void showKeyboard(){
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's current state, so calling this while the keyboard
        // is already shown hides it.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }
}
