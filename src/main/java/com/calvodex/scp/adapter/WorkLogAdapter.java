/*
 * Renders work log entries held as JSON objects. Each row has a front and a back set of views, and
 * both are filled with the same owner, entry time, duration and amount. The amount is prefixed
 * with the currency symbol given through setCurrencySymbol. A delete control on each row calls
 * WorkLog.deleteWorkLog with that row's position, so the context must be a WorkLog activity.
 */
package com.calvodex.scp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvodex.scp.R;
import com.calvodex.scp.activity.WorkLog;
import com.calvodex.scp.util.JSONUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class WorkLogAdapter extends ArrayAdapter<JSONObject> {
    private Context context;
    private ArrayList<JSONObject> list;
    private int textViewResourceId;
    /**
     * Stays null until setCurrencySymbol is called, and string concatenation then prints "null
     * 0.00".
     */
    private String currencySymbol;
    JSONUtil jsonUtil=JSONUtil.INSTANCE;
    public WorkLogAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> worklogs) {
        super(context, textViewResourceId, worklogs);
        this.textViewResourceId = textViewResourceId;
        this.list = worklogs;
        this.context = context;
    }

    /**
     * Should be called before rows are drawn; rows already bound keep the old symbol until they
     * are bound again.
     */
    public void setCurrencySymbol(String currencySymbol){
        this.currencySymbol=currencySymbol;
    }

    @Override
    public View getView(final int worklogPosition, View convertView, ViewGroup parent) {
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
            JSONObject worklog = list.get(worklogPosition);
            String owner = worklog.optString(jsonUtil.getString(R.string.worklogs_technician_name_key));
            String time = worklog.optString(jsonUtil.getString(R.string.datetime_name));
            // Hours "2" and minutes "15" give "2 hrs 15 mins"; missing keys become empty strings,
            // giving " hrs  mins".
            String duration = worklog.optString(jsonUtil.getString(R.string.worklogs_hours_name_key)) + " hrs " + worklog.optString(jsonUtil.getString(R.string.worklogs_minutes_name_key)) + " mins";
            holder.ownerView.setText(owner);
            holder.entryTimeView.setText(time);
            holder.workTimeView.setText(duration);

            holder.ownerBackView.setText(owner);
            holder.entryTimeBackView.setText(time);
            holder.workTimebackView.setText(duration);

            // Without a cost key, or with an empty or non-numeric cost, the amount shows 0.00.
            float amount = 0;
            if (worklog.has(jsonUtil.getString(R.string.cost_worklogs_input_api_key))) {
                // Casting to float keeps about seven significant digits, so 12.5 prints as 12.50
                // but 123456789.12 prints as 123456792.00.
                amount = (float) worklog.optDouble(jsonUtil.getString(R.string.cost_worklogs_input_api_key), 0);
            }
            // String.format uses the default locale, so the decimal separator can be a comma, as
            // in 12,50.
            holder.amountView.setText(currencySymbol + " " + String.format("%.2f", amount));
            holder.amountBackView.setText(currencySymbol + " " + String.format("%.2f", amount));
            // A new listener replaces the old one on each bind, so a recycled row deletes the
            // position it currently shows.
            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((WorkLog)context).deleteWorkLog(worklogPosition);
                }
            });
        } catch (Exception e) {
            // Any failure, including a missing view id, is swallowed, and the row is returned with
            // whatever it showed before.
            e.printStackTrace();
        }
        return v;
    }

    private ViewHolder initHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.ownerView = (TextView) v.findViewById(R.id.owner_name);
        holder.entryTimeView = (TextView) v.findViewById(R.id.entry_time);
        holder.workTimeView = (TextView) v.findViewById(R.id.work_time);
        holder.amountView = (TextView) v.findViewById(R.id.work_amount);

        holder.ownerBackView = (TextView) v.findViewById(R.id.owner_name_back);
        holder.entryTimeBackView = (TextView) v.findViewById(R.id.entry_time_back);
        holder.workTimebackView = (TextView) v.findViewById(R.id.work_time_back);
        holder.amountBackView = (TextView) v.findViewById(R.id.work_amount_back);

        holder.deleteView = v.findViewById(R.id.delete);
        v.setTag(holder);
        return holder;
    }


    static class ViewHolder {
        TextView ownerView, entryTimeView, workTimeView, amountView;
        TextView ownerBackView, entryTimeBackView, workTimebackView, amountBackView;
        View deleteView;
    }
}
