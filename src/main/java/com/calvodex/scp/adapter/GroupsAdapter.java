/*
 * Backs a spinner of groups held as JSONObjects, each read for its name under a key supplied by
 * jsonUtil from a string resource id. getDropDownView shows the tick only on the row whose name
 * equals selectedName and hides it everywhere else. getView only hides the tick on rows that do
 * not match, and leaves a matching row's tick as its layout or an earlier binding left it. Both
 * methods share one layout and a ViewHolder cached in the row tag.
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

import org.json.JSONObject;

public class GroupsAdapter extends ArrayAdapter<JSONObject>{

    private int textViewResourceId; 
	private ArrayList<JSONObject> list;
	private Context context;
    JSONUtil jsonUtil = JSONUtil.INSTANCE;
    private String selectedName;
	
	/**
	 * The group name given here is the initial selection that each row's name is compared against.
	 */
	public GroupsAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> techniciansList, String groupName) {
		
		super(context, textViewResourceId, techniciansList);
		this.textViewResourceId = textViewResourceId; 
		this.list = techniciansList;
		this.context = context;
		this.selectedName = groupName;
	}
	
	/**
	 * Changes the name that rows are compared against; visible rows change only when they are next
	 * bound.
	 */
	public void setSelection(String selectedName){
		
		this.selectedName = selectedName;
	}
		
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView; 
 		if (rowView == null) { 
			LayoutInflater vi;
			vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			// With a null parent, the layout params of the row's root from the XML are not
			// applied.
			rowView = vi.inflate(textViewResourceId, null, false);	
		}
 		ViewHolder holder = (ViewHolder) rowView.getTag();
		if(holder==null){
			holder = initHolder(rowView);
		}
 		try{
 			JSONObject group = list.get(position);
 			// optString returns an empty string when the key is absent, so groupName is never null
 			// here and a group with no name never matches a non-empty selectedName.
 			String groupName = group.optString(jsonUtil.getString(R.string.groupname_site_api_key));
 			if(groupName.equals(selectedName)){
	            holder.tickView.setVisibility(View.VISIBLE);   
	        }else{
	            holder.tickView.setVisibility(View.INVISIBLE);  
	        }
 			holder.groupsView.setText(groupName);
 		}catch(Exception e){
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
			rowView = vi.inflate(textViewResourceId, null);	
		}
 		ViewHolder holder = (ViewHolder) rowView.getTag();
		if(holder==null){
			holder = initHolder(rowView);
		}
 		try{
 			JSONObject group = list.get(position);
 			String groupName = group.optString(jsonUtil.getString(R.string.groupname_site_api_key));
 			// Unlike getDropDownView, this method has no branch that makes the tick visible.
 			if(!groupName.equals(selectedName)){
	            holder.tickView.setVisibility(View.INVISIBLE);   
	        }
 			holder.groupsView.setText(groupName);
 		}catch(Exception e){
 			e.printStackTrace();
 		}	
		return rowView;
	}
	
	/**
	 * Finds the name and tick views once and stores them in the row tag, which both view methods
	 * read back.
	 */
	private ViewHolder initHolder(View rowView) {
		   ViewHolder holder = new ViewHolder();
		   holder.groupsView = (TextView)rowView.findViewById(R.id.sites);
		   holder.tickView = rowView.findViewById(R.id.ic_tick);
		   rowView.setTag(holder);
		   return holder;
	   }

	   
	   static class ViewHolder {
		    TextView groupsView;
		    View tickView;
	   }
	
}
