package com.calvodex.scp.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SlidingDrawer;

public class SlidingDrawerView extends SlidingDrawer {
    private View handleIcon;
    private ViewGroup handleLayout;
    private final Rect rectLayout = new Rect();

    public SlidingDrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The handle exists only after inflation. Only a ViewGroup handle gets the per-child hit test
     * below; its first child is taken as its icon.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View handle = getHandle();
        if (handle instanceof ViewGroup) {
            handleLayout = (ViewGroup) handle;
            handleIcon = handleLayout.getChildAt(0);
        }
    }

    //While the drawer is open, touches on handle children other than the icon are not intercepted
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (handleLayout != null) {
            int childCount = handleLayout.getChildCount();

            int clickX = (int) event.getX();
            int clickY = (int) event.getY();

            // find child view that was clicked
            final Rect rect = this.rectLayout;
            for (int i = 0; i < childCount; i++) {
                View v = handleLayout.getChildAt(i);
                int viewId = v.getId();
                int imageId = handleIcon.getId();

                v.getHitRect(rect);
                // Returning false stops the drawer from consuming the touch, so that child of the
                // handle receives it while the drawer is open.
                if (isOpened() && imageId != viewId && rect.contains(clickX, clickY)) {
                    return false;
                }
            }
        }
        return super.onInterceptTouchEvent(event);
    }
}
