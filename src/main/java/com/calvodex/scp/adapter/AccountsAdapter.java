/*
 * Backs a spinner of account names. getView shows the collapsed item as plain text, while
 * getDropDownView also pads each row, caps its width and sets a tick view. The tick is shown only
 * on the row whose index matches selectedPos, set through setSelected, and whose name also equals
 * the business unit returned by sdpUtil, so both must agree for the mark to appear. Row views keep
 * a ViewHolder in their tag, so findViewById runs once per inflated view.
 */
package com.calvodex.scp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.calvodex.scp.R;
import com.calvodex.scp.util.JSONUtil;
import com.calvodex.scp.util.SCPUtil;

import java.util.ArrayList;

public class AccountsAdapter extends ArrayAdapter<String> implements SpinnerAdapter{

    private int textViewResourceId;
    private ArrayList<String> list;
	private Context context;
    JSONUtil jsonUtil = JSONUtil.INSTANCE;
    SCPUtil sdpUtil = SCPUtil.INSTANCE;
    /**
     * Width cap for drop-down text, computed once as the screen width minus 150 pixels; on a
     * 1080-pixel-wide screen it is 930.
     */
    private int maxWidth;
    /**
     * Index of the selected row, which is 0 until setSelected is called.
     */
    private int selectedPos;
    
    public AccountsAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
        
        super(context, textViewResourceId, objects);
        this.textViewResourceId = textViewResourceId;
        this.list = objects;
        this.context = context;
        maxWidth = context.getResources().getDisplayMetrics().widthPixels-150;
        
    }

    /**
     * Stores the position and calls notifyDataSetChanged so that visible rows redraw with the new
     * tick state.
     */
    public void setSelected(int position){
        selectedPos = position;
        notifyDataSetChanged();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        if(rowView == null){
            LayoutInflater vi;
            vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with the parent and attachToRoot false applies the layout params from the
            // XML without adding the row to the parent.
            rowView = vi.inflate(textViewResourceId, parent, false);
        }
        ViewHolder holder = (ViewHolder) rowView.getTag();
        if(holder==null){
            holder = initHolder(rowView);
        }
        try {
            String accountName = list.get(position);
            holder.accountView.setText(accountName);
            holder.accountView.setPadding(15, 15, 15, 15);
            holder.accountView.setMaxWidth(maxWidth);
            // Example: with selectedPos 2, row 2 shows the tick only if its name also equals
            // sdpUtil.getFetchBusinessUnit(); row 2 with a different name, or any other row, hides
            // it.
            if(position == selectedPos && accountName.equals(sdpUtil.getFetchBusinessUnit())){
                holder.tickView.setVisibility(View.VISIBLE);      
            }else{
                // INVISIBLE keeps the tick's space in the layout, unlike GONE.
                holder.tickView.setVisibility(View.INVISIBLE);
            }
            // The selected state follows position alone, independent of the business-unit check
            // above.
            holder.tickView.setSelected( (position == selectedPos) ? true : false );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowView;
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = vi.inflate(textViewResourceId, parent, false);
		}
		ViewHolder holder = (ViewHolder) rowView.getTag();
		if(holder==null){
			holder = initHolder(rowView);
		}
		try {
	        String accountName = list.get(position);
			holder.accountView.setText(accountName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rowView;
	}
	

	/**
	 * The count comes from the list held here; the superclass call's result is discarded.
	 */
	@Override
	public int getCount() {
		super.getCount();
		return list.size();
	}
	
	private ViewHolder initHolder(View rowView) {
		   ViewHolder holder = new ViewHolder();
		   holder.accountView = (TextView)rowView.findViewById(R.id.sites);
		   holder.tickView = rowView.findViewById(R.id.ic_selection_bg);
		   rowView.setTag(holder);
		   return holder;
	   }
	
	static class ViewHolder {
		TextView accountView;
		View tickView;
	}	
	
}
