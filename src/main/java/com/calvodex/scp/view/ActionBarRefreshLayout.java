/*
 * A SwipeRefreshLayout whose check on whether its content can still scroll up, which decides if a
 * pull-down may start a refresh, can be handed to an outside listener. When a PullActionListener
 * is set, its onPullDownAction result replaces the default check.
 */
package com.calvodex.scp.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class ActionBarRefreshLayout extends SwipeRefreshLayout {
    private PullActionListener pullListener;

    public ActionBarRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public ActionBarRefreshLayout(Context context) {
        super(context);
    }

    @Override
    public boolean canChildScrollUp() {
        // Returning true here tells the parent that the content can still scroll up, so the
        // refresh gesture does not start.
        if ((pullListener != null)) {
            return pullListener.onPullDownAction();
        } else {
            return super.canChildScrollUp();
        }
    }

    public void setPullDownListener() {

    }


    public void setPullActionListener(PullActionListener pullActionListener) {
        pullListener = pullActionListener;
    }

    public interface PullActionListener {
        boolean onPullDownAction();

        boolean onPullUpAction();

    }
}
