package com.calvodex.scp.quickactions;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A small popup listing its action items in a row, each as an icon above its title. Show it with
 * the PopupWindow methods, e.g. showAsDropDown(anchor).
 */
public class QuickAction extends PopupWindow {
    private final Context context;
    private final LinearLayout track;

    public QuickAction(Context context) {
        super(context);
        this.context = context;
        track = new LinearLayout(context);
        track.setOrientation(LinearLayout.HORIZONTAL);
        track.setBackgroundColor(Color.DKGRAY);
        setContentView(track);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        // A background drawable lets an outside touch dismiss the popup.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void addActionItem(ActionItem item) {
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        TextView view = new TextView(context);
        view.setText(item.getTitle());
        view.setTextColor(item.getTextColor());
        view.setSelected(item.isSelected());
        view.setGravity(Gravity.CENTER);
        view.setPadding(padding, padding, padding, padding);
        view.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
        track.addView(view);
    }
}
