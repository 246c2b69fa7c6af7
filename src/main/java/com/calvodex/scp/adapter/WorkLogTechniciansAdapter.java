/*
 * Serves three pick lists with one adapter: technicians, rate types and time-entry items, chosen
 * by comparing viewType against string resources. Each row shows the name read from the matching
 * JSON key and is ticked when that name equals the selected name. The select_message prompt entry
 * is never ticked. Rows keep their ViewHolder in the plain view tag.
 */
package com.calvodex.scp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvodex.scp.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class WorkLogTechniciansAdapter extends ArrayAdapter<JSONObject> {
    private ArrayList<JSONObject> list;
    private Context context;
    private int layoutResourceId;
    /**
     * viewType must not be null: equals would throw inside the try block, and each row would keep
     * its recycled contents.
     */
    private String selectedName,viewType,currency;

    /**
     * Only the field changes; rows on screen update their tick when they are bound again.
     */
    public void setSelected(String selectedName) {
        this.selectedName = selectedName;
    }

    public WorkLogTechniciansAdapter(Context context, int layoutResourceId, ArrayList<JSONObject> list,String selectedName, String currency,String viewType) {
        super(context, layoutResourceId, list);
        this.layoutResourceId = layoutResourceId;
        this.list = list;
        this.context = context;
        this.selectedName = selectedName;
        this.currency=currency;
        this.viewType=viewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(layoutResourceId, null);
        }
        ViewHolder holder = (ViewHolder) v.getTag();
        if (holder == null) {
            holder = initHolder(v);
        }
        try {
            JSONObject item = list.get(position);
            String valueToSet;
            // A viewType equal to the technician string reads name_tech_key, one equal to rateType
            // reads name_rate_key, and any other value falls through to name_time_entry_key.
            if(viewType.equals(getString(R.string.technician))){
                valueToSet=item.optString(getString(R.string.name_tech_key));
            }else if(viewType.equals(getString(R.string.rateType))){
                valueToSet=item.optString(getString(R.string.name_rate_key));
            }else{
                valueToSet=item.optString(getString(R.string.name_time_entry_key));
            }
            holder.techniciansView.setText(valueToSet);
            // A missing key gives "" from optString, so such a row is ticked only when
            // selectedName is also "".
            if (valueToSet.equals(selectedName)&&(!valueToSet.equals(context.getString(R.string.select_message)))) {
                holder.tickView.setVisibility(View.VISIBLE);
            } else {
                holder.tickView.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            // A failed row is returned unchanged, keeping the text and tick state of the view it
            // recycled.
            e.printStackTrace();
        }
        return v;
    }


    private ViewHolder initHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.techniciansView = (TextView) v.findViewById(R.id.technician);
        holder.tickView = v.findViewById(R.id.ic_tick);
        v.setTag(holder);
        return holder;
    }


    static class ViewHolder {
        TextView techniciansView;
        View tickView;
    }

    /**
     * Resolves resources through the context given at construction, which keeps the viewType
     * comparisons short.
     */
    private String getString(int resId){
        return context.getString(resId);
    }
}
