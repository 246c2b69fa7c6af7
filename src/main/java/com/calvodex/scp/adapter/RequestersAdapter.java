/*
 * Shows a list of requesters, each held as a Properties object, as rows with the requester's name
 * and site. The property keys are string resources read through JSONUtil. Recycled row views keep
 * their ViewHolder in the plain view tag, so lookups are done only once per view.
 */
package com.calvodex.scp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvodex.scp.R;
import com.calvodex.scp.util.JSONUtil;

import java.util.ArrayList;
import java.util.Properties;

public class RequestersAdapter extends ArrayAdapter<Properties> {
    private ArrayList<Properties> list;
    private Context context;
    private int textViewResourceId;
    JSONUtil jsonUtil=JSONUtil.INSTANCE;

    public RequestersAdapter(Context context, int textViewResourceId, ArrayList<Properties> sites) {
        super(context, textViewResourceId, sites);
        this.textViewResourceId = textViewResourceId;
        // This is the same list handed to ArrayAdapter, so a position indexes the list exactly as
        // it was passed in.
        list = sites;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A null root means the layout's own root layout params are not applied to the row.
            v = vi.inflate(textViewResourceId, null);
        }
        ViewHolder holder = (ViewHolder) v.getTag();
        if (holder == null) {
            holder = initHolder(v);
        }
        try {
            Properties requester = list.get(position);
            // A missing name yields null from getProperty, which the TextView shows as empty text.
            holder.requesterView.setText(requester.getProperty(jsonUtil.getString(R.string.name_requester_api_key)));
            // An empty or missing site shows not_assigned.
            String site = requester.getProperty(jsonUtil.getString(R.string.site_requester_api_key));
            if (site != null && site.length() != 0) {
                holder.siteValueView.setText(site);
            } else {
                holder.siteValueView.setText(jsonUtil.getString(R.string.not_assigned));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }


    private ViewHolder initHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.requesterView = (TextView) v.findViewById(R.id.requester_name);
        holder.siteLabelView = (TextView) v.findViewById(R.id.site_label);
        holder.siteValueView = (TextView) v.findViewById(R.id.site_value);
        v.setTag(holder);
        return holder;
    }


    static class ViewHolder {
        TextView requesterView, siteLabelView, siteValueView;
    }
}
