/*
 * A TextView that chooses its Roboto font file from the "weight" attribute in the same way as
 * RobotoEditText, with Medium as the default, and applies it through SCPUtil.
 */
package com.calvodex.scp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.calvodex.scp.R;
import com.calvodex.scp.util.SCPUtil;

public class RobotoTextView extends TextView {

    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attrDetails = context.obtainStyledAttributes(attrs, R.styleable.Roboto);
        String fontWeight = attrDetails.getString(R.styleable.Roboto_weight);
        if (fontWeight == null) {
            fontWeight = "Medium";
        }
        // Example: a weight of "Light" gives "fonts/Roboto-Light.ttf".
        String fontName = "fonts/Roboto-" + fontWeight + ".ttf";
        attrDetails.recycle();
        setFont(context, fontName);
    }

    protected void setFont(Context context, String fontName) {
        if (!isInEditMode()) {
            setTypeface(SCPUtil.INSTANCE.getTypeFace(fontName));
        }
    }

    public void setNotes(String notes) {
        this.setText(notes);
    }
}
