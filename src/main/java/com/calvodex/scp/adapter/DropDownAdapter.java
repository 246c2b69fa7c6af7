/*
 * Backs a drop-down of strings whose first entry is a prompt taken from the select_message
 * resource, which setList adds when it is not already there. getCount and getItem read the list
 * held by this adapter, which setList may replace, rather than the list given to the ArrayAdapter
 * superclass. getView writes each item's text and shows a tick only beside the item equal to the
 * name from setSelected.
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

public class DropDownAdapter extends ArrayAdapter<String>{

    private int textViewResourceId;
    private ArrayList<String> list;
	private Context context;
    JSONUtil jsonUtil = JSONUtil.INSTANCE;
    private String selectedName;
    
    
    public DropDownAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
        
        super(context, textViewResourceId, objects);
        this.textViewResourceId = textViewResourceId;
        this.list = objects;
        this.context = context;
        
    }

    public void setSelected(String name){

        this.selectedName = name;
    }
	
    /**
     * Treats null as an empty list and inserts the prompt at index 0 unless it is already first; a
     * caller's list is changed in place. Example: ["A","B"] becomes [prompt,"A","B"], and passing
     * that result in again leaves it unchanged. This method does not call notifyDataSetChanged.
     */
    public void setList(ArrayList<String> list){
        String message = context.getString(R.string.select_message);
        if(list == null){
            this.list = new ArrayList<String>();
        }else{
            this.list = list;
        }
        
        // The size check comes first, so get(0) is never called on an empty list.
        if(this.list.size() == 0 || !this.list.get(0).equals(message)){
            this.list.add(0, message);
        }
    }
    
    /**
     * The count and the items both come from the list set by setList.
     */
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public String getItem(int position) {
        return list.get(position);
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent	) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = vi.inflate(textViewResourceId, null);
		}
		ViewHolder holder = (ViewHolder) rowView.getTag();
		if(holder==null){
			holder = initHolder(rowView);
		}
		try { 
			String item = list.get(position);
			holder.sitesView.setText(item);	
			
			// While selectedName is null, equals is false for every item, so no tick is shown.
			if(item.equals(selectedName)){
	            holder.tickView.setVisibility(View.VISIBLE);
	           
	        }else{
	            holder.tickView.setVisibility(View.INVISIBLE); 
	            
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rowView;
	}
	

	   /**
	    * Caches the text view and tick view in the row tag so that getView can reuse them.
	    */
	   private ViewHolder initHolder(View rowView) {
		   ViewHolder holder = new ViewHolder();
		   holder.sitesView = (TextView)rowView.findViewById(R.id.sites);
		   holder.tickView = rowView.findViewById(R.id.ic_tick);
		   rowView.setTag(holder);
		   return holder;
	   }

	   
	   static class ViewHolder {
		    TextView sitesView;
		    View tickView;
	   }
	
}
