/*
 * Renders a list of Properties objects, one per account, as rows that show the account name and
 * its department. getView reuses a recycled row when it is given one and otherwise inflates the
 * layout. It then attaches a ViewHolder, or reuses the one already in the row's tag, so the
 * TextView lookups happen once per row view. The property keys are not literals: they come from
 * jsonUtil given a string resource id, so the Properties must be filled under those same keys.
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

public class AccountDetailsAdapter extends ArrayAdapter<Properties>{

    private int textViewResourceId;
    private ArrayList<Properties> list;
	private Context context;
    JSONUtil jsonUtil = JSONUtil.INSTANCE;
	
	/**
	 * The list is kept by reference and also handed to ArrayAdapter, so getView reads the same
	 * list the superclass counts.
	 */
	public AccountDetailsAdapter(Context context, int textViewResourceId, ArrayList<Properties> objects) {
		super(context, textViewResourceId, objects);
		this.textViewResourceId = textViewResourceId;
		this.list = objects;
		this.context = context;
	}

		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = vi.inflate(textViewResourceId, null);
		}
		// A freshly inflated view has no tag, so the holder is null and initHolder builds one; a
		// recycled view already carries its holder.
		ViewHolder holder = (ViewHolder) rowView.getTag();
		if(holder==null){
			holder = initHolder(rowView);
		}
		// Any exception while filling the row, such as a position past the end of the list, is
		// printed, and the row is still returned with the text it already had.
		try {
			Properties account = list.get(position);
			holder.accountView.setText(account.getProperty(jsonUtil.getString(R.string.account_name_caps_api_key)));
			String dept = account.getProperty(jsonUtil.getString(R.string.dept_requester_api_key));
			// An empty or missing department shows the not-assigned text instead of a blank field.
			if(dept != null && dept.length()!=0){
				holder.departmentValueView.setText(dept);
			}else{
				holder.departmentValueView.setText(jsonUtil.getString(R.string.not_assigned));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rowView;
	}

	
	/**
	 * Looks up the row's text views once and stores them in the row's tag, where getView reads
	 * them back when the row is reused.
	 */
	private ViewHolder initHolder(View rowView) {
		   ViewHolder holder = new ViewHolder();
		   holder.accountView = (TextView)rowView.findViewById(R.id.account_name);
		   holder.departmentLabelView = (TextView)rowView.findViewById(R.id.department_label);
		   holder.departmentValueView = (TextView)rowView.findViewById(R.id.department_value);
		   rowView.setTag(holder);
		   return holder;
	   }

	
	static class ViewHolder {
		TextView accountView;
		TextView departmentLabelView;
		TextView departmentValueView;
	}
	
}
