package com.zoho.utils.hybridicsspinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * Spinner that reports only selections that change the shown item: the selection present when the
 * listener is set (e.g. from setSelection during setup) is not reported on first layout.
 */
public class HybridICSSpinner extends Spinner {

    private int reportedPosition = INVALID_POSITION;

    public HybridICSSpinner(Context context) {
        super(context);
    }

    public HybridICSSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        if (listener == null) {
            super.setOnItemSelectedListener(null);
            return;
        }
        reportedPosition = getSelectedItemPosition();
        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != reportedPosition) {
                    reportedPosition = position;
                    listener.onItemSelected(parent, view, position, id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                reportedPosition = INVALID_POSITION;
                listener.onNothingSelected(parent);
            }
        });
    }
}
