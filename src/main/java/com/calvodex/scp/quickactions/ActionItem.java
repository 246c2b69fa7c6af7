package com.calvodex.scp.quickactions;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction popup: title, icon, text colour and selected state.
 */
public class ActionItem {
    private String title;
    private Drawable icon;
    private int textColor = Color.BLACK;
    private boolean selected;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
