/*
 * Supplies a ViewPager with a fixed number of request detail pages. Each page is inflated fresh,
 * added to the pager, tagged with its position and handed to RequestView.runRequestFieldTask to be
 * filled in. Destroyed pages are removed, and no state is saved.
 */
package com.calvodex.scp.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.calvodex.scp.R;
import com.calvodex.scp.activity.RequestView;
import com.calvodex.scp.util.SCPUtil;

public class RequestViewPagerAdapter extends PagerAdapter {
    private RequestView context;
    private LayoutInflater inflater;
    private int size;
    SCPUtil sdpUtil=SCPUtil.INSTANCE;

    public RequestViewPagerAdapter(RequestView context, int size) {
        this.context = context;
        this.size = size;
        // The inflater comes from the application context, so pages are inflated without the
        // activity's theme.
        inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.size;
    }

    @Override
    public Object instantiateItem(View collection, int position) {

        View contentView = inflater.inflate(R.layout.layout_request_view_details, null);
        ((ViewPager) collection).addView(contentView);
        // The position tag is set before the task starts, so the tag is already present on the
        // view the task receives.
        contentView.setTag(R.id.pagerItemPosition_key, position);
        context.runRequestFieldTask(contentView,position);
        return contentView;

    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        // instantiateItem returns the page view itself as its key, so identity of view and key
        // decides the match.
        return view.equals(object);
    }


    @Override
    public Parcelable saveState() {
        // Returning null means the pager has no adapter state to restore.
        return null;
    }

}
