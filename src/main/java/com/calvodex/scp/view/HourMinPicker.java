/*
 * A two-slot scroll picker: slot 0 holds the hour strings and slot 1 the minute strings, both
 * loaded from resource arrays by init in each constructor. setHour and setMin select an index in
 * their slot, either with a scroll or directly.
 */
package com.calvodex.scp.view;

import android.content.Context;
import android.util.AttributeSet;

import com.calvodex.scp.R;
import com.ttshrk.view.ScrollPickerView;

public class HourMinPicker extends ScrollPickerView {


    public HourMinPicker(Context context) {
        super(context);
        init();
    }

    public HourMinPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The order of these addSlot calls fixes the slot indexes 0 and 1 that setHour and setMin
        // rely on.
        addSlot(getResources().getStringArray(R.array.hours_picker_list), 1, ScrollType.Ranged);
        addSlot(getResources().getStringArray(R.array.mins_picker_list), 1, ScrollType.Ranged);
    }

    public void setHour(int hour, boolean isScroll) {
        if (isScroll) {
            setSlotIndexByScroll(0, hour);
        } else {
            setSlotIndex(0, hour);
        }
    }

    public void setMin(int min, boolean isScroll) {
        if (isScroll) {
            setSlotIndexByScroll(1, min);
        } else {
            setSlotIndex(1, min);
        }
    }
}
