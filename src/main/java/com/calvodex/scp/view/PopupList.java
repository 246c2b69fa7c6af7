/*
 * A full-screen, focusable popup that dims its host activity's window while it is shown. show sets
 * the window alpha to 0.85 and centers the popup over the decor view. dismiss puts the alpha back
 * to 1 before closing. Only the Activity constructor sets the window fields that show and dismiss
 * use.
 */
package com.calvodex.scp.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.calvodex.scp.R;

public class PopupList extends PopupWindow {
    WindowManager.LayoutParams lp;
    private Window window;
    private View contentView;


    public PopupList(Context context) {
        super(context);
    }

    public PopupList(Activity context, View popupLayout ) {
        super(popupLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        setTouchable(true);
        setOutsideTouchable(true);
        // A non-null background drawable is what lets touches outside the popup dismiss it on
        // older platform versions.
        setBackgroundDrawable(new BitmapDrawable());
        window = context.getWindow();
        lp = window.getAttributes();
        setAnimationStyle(R.style.PopupWindowAnimation);
        contentView = popupLayout.findViewById(R.id.content_layout);
    }

    @Override
    public void dismiss() {
        lp.alpha = 1;
        window.setAttributes(lp);
        super.dismiss();
    }

    public void show() {
        lp.alpha = 0.85f;
        window.setAttributes(lp);
        this.showAtLocation(window.getDecorView(), Gravity.CENTER, 0, 0);
    }
}
