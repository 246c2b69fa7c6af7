/*
 * Lists sites, each a Properties object, by their "siteName" value and shows a tick on the single
 * row whose position equals the selected position. Hiding the tick with INVISIBLE keeps its space,
 * so site names stay aligned whether or not a row is ticked.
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

public class SitesAdapter extends ArrayAdapter<Properties> {
    private ArrayList<Properties> list;
    private Context context;
    private int textViewResourceId;
    JSONUtil jsonUtil=JSONUtil.INSTANCE;
    /**
     * Defaults to 0, so the first row is ticked until setSelected is called.
     */
    private int selectedPos;

    public SitesAdapter(Context context, int textViewResourceId, ArrayList<Properties> sites) {
        super(context, textViewResourceId, sites);
        this.textViewResourceId = textViewResourceId;
        list = sites;
        this.context = context;
    }

    /**
     * Only the field changes; rows already on screen keep their old tick until they are drawn
     * again, for example after notifyDataSetChanged.
     */
    public void setSelected(int position) {
        selectedPos = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(textViewResourceId, null);
        }
        ViewHolder holder = (ViewHolder) v.getTag();
        if (holder == null) {
            holder = initHolder(v);
        }
        try {
            Properties site = list.get(position);
            // A site without "siteName" yields null from getProperty, which shows as empty text.
            holder.sitesView.setText(site.getProperty("siteName"));
            // With selectedPos 2, only the third row shows the tick; a position outside the list,
            // such as -1, ticks no row.
            if (position == selectedPos) {
                holder.tickView.setVisibility(View.VISIBLE);
            } else {
                holder.tickView.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            // Exceptions are swallowed, so a failed row keeps the text and tick state of the view
            // it recycled.
            e.printStackTrace();
        }
        return v;
    }


    private ViewHolder initHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.sitesView = (TextView) v.findViewById(R.id.sites);
        holder.tickView = v.findViewById(R.id.ic_tick);
        v.setTag(holder);
        return holder;
    }


    static class ViewHolder {
        TextView sitesView;
        View tickView;
    }
}
