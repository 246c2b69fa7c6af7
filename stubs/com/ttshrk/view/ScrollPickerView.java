/*
 * Stand-in for com.ttshrk.view.ScrollPickerView (an outside picker view with no served package),
 * base class of com.calvodex.scp.view.HourMinPicker. A row of scrollable slot lists, one item
 * checked per slot; only the members HourMinPicker uses.
 */
package com.ttshrk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class ScrollPickerView extends LinearLayout {

    /**
     * Ranged: the list stops at its first and last entry.
     */
    public enum ScrollType {
        Ranged
    }

    private final List<ListView> slots = new ArrayList<ListView>();

    public ScrollPickerView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public ScrollPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Adds a slot listing the given entries; weight is its share of the width.
     */
    public void addSlot(String[] entries, int weight, ScrollType scrollType) {
        ListView slot = new ListView(getContext());
        slot.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        slot.setAdapter(new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_list_item_single_choice, entries));
        slot.setItemChecked(0, true);
        addView(slot, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight));
        slots.add(slot);
    }

    /**
     * Selects entry index of the slot and jumps to it.
     */
    public void setSlotIndex(int slot, int index) {
        ListView list = slots.get(slot);
        list.setItemChecked(index, true);
        list.setSelection(index);
    }

    /**
     * Selects entry index of the slot and scrolls smoothly to it.
     */
    public void setSlotIndexByScroll(int slot, int index) {
        ListView list = slots.get(slot);
        list.setItemChecked(index, true);
        list.smoothScrollToPosition(index);
    }
}
