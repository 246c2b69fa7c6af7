/*
 * Lists technician names as plain strings and ticks the row whose name equals the selected name.
 * The select_message prompt entry is never ticked, even when it is the selected name. Rows reuse
 * the same sites and ic_tick view ids as the site list layout.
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

public class TechniciansAdapter extends ArrayAdapter<String> {
    private ArrayList<String> list;
    private Context context;
    private int textViewResourceId;
    JSONUtil jsonUtil=JSONUtil.INSTANCE;
    /**
     * May be null; equals then returns false, so no row is ticked.
     */
    private String selectedName;
    public TechniciansAdapter(Context context, int textViewResourceId, ArrayList<String> technicians,String selectedName) {
        super(context, textViewResourceId, technicians);
        this.textViewResourceId = textViewResourceId;
        list = technicians;
        this.context = context;
        this.selectedName = selectedName;
    }

    /**
     * No redraw is triggered here, so visible rows change their tick only when they are bound
     * again.
     */
    public void setSelected(String selectedName) {
        this.selectedName = selectedName;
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
            // A null entry shows empty text, then throws in equals; the catch leaves the tick as
            // the recycled view had it.
            String technicianName = list.get(position);
            holder.techniciansView.setText(technicianName);
            // Matching is exact and case-sensitive: with selectedName "Ana" only "Ana" is ticked,
            // and if selectedName equals the select_message text no row is ticked.
            if (technicianName.equals(selectedName)&&(!technicianName.equals(context.getString(R.string.select_message)))) {
                holder.tickView.setVisibility(View.VISIBLE);
            } else {
                holder.tickView.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }


    private ViewHolder initHolder(View v) {
        ViewHolder holder = new ViewHolder();
        // The technician name view uses the sites id, so the row layout must define a view with
        // that id.
        holder.techniciansView = (TextView) v.findViewById(R.id.sites);
        holder.tickView = v.findViewById(R.id.ic_tick);
        v.setTag(holder);
        return holder;
    }


    static class ViewHolder {
        TextView techniciansView;
        View tickView;
    }
}
