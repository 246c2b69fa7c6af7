/*
 * Lists domain names as plain text rows. A row layout is inflated when no recycled view is given,
 * and its single TextView is cached in a ViewHolder stored in the row tag. A selected name, passed
 * to the constructor or set through setSelected, is stored on the adapter, while the rows show
 * only the name text.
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

public class DomainAdapter extends ArrayAdapter<String> {

    private int textViewResourceId;
    private ArrayList<String> list;
    private Context context;
    private String selectedName;
    JSONUtil jsonUtil = JSONUtil.INSTANCE;

    public DomainAdapter(Context context, int textViewResourceId, ArrayList<String> objects, String selectedName) {

        super(context, textViewResourceId, objects);
        this.textViewResourceId = textViewResourceId;
        this.list = objects;
        this.context = context;
        this.selectedName = selectedName;

    }

    /**
     * Replaces the stored name without calling notifyDataSetChanged, so this call does not redraw
     * visible rows.
     */
    public void setSelected(String name){

        selectedName = name;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = vi.inflate(textViewResourceId, null);
        }
        ViewHolder holder = (ViewHolder) rowView.getTag();
        if (holder == null) {
            holder = initHolder(rowView);
        }
        // A position past the end of the list throws inside the try; the error is printed and the
        // row is returned with its previous text.
        try {
            String domainName = list.get(position);
            holder.spinnerItemView.setText(domainName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowView;
    }

    /**
     * Finds the spinner_item text view once and keeps it in the row tag for later reuse.
     */
    private ViewHolder initHolder(View rowView) {
        ViewHolder holder = new ViewHolder();
        holder.spinnerItemView = (TextView) rowView.findViewById(R.id.spinner_item);
        rowView.setTag(holder);
        return holder;
    }


    static class ViewHolder {
        TextView spinnerItemView;
    }

}
